/*
 * Runs an APK download on an AsyncTask worker. runDownload() loops over connection attempts; each
 * opens an HttpURLConnection, resumes a "<path>.tmp" file with a Range header when one exists, and
 * copies the body through ProgressFile. ProgressFile's writes feed publishProgress, and
 * handleProgress turns those values into downloadedSize, percent and speed on the UI thread.
 * Timeouts and other IO errors are retried up to five times in a row, while network loss and low
 * storage end the loop. stop() and onCancelled() set the cancelled flag that the copy loop polls;
 * after a clean copy the temp file is renamed to "<path>.apk" and onPostExecute installs it.
 */
package com.sysato.download.services.manager;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;

import com.sysato.db.ApkDb.ApkDownloadDao;
import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.download.error.NoMemoryException;
import com.sysato.download.services.DownloadListener;
import com.sysato.download.services.LeakSafeHttpClient;
import com.bravovio.util.DeviceInfo;
import com.sysato.download.task.StorageInfo;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadTask extends AsyncTask
{
    private static final String TAG= DownloadTask.class.getCanonicalName();

    private Context            context=null;
    private ApkDownloadInfo    info;
    private String             url;
    private DownloadListener   listener;
    private long   			   startTime;
    private HttpURLConnection  connection;
    private long   			   resumeOffset;
    private long   			   totalSize;
    private long               elapsedMillis;
    private long   		 	   progressPercent;
    private long               progressBytes;
    /**
     * Set by restart() and consumed by the next attempt, which then deletes the temp file first.
     */
    private boolean            restartRequested = false;
    private boolean            completed  = false;
    /**
     * stopped is set only by stop(); cancelled is also set by onCancelled() and is the flag the
     * copy loop polls.
     */
    private boolean            stopped = false;
    private boolean            cancelled = false;
    private boolean            userCancelled = false;
    private boolean            showNotification = true;
    
    private Throwable          error = null;  
    private long               speed;  
    private File               tempFile;
    private File               outputFile;
    private String[] headers;
    private LeakSafeHttpClient downloader;

    /**
     * Each write reports the cumulative bytes written through this instance as a one-element
     * progress value; handleProgress adds resumeOffset to it.
     */
    private final class ProgressFile extends RandomAccessFile
    {
        private int  bytesWritten = 0;

        public ProgressFile(File file, String mode) throws FileNotFoundException
        {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException
        {
            super.write(buffer, offset, count);
            bytesWritten += count;
            publishProgress(new Integer[]{bytesWritten});
        }
    }

    public DownloadTask(Context context,ApkDownloadInfo info, DownloadListener listener)
    {
        this.info     = info;
        this.listener = listener;
        this.context=context;
    }
    
    /**
     * Fills a missing extension in on info itself, e.g. path "/sdcard/app" gives
     * "/sdcard/app.apk".
     */
    public static String buildFileName(ApkDownloadInfo info)
    {
    	if(info.extension==null||"".equals(info.extension)){
    		info.extension="apk";
    	}
        return String.format("%s.%s", info.path,info.extension);
    }
    
    /**
     * The temp name ignores the extension, e.g. "/sdcard/app.tmp".
     */
    private static String  buildTempFileName(ApkDownloadInfo info)
    {
    	return String.format("%s.%s", info.path,"tmp");
    }

    private void saveInfo(){
    	ApkDownloadDao.save(info);
    }
    

	/**
	 * Each reference is nulled after release, so repeated calls do nothing.
	 */
	private void releaseConnection(){
		if(connection != null){
			connection.disconnect();
			connection = null;
		}
		if(downloader!=null){
			downloader.releaseConnections();
			downloader = null;
		}
	}
    /**
     * Runs the release on its own thread, so stop() and onCancelled() return without waiting for
     * the disconnect.
     */
    private void releaseConnectionAsync()
    {
        Thread thread = new Thread (new Runnable () {
        	public void run ()
        	{
        		releaseConnection();
        	}
        });
        thread.start();
    }

    /**
     * Counters are cleared only when a temp file was actually there; otherwise this behaves like a
     * resume.
     */
    private long restartDownload() throws NetworkErrorException, NoMemoryException,IOException
    {
        // Nuke any old temp files with this name
        if(tempFile != null && tempFile.exists()){
            tempFile.delete();
            info.downloadedSize=0;
            progressBytes=0;
        }
        // Then use the normal resume code path
        return resumeDownload();
    }
    
    private long resumeDownload() throws NetworkErrorException, NoMemoryException,IOException
    {
        // Start downloading the file
        return connectAndDownload();
    }
    
    private long connectAndDownload() throws NetworkErrorException, NoMemoryException,IOException
    {
		long totalBytes = 0;
		LogUtil.logMessage(TAG, "totalSize: "+ totalSize);

		if (!DeviceInfo.isNetworkAvailable(context)) {
			throw new NetworkErrorException("Network Blocked.");
		}
		// Start downloading the file using HttpURLConnection directly
		URL urlObj = new URL(url);
		connection = (HttpURLConnection) urlObj.openConnection();
        // Default headers go first; caller pairs set below replace any header with the same name.
        connection.setRequestProperty("Connection","keep-alive");
        connection.setRequestProperty("User-Agent", "stagefright/1.2 (Linux;Android 4.2.2)");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("x-GETzip", "supported");
        connection.setRequestProperty("Referer", url);
		connection.setRequestProperty("Cache-Control", "no-cache");

		if (headers != null) {
			for (int i = 0; i < headers.length - 1; i += 2) {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
		}
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(10000);
        
        // Returns 0 without reading the body when the finished file already matches the last known
        // size.
        if(outputFile.exists() && totalSize == outputFile.length()){
            LogUtil.logMessage(TAG, "Output file already exists. Skipping download.");
            return 0;
        }
        else if(tempFile.exists())
        {
            // An unknown size (-1) makes a partial file unusable; after the delete, length() is 0,
            // so the request asks for "bytes=0-".
            if(totalSize < 0) {
                tempFile.delete();
            }
            resumeOffset = tempFile.length();
            connection.setRequestProperty("Range", "bytes=" + tempFile.length() + "-");
            LogUtil.logMessage(TAG, "File is not complete, download now.");
            LogUtil.logMessage(TAG, "File length:" + tempFile.length() + " totalSize:" + totalSize);
        }
        
        connection.connect();
        // A 200 reply to a ranged request carries the whole file, so the partial file and its
        // counters are dropped.
        if(resumeOffset > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK){
            resumeOffset = 0;
            info.downloadedSize = 0;
            tempFile.delete();
        }
        
        // For a 206 reply this is only the remaining part, and it is -1 when the server sends no
        // length.
        totalSize = connection.getContentLength();

		// Only the first known length is stored, so a resumed attempt keeps the full size instead
		// of the remainder.
		if(info.totalSize==0){
			info.totalSize=totalSize;
		}
        
        long availableBytes = StorageInfo.getAvailableBytes(context);
        if(totalSize > availableBytes) {
            throw new NoMemoryException("Sdcard No Memory.");
        }
        
        InputStream input = connection.getInputStream();
        RandomAccessFile output = new ProgressFile(tempFile, "rw");
        // A two-element value announces the total before any bytes arrive.
        publishProgress(new Integer[]{0, (int)info.totalSize});
        totalBytes = copyStream(input, output);
        LogUtil.logMessage(TAG, "Download completed successfully.");
        return totalBytes;
    }

    public int copyStream(InputStream input, RandomAccessFile out) throws NetworkErrorException, IOException 
    {
    	if(input==null || out==null){
    		return -1;
    	}
    	
    	byte[] buffer  = null;
    	BufferedInputStream bis=null;
    	
    	try{
	    	int count = 0, n = 0;
		    buffer  = new byte[8192];
            bis=new BufferedInputStream(input, 8192);
         
            LogUtil.logMessage(TAG,"length"+out.length());
            // Writing continues at info.downloadedSize, the progress stored from earlier attempts.
            out.seek(info.downloadedSize);
		    
		    // Cancellation is polled once per 8 KB chunk, and the network is rechecked after each
		    // write.
		    while (!cancelled)
		    {
		        n = bis.read(buffer, 0, 8192);
		        if (n == -1) break;
		        out.write(buffer, 0, n);
		        count += n;

		        if (!DeviceInfo.isNetworkAvailable(context)) {
		    	    throw new NetworkErrorException("Network Blocked.");
		    	}
		    }
            releaseConnection();
		    out.close();
		    bis.close();
		    input.close();
		    // completed ends the attempt loop in runDownload.
		    completed = true;
		    return count;
    	}catch( IOException e){
    		//1.network exception
        	//2.file handler exception
        	releaseConnection();
		    out.close();
		    bis.close();
		    input.close();
		    
		    throw e;
    	}catch( NetworkErrorException e){
    		//1.network exception
        	//2.file handler exception
          	releaseConnection();
            out.close();
            bis.close();
            input.close();
        	// Status 3 is stored only for network loss and unexpected exceptions, not for plain IO
        	// errors.
        	info.status=3;
        	throw e;
    	}catch( Exception e){
        	//1.network exception
        	//2.file handler exception
          	releaseConnection();
            out.close();
            bis.close();
            input.close();
        	 
        	info.status=3;
        	throw e;
    	}
	}

    
    public ApkDownloadInfo getInfo()
    {
        return info;
    }

	/**
	 * Attempts repeat while info.status is 1 and the copy has not completed; tryTime counts failed
	 * attempts and is reset after an attempt that ends without an exception or an abort.
	 */
	protected Long runDownload(Void... params)
	{
		if(info==null){
			return null;
		}
		long result=0;
		int  tryTime=0;
		while(info.status==1 && !completed){
			// After five failures the task returns -1, which handleResult reports through onError.
			if(tryTime>=5){
                LogUtil.logMessage(TAG, "DownloadTask: out of try time: "+info.name);
				error=new NetworkErrorException("Out Of Try Time." );
				return -1L;
			}
			//get real url
			url=info.url;
			
			//get temp file
			String fileName=buildTempFileName(info);
			tempFile = new File(fileName);
			//get output file name
			String outName=buildFileName(info);
			outputFile = new File(outName);
			
			//started  
			try {
				error=null;
				if(restartRequested) {
					restartRequested = false;
					result = restartDownload();
				}
				else {
					result = resumeDownload();
				}
			} catch(NetworkErrorException e) {
				LogUtil.logMessage(TAG, "DownloadTask: NetworkErrorException "+info.name);
				error=e;
				break;
			} catch (NoMemoryException e) {
				error=e;
				break;
			} catch(SocketTimeoutException e) {
				LogUtil.logMessage(TAG, "DownloadTask: SocketTimeoutException "+info.name);
				// A stop() during a failing attempt ends the loop instead of retrying.
				if(stopped)break;
				// retry while the attempt limit allows it
				error=e;
				tryTime++;
				continue;
			} catch(IOException e) {
				LogUtil.logMessage(TAG, "DownloadTask: IOException "+info.name+e.getMessage());
				if(stopped)break;
				error=e;
				tryTime++;
				continue;
			}
			
			releaseConnection();
			if ((isAborted() || error != null) && totalSize < 0)
			{
				info.downloadedSize = 0;
				progressBytes=0;
			}
			
			// A finished copy is renamed to the .apk name and the counters are cleared; totalSize
			// -1 marks that no size is pending.
			if(!isAborted() && error == null){
				info.extension="apk";
				outputFile = new File(buildFileName(info));
				tempFile.renameTo(outputFile);
				info.downloadedSize = 0;
				progressBytes=0;
				totalSize = -1;
			}
			error=null;
			
			if(isAborted()){
				break;
			}
			tryTime=0;
		}
		//End 
		saveInfo();
		// Only stop() sets both flags, so onCancelled alone never reaches onStop here.
		if(stopped && cancelled) {
			if (listener != null) {
				listener.onStop(DownloadTask.this, userCancelled,showNotification);
			}			
		} 
		return result;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return runDownload((Void[])params);
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		cancelled = true;
		releaseConnectionAsync();
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((Long)result);
	}

	@Override
	protected void onPreExecute() {
		// startTime is the base for the speed computed in handleProgress; the listener's onCancel
		// is notified before any work begins.
		startTime = System.currentTimeMillis();
        if(listener != null) {
            listener.onCancel(DownloadTask.this);
        }
	}
	
	@Override
	protected void onProgressUpdate(Object[] values) {
		handleProgress((Integer[])values);
	}	
	
	protected void handleResult(Long result){
		// An error takes precedence over cancellation; a clean run installs the file named by
		// buildFileName and then notifies onPause.
		if(result == -1 || error !=null) {
			if (listener != null) {
				listener.onError(DownloadTask.this, error, false);
			}			
		}
		else if(cancelled && listener != null) {
			listener.onComplete(DownloadTask.this);
		}else{
        	DeviceAppUtils.installApk(context, buildFileName(info));
			if (listener != null) {
				listener.onPause(DownloadTask.this);
			}
        }
	}


	
	/**
	 * If the task is already cancelled the listener is told at once; otherwise the flags are set,
	 * and runDownload reports onStop when its loop ends.
	 */
	public void stop(boolean userCancelled, boolean showNotification)
	{
		super.onCancelled();
		if(cancelled && listener != null) {
			listener.onStop(DownloadTask.this, userCancelled,showNotification);			
		} else {
	        stopped   = true;	
	        cancelled = true;
			this.userCancelled = userCancelled;
			this.showNotification = showNotification;
		}
		
		releaseConnectionAsync();
	}
	
	protected void handleProgress(Integer... values){
		// Two values carry the total size, and one value carries the bytes written so far.
		if(values.length>1){
			totalSize=values[1];
            
            if(info.totalSize==0){
    			info.totalSize=(int)totalSize;
    		}
			if (totalSize < 0) {
                info.downloadedSize = 0;
            }
		} else{
            elapsedMillis = (System.currentTimeMillis() - startTime);
            progressBytes = values[0];
            // E.g. 512000 bytes of a 1024000 total gives 50; the speed below is in bytes per
            // millisecond.
            progressPercent = (progressBytes * 100L) / totalSize;
			info.downloadedSize=(int)progressBytes+resumeOffset;
            speed         = progressBytes / elapsedMillis;

            if(listener != null) {
                listener.onPrepare(DownloadTask.this);
            }
		}
	}

	public void restart()
	{
		restartRequested = true;
	}
	
	/**
	 * True after stop() or onCancelled().
	 */
	public boolean isAborted()
	{
	    return cancelled;
	}
}
