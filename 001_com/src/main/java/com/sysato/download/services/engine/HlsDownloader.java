/*
 * Downloads one HLS stream into the record's save directory. start runs a step loop with a retry
 * limit: load a saved local playlist or download it, following the url a master playlist names,
 * then fetch the encryption key if the playlist names one, then fetch segments one at a time.
 * After the key and after each segment, the local playlist is rewritten to name the local file and
 * the record is saved, so a later run resumes at the next segment. All fetches share one
 * OkHttpClient, and the caller's stop flag is checked between reads to end a copy early.
 */
package com.sysato.download.services.engine;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.download.error.DownloadIoException;
import com.sysato.download.error.InvalidUrlException;
import com.sysato.download.error.NoMemoryException;
import com.sysato.download.services.Switchable;
import com.sysato.download.task.DownloadManager;
import com.sysato.download.task.HlsPlaylistIo;
import com.bravovio.util.DeviceInfo;
import com.sysato.download.task.StorageInfo;
import com.sysato.download.task.VideoDirs;
import com.bravovio.SdkApplication;
import com.bravovio.util.HashUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HLS Video Audio Downloader.
 */
public class HlsDownloader {

    private Context context;

    /**
     * Set once a hash-named segment file cannot be created; later segments of this downloader are
     * then named by index.
     */
    private boolean useIndexNames = false;
    /**
     * Built on first use and shared by every instance, with a 30 second connect timeout and a 10
     * second read timeout.
     */
    private static OkHttpClient httpClient;

    private DownloadInfo downloadInfo;
    /**
     * Relative segment and key names resolve against this url; it is replaced when a master
     * playlist names another.
     */
    private String baseUrl;
    private String[] headers;

    private File playlistFile;
    private VideoSeries playlist;

    /**
     * Prefixes that resolveUrl builds from baseUrl and caches; they are cleared whenever baseUrl
     * changes.
     */
    private String origin;
    private String baseDirUrl;

    private int segmentIndex;
    /**
     * Set from the response length before the destination file is opened, because
     * ProgressRandomAccessFile copies it into totalSize on creation.
     */
    private int contentLength;

    private Switchable stopFlag;

    private Call activeCall;

    /**
     * RandomAccessFile with progress.
     */
    private final class ProgressRandomAccessFile extends RandomAccessFile {

        /**
         * copyStream writes through this three-argument overload, so every chunk is counted here
         * and copied into currentSize.
         */
        private int bytesWritten = 0;

        private ProgressRandomAccessFile(final File name, final String mode)
            throws FileNotFoundException {
            super(name, mode);

            // Relies on contentLength already holding this response's length; downloadFile sets it
            // just before construction.
            downloadInfo.totalSize = contentLength;
            downloadInfo.currentSize = 0;
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int count)
            throws IOException {
            super.write(buffer, offset, count);

            this.bytesWritten += count;
            downloadInfo.currentSize = bytesWritten;
        }
    }

    /**
     * @param ctx        must not null.
     * @param controller not null.
     */
    /* package */HlsDownloader(Context ctx, Switchable controller) {
        context = ctx;
        stopFlag = controller;
    }

    /**
     * Load the playlist.
     *
     * @return VideoSeries or null.
     */
    private VideoSeries loadPlaylist() {
        // No saved playlist means nothing to resume; an unreadable one also gives null, and
        // loadState then deletes it.
        if (!playlistFile.exists()) {
            return null;
        }

        try {
            return HlsPlaylistIo.readPlaylist(playlistFile);
        } catch (OutOfMemoryError | IOException e) {
            return null;
        }
    }

    /**
     * Get url prefix ending with '/'.
     *
     * @param url Full url.
     * @return url prefix.
     */
    private static String parentUrl(final String url) {
        final String path;
        final int qMarkIndex = url.indexOf("?");
        if (qMarkIndex == -1) {
            path = url;
        } else {
            path = url.substring(0, qMarkIndex);
        }

        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    /**
     * Returns a path under "video/" relative to savePath, named by the url's hash, or by segment
     * number such as "video/7" once useIndexNames is set.
     */
    private String segmentPath(final String url, final int index) {
        final String filename;
        if (useIndexNames) {
            filename = "video/" + index;
        } else {
            filename = "video/" + HashUtil.hash(url);
        }
        return filename;
    }

    /**
     * Close the Closeable.
     *
     * @param closeable The Closeable to close.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (final IOException e) {
            // do nothing here.
        }
    }

    /**
     * Read from stream and write to file.
     *
     * @param stream The stream to read.
     * @param file   The file to write.
     * @throws IOException When reading or writing fails.
     */
    private void copyStream(final InputStream stream, final RandomAccessFile file) throws IOException {
        if (stream == null || file == null) {
            return;
        }

        BufferedInputStream reader = null;
        try {
            final byte[] buffer = new byte[8192];
            reader = new BufferedInputStream(stream, buffer.length);

            int length;
            // A pause ends the copy without error and leaves a partial file; callers check
            // isPaused afterwards and treat that as unfinished.
            while (!stopFlag.isPaused()) {
                length = reader.read(buffer, 0, buffer.length);
                if (length == -1) {
                    break;
                }

                file.write(buffer, 0, length);
            }
        } catch (final IOException e) {
            // All three are closed before rethrowing, because the caller's close calls after
            // copyStream are skipped by the exception.
            closeQuietly(file);
            closeQuietly(reader);
            closeQuietly(stream);
            throw e;
        }
    }

    /**
     * Download the url resource.
     *
     * @param url      The request url.
     * @param destFile The destination file.
     * @throws NoMemoryException Not enough space remains.
     * @throws IOException       Request or write failed.
     */
    private void downloadFile(final String url, final String[] headers, final File destFile, final boolean trackProgress)
        throws NoMemoryException, InvalidUrlException, IOException {
        // connect to the server
        final OkHttpClient client;
        if (httpClient == null) {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(10, TimeUnit.SECONDS);
            httpClient = builder.build();
        }

        client = httpClient;

        final Request.Builder bldr;
        try {
            // OkHttp rejects a malformed or non-http url here with IllegalArgumentException, which
            // is turned into InvalidUrlException.
            bldr = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK);
        } catch (final IllegalArgumentException e) {
            throw new InvalidUrlException("url invalid");
        }

        // Headers come as name and value pairs: {"Referer","x","Cookie"} adds only Referer, and an
        // array with fewer than two entries gets the default headers instead.
        if (headers == null || headers.length < 2) {
            bldr.header("Connection", "keep-alive");
            bldr.addHeader("User-Agent", System.getProperty("http.agent"));
            bldr.addHeader("Accept", "*/*");
        } else {
            for (int i = 0; i < headers.length - 1; i += 2) {
                bldr.addHeader(headers[i], headers[i + 1]);
            }
        }

        activeCall = client.newCall(bldr.build());
        final Response resp = activeCall.execute();
        activeCall = null;
        if (!resp.isSuccessful() || resp.body() == null) {
            closeQuietly(resp);
            throw new IOException();
        }

        // contentLength() is -1 when the server sends no length; that value is compared with the
        // free space as it is.
        final long respLen = resp.body().contentLength();
        if (respLen > StorageInfo.getAvailableBytes(context)) {
            closeQuietly(resp);
            throw new NoMemoryException("Sdcard No Memory.");
        }

        contentLength = (int) respLen;

        RandomAccessFile destFd;
        // An existing file is deleted so the rw open starts empty instead of overwriting old bytes
        // in place.
        if (destFile.exists()) {
            destFile.delete();
        }

        if (trackProgress) {
            destFd = new ProgressRandomAccessFile(destFile, "rw"); // track the progress.
        } else {
            destFd = new RandomAccessFile(destFile, "rw");
        }
        final InputStream istream = resp.body().byteStream();
        copyStream(istream, destFd);
        closeQuietly(istream);

        closeQuietly(destFd); // close destination file.
    }

    /**
     * Check and create file if not exist.
     *
     * @param file The File to operate.
     * @return Is the file exist or create OK.
     */
    private boolean ensureFile(final File file) {
        if (file.exists()) {
            return true;
        }

        // Missing parents such as video/ are created first; if that fails, createNewFile throws an
        // IOException and the method returns false.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            file.createNewFile();
        } catch (final IOException e) {
            return false;
        }
        return true;
    }

    /**
     * 获取主机.
     */
    private static String originOf(final String url) {
        try {
            final URL urlObj = new URL(url);
            return urlObj.getProtocol() + "://" + urlObj.getHost();
        } catch (final MalformedURLException e) {
            // When the url cannot be parsed, keeps the text up to the first slash after "://".
            return url.substring(0, url.indexOf("/", url.indexOf(':') + 3));
        }
    }

    /**
     * Attempt to continuing from the last download.
     *
     * @return Done attempt to continuing from the last download.
     */
    private boolean loadState() {
        playlist = loadPlaylist();

        if (playlist == null) {
            if (playlistFile.exists()) {
                playlistFile.delete();
            }
            return false;
        }

        // A master playlist is not kept: the url it names becomes baseUrl, and the cached prefixes
        // are cleared so later names resolve against it.
        if (playlist.hasTitle()) {
            // master playlist case.
            playlistFile.delete();
            baseUrl = resolveUrl(playlist.getTitle());
            origin = null;
            baseDirUrl = null;
            return false;
        }

        final List<VideoItem> items = playlist.getItems();
        // A changed segment count means earlier segment files no longer match, so they are deleted
        // and the download restarts at segment 0.
        if (downloadInfo.segmentCount != items.size()) {
            DownloadManager.deletePath(downloadInfo.savePath + "video");
            downloadInfo.finishedIndex = -1;
            segmentIndex = 0;
        }

        downloadInfo.segmentCount = items.size();
        // Resumes one past the last finished segment, e.g. finishedIndex 3 gives segmentIndex 4.
        segmentIndex = downloadInfo.finishedIndex + 1;

        return true;
    }

    /**
     * 从playlist片段获取完整url.
     *
     * @param name 片段出现的url字符串(相对或绝对或包含url)
     * @return 自动调整的完整url.
     */
    private String resolveUrl(final String name) {
        if (name.startsWith("http")) {
            return name;
        }

        if (name.startsWith("/")) {
            if (TextUtils.isEmpty(origin)) {
                origin = originOf(baseUrl);
            }
            return origin + name;
        }

        if (TextUtils.isEmpty(baseDirUrl)) {
            baseDirUrl = parentUrl(baseUrl);
        }
        return baseDirUrl + name;
    }

    /**
     * Download playlist from server to local file.
     *
     * @return Done download playlist to local file.
     * @throws NoMemoryException no memory for out download.
     */
    private boolean downloadPlaylist() throws NoMemoryException, InvalidUrlException {
        // Failing to create the directory is reported as lack of space.
        if (!VideoDirs.ensureVideoDir(downloadInfo)) {
            throw new NoMemoryException("Can Not mkVideoDir For: " + downloadInfo.videoId);
        }

        boolean download = false;
        try {
            downloadFile(baseUrl, headers, playlistFile, false);

            // A pause during the copy leaves an incomplete playlist, so the step does not count as
            // done.
            if (!stopFlag.isPaused()) {
                download = true;
            }
        } catch (final IOException e) {
            // do nothing here.
        }

        return download;
    }

    /**
     * Download encryption key if exists.
     *
     * @return True if exists and successfully downloaded or not exist.
     * @throws NoMemoryException when out of space.
     */
    private boolean downloadKey() throws NoMemoryException, InvalidUrlException {
        if (playlist == null || !playlist.hasUrl()) {
            return true;  // no key means encryption not used.
        }

        final File fd = keyFile();
        // A key file kept from an earlier run is reused without fetching it again.
        if (fd.exists()) {
            return true;
        }

        final String keyUrl = resolveUrl(playlist.getUrl());
        try {
            downloadFile(keyUrl, headers, fd, false);
            if (stopFlag.isPaused()) {
                fd.delete();
                return false;
            }

            // point the playlist at the local key file.
            playlist.setUrl("encryption.key");
            // The saved playlist now names the local key, so a resumed run finds it in place.
            HlsPlaylistIo.writePlaylist(playlistFile, playlist);
        } catch (final IOException e) {
            return false;
        }

        return !stopFlag.isPaused();
    }

    /**
     * Download a segment.
     *
     * @return Done download a segment.
     */
    private boolean downloadSegment() throws NoMemoryException, InvalidUrlException {
        // A fresh start resets the running byte total; -1 marks sizes not yet known for this
        // segment.
        if (downloadInfo.finishedIndex < 0) {
            downloadInfo.finishSize = 0;
        }
        downloadInfo.currentSize = -1;
        downloadInfo.totalSize = -1;

        final VideoItem item = playlist.getItem(segmentIndex);
        final String url = resolveUrl(item.getName());
        String file = segmentPath(url, segmentIndex);
        File segmentFile = new File(downloadInfo.savePath + file);

        // If the hashed name cannot be created, the downloader switches to index names once and
        // tries again; a second failure ends this attempt.
        if (!ensureFile(segmentFile)) {
            if (useIndexNames) {
                return false;
            }

            // fall back to index-based file names.
            useIndexNames = true;

            file = segmentPath(url, segmentIndex);
            segmentFile = new File(downloadInfo.savePath + file);
            if (!ensureFile(segmentFile)) {
                return false;
            }
        }

        try {
            downloadFile(url, headers, segmentFile, true);
            if (stopFlag.isPaused()) {
                return false;
            }

            // currentSize holds the bytes ProgressRandomAccessFile counted for this segment.
            downloadInfo.finishSize += downloadInfo.currentSize;
            downloadInfo.finishedIndex = segmentIndex;
            downloadInfo.totalSize = 0;
            downloadInfo.currentSize = 0;
            VideoDao.updateDownload(downloadInfo);

            // The item now names its local file and the playlist is saved; together with
            // finishedIndex above, a resumed run skips this segment.
            item.setName(file);
            HlsPlaylistIo.writePlaylist(playlistFile, playlist);
        } catch (final IOException e) {
            return false;
        }

        return !stopFlag.isPaused();
    }

    private File keyFile() {
        return new File(downloadInfo.savePath + "/encryption.key");
    }

    /**
     * @throws DownloadIoException When the network is not available.
     */
    private void checkNetwork() throws DownloadIoException {
        // Thrown outside the retry count, so a lost network ends start at once.
        if (!DeviceInfo.isNetworkAvailable(SdkApplication.getInstance())) {
            throw new DownloadIoException("Network Blocked.");
        }
    }

    /**
     * @param info       The download info.
     * @param initUrl    The m3u8 url.
     * @param httpHeader The http header.
     * @throws DownloadIoException When network blocked.
     * @throws NoMemoryException When storage space runs out.
     * @throws InvalidUrlException When the url is invalid or tries run out.
     */
    public void start(final DownloadInfo info, final String initUrl, final String[] httpHeader) throws DownloadIoException, NoMemoryException, InvalidUrlException {
        downloadInfo = info;
        baseUrl = initUrl;
        headers = httpHeader;

        final String state = downloadInfo.savePath + "0.m3u8";
        playlistFile = new File(state);

        // Counts failed attempts of the current step; step 0 never resets it on failure, so
        // repeated playlist downloads share one limit of five. E.g. a master playlist uses tries
        // 1, its variant download uses 2, and loading the variant resets it to 0.
        int tries = 0;
        int step = 0; // 0:start 1:playlist 2:key 3:segments 4:done

        // a step that succeeds resets the retry count.
        while (!stopFlag.isPaused() && step < 4 && tries < 5) {
            switch (step) {
                case 0: {
                    if (loadState()) {
                        step = 2;
                        tries = 0;
                    } else {
                        step = 1;
                    }
                    break;
                }

                case 1: {
                    checkNetwork();

                    tries++;
                    // A downloaded playlist goes back to step 0 to be parsed; a master playlist
                    // then sends it to step 1 again for the url it names.
                    if (downloadPlaylist()) {
                        step = 0;
                    }
                    break;
                }

                case 2: {
                    checkNetwork();

                    tries++;
                    if (downloadKey()) {
                        step = 3;
                        tries = 0;
                    }
                    break;
                }

                case 3: {
                    checkNetwork();

                    tries++;
                    if (downloadSegment()) {
                        // After the last segment, both segmentCount and finishedIndex are set to 1
                        // and the loop ends.
                        if (++segmentIndex >= playlist.getItemCount()) {
                            downloadInfo.segmentCount = 1;
                            downloadInfo.finishedIndex = 1;
                            step = 4;
                        }
                        tries = 0;
                    }
                    break;
                }
            }
        }

        // Only running out of tries throws; a pause ends the loop, and start returns normally with
        // progress saved.
        if (tries >= 5) {
            throw new InvalidUrlException("Out Of Try Time.");
        }
    }

}
