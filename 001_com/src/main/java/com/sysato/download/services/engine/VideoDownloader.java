/*
 * Downloads one indexed segment of a video entry to a temporary file, then renames it to its final
 * path once it is complete. download() probes the URL format and builds an OkHttp request from the
 * given header pairs. It resumes from an existing temp file with a Range request, checks free
 * storage, and streams the body through TrackingFile, which writes progress into the shared
 * DownloadInfo as bytes land. The listener's pause flag ends copying early and leaves the temp
 * file for a later resume. After a finished segment the info counters move on to the next segment
 * and are saved through VideoDao.
 */
package com.sysato.download.services.engine;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.download.error.DownloadIoException;
import com.sysato.download.error.DownloadStateException;
import com.sysato.download.error.InvalidUrlException;
import com.sysato.download.error.NoMemoryException;
import com.sysato.download.services.Switchable;
import com.sysato.download.task.DownloadManager;
import com.bravovio.util.DeviceInfo;
import com.sysato.download.task.StorageInfo;
import com.sysato.download.task.VideoDirs;
import com.bravovio.probe.VideoDuration;
import com.bravovio.probe.VideoFormat;
import com.bravovio.probe.logic.ProbeLogic;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoDownloader {

	private Context       context;
	private DownloadInfo  info;
	private int           index;
    private Switchable    listener;
    /**
     * Bytes already in the temp file that the current response continues from; reset to 0 at each
     * download() call and whenever the server ignores the Range.
     */
    private long          resumeOffset    = 0;
    /**
     * Body length of the latest response as OkHttp reports it, or -1 when the server gives none.
     */
    private long          contentLength   = 0;
    private Call	      call;
	/**
	 * Shared by every instance and built lazily on the first download().
	 */
	private static OkHttpClient client = null;
    
    public VideoDownloader(Context context, Switchable listener) {
		this.context  = context;
        this.listener = listener;
    }

    /**
     * RandomAccessFile that mirrors its write count into info, so progress can be read while
     * copying runs.
     */
    private final class TrackingFile extends RandomAccessFile
    {
        private int  bytesWritten = 0;

        TrackingFile(File file, String mode) throws FileNotFoundException
        {
            super(file, mode);
            // With a known length the total also counts the resumed part, e.g. 1000 bytes on disk
            // and a 4000-byte body give 5000; an unknown length (-1) is stored as is.
            info.totalSize=(int) (contentLength<=0?contentLength:contentLength+resumeOffset);
            info.currentSize=(int)(bytesWritten+resumeOffset);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException
        {
            super.write(buffer, offset, count);
            bytesWritten += count;
            // The segment before this one counts as finished while this one is still being
            // written.
            VideoDownloader.this.info.finishedIndex=index-1;
            VideoDownloader.this.info.currentSize=(int)(bytesWritten+resumeOffset);
        }

    }

	/**
	 * Accepts null and swallows close errors, so cleanup never replaces the exception being
	 * rethrown.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}
	private void copyStream(InputStream input,RandomAccessFile out) throws IOException {
		if(input==null || out==null){
			return;
		}
        byte[] buffer  = null;
        BufferedInputStream bis=null;

        try{
            int n = 0;
            buffer  = new byte[8192];
     
            bis = new BufferedInputStream(input, 8192);
            
            // Writing starts after the resumed bytes; when the server restarted from byte 0,
            // resumeOffset is already 0 and the temp file is written again from its start.
            out.seek(resumeOffset);

            // Pause is polled before each read, so at most one buffer is written after the flag
            // turns on.
            while (!listener.isPaused())
            {
                n = bis.read(buffer, 0, 8192);
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        }catch( IOException e){
        	// On failure all three are closed here before the rethrow; on a normal end they stay
        	// open and download() closes them.
        	closeQuietly(out);
        	closeQuietly(bis);
        	closeQuietly(input);
            
			throw e;
        }
    }

	public void download(DownloadInfo info, int index,String url,int duration,String[] headers,String format) throws DownloadStateException,DownloadIoException, NoMemoryException, InvalidUrlException, IOException {
		this.index=index;
		this.info=info;
		this.resumeOffset=0;

        if (!DeviceInfo.isNetworkAvailable(context))
        {
            throw new DownloadIoException("Network Blocked.");
        }
		Map<String,String> mHeaders=new HashMap<>();
		// Headers arrive as alternating name and value entries, e.g. {"Referer", "x"}.
		if(headers!=null&&headers.length>=2){
			for (int i = 0; i < headers.length; i += 2) {
				mHeaders.put(headers[i],headers[i+1]);
			}
		}

		VideoFormat videoFormat= ProbeLogic.probeFormat(url,mHeaders);
		//check url
        if(videoFormat == null || videoFormat.format == null){
            // For downloadType 1 a playlist is refused; when probing fails, DownloadManager's HLS
            // check decides instead.
            if(this.info.downloadType==1){
                if(DownloadManager.isHlsStream(url,mHeaders)){
                    throw new DownloadStateException("download file is m3u8 type");
                }
            }
        }else if(videoFormat!=null && videoFormat.format!=null){
            //check download type
            if(this.info.downloadType==1){
                if(videoFormat.format.formatName.contains("hls")){
                    throw new DownloadStateException("download file is m3u8 type");
                }
            }
            // A probed mp4 container overrides the format passed in, and an empty format later
            // falls back to mp4.
            if(videoFormat.format.formatName.contains("mp4")){
                format="mp4";
            }
        }

        if(TextUtils.isEmpty(format)){
			format="mp4";
		}
		
    	String tempFileName       = VideoDirs.getTempFilePath(this.info,index);
    	File tempFile=new File(tempFileName);
    	String targetFileName      = VideoDirs.getFilePath(this.info,index,format);
    	File targetFile=new File(targetFileName);

		InputStream   input  = null;
		RandomAccessFile output;
		Response response=null;

		if(client==null){
			OkHttpClient.Builder builder=new OkHttpClient.Builder();
			builder.connectTimeout(30, TimeUnit.SECONDS);
			builder.readTimeout(10,TimeUnit.SECONDS);
			client=builder.build();
		}

		OkHttpClient msClient=client;
        Request.Builder builder;

        //start download
		try {
			builder= new Request.Builder()
					.url(url)
					.cacheControl(CacheControl.FORCE_NETWORK);
        }catch (IllegalArgumentException e){
        	// OkHttp rejects malformed or non-HTTP URLs with IllegalArgumentException in url().
        	throw new InvalidUrlException("url invalid");
		}

		// Caller headers replace the default Connection, User-Agent and Accept set.
		if(headers!=null&&headers.length>=2){
			for (int i = 0; i < headers.length - 1; i += 2) {
				builder.addHeader(headers[i], headers[i + 1]);
			}
		}else{
			builder.header("Connection", "keep-alive");
			builder.addHeader("User-Agent", System.getProperty("http.agent"));
            builder.addHeader("Accept", "*/*");
		}
        // Identity encoding keeps the body uncompressed, so contentLength can be compared with
        // file sizes on disk.
        builder.addHeader("Accept-Encoding","identity");
		// A positive duration is sent as the inclusive end byte, e.g. duration 5000 gives
		// "bytes=0-5000".
		if(duration > 0){
			builder.addHeader("Range",
					"bytes="+ "0-"+ duration);
		}
		call = msClient.newCall(builder.build());

		response=call.execute();

		call=null;

		// An unsuccessful status or a missing body fails the segment before any file is touched.
		if(!response.isSuccessful() || response.body()==null){
             closeQuietly(response);
             throw new IOException();
		}
		contentLength=response.body().contentLength();

		if(targetFile.exists() && contentLength==targetFile.length()){//已下载
			if(tempFile.exists()){
				tempFile.delete();
			}
			// The full length becomes the segment total that is added to finishSize below.
			this.info.totalSize=(int) contentLength;
			closeQuietly(response);
			
		}else{//未下载
			
			if(tempFile.exists()){
				// The first response only served to compare lengths; it is closed, and a second
				// request asks for the rest, e.g. a 3000-byte temp file gives "bytes=3000-".
				resumeOffset=tempFile.length();
				//set range
				//delete Range
				if(duration > 0){
					builder.removeHeader("Range");
					builder.addHeader("Range", "bytes=" + tempFile.length() + "-" + duration);
				}else{
					builder.addHeader("Range", "bytes=" + tempFile.length() + "-");
				}
				closeQuietly(response);
				call = msClient.newCall(builder.build());
				response = call.execute();
				call = null;
				if(!response.isSuccessful() || response.body()==null){
					//如果用Range下载的发现response 是 416，就需要删除tempfile文件，然后在重新下载才可以。
					if(response.code() == 416){
						 tempFile.delete();
					}
					closeQuietly(response);
					throw new IOException();
				}
				contentLength = response.body().contentLength();
				// A 200 answer means the server ignored Range and sends the whole body, so writing
				// must restart at offset 0.
				if(response.code() != 206){
					resumeOffset=0;
				}
			}
	        
	        long availableBytes = StorageInfo.getAvailableBytes(context);
	        // When resuming, only the remaining bytes are compared with free space.
	        if(contentLength > availableBytes) {
	            closeQuietly(response);
	            throw new NoMemoryException("Sdcard No Memory.");
	        }
			
			if(!VideoDirs.makeVideoDir(this.info))
			{
				closeQuietly(response);
				throw new NoMemoryException("Can Not mkVideoDir For: "+this.info.title);
			}
		       // Start downloading
	        output = new TrackingFile(tempFile, "rw");

			input=response.body().byteStream();

			copyStream(input, output);
			//destroy
			input.close();
			output.close();
		}
		//paused before the segment finished
		if (listener.isPaused())
		{
		    // The temp file and the progress in info stay as they are, so a later call with the
		    // same index resumes from the temp file length.
		    return;
		}

		// In the already-downloaded branch the temp file is gone, so the rename fails and the
		// existing target is kept.
		tempFile.renameTo(targetFile);
		if(ProbeLogic.isEnabled()){
			VideoDuration videoDuration=ProbeLogic.probeDuration(targetFile.getAbsolutePath());
			// A file whose duration cannot be probed is discarded, and its sizes are set to -1.
			if(videoDuration == null || videoDuration.format == null){
                this.info.currentSize=-1;
                this.info.totalSize=-1;
				targetFile.delete();
				throw new IOException("download error probe duration not find");
			}
		}
		
		// Progress moves to the next segment: its bytes join finishSize, and the per-segment
		// counters return to 0 before saving.
		this.info.finishSize+=this.info.totalSize;
		this.info.finishedIndex=this.index;
        this.info.totalSize=0;
        this.info.currentSize=0;

		VideoDao.updateDownload(this.info);
    }	
}
