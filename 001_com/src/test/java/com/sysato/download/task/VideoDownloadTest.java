/*
 * Drives video downloads through DownloadManager, DownloadService and the service's engine against
 * an in-process HttpServer. Its handler, serve, returns a movie body, an HLS playlist or a segment
 * body, and it honours Range requests. setUp reopens the video database, sets wifiConnected,
 * points download_path at a folder with registered StatFs stats, starts the server on a free port,
 * builds the service and loads existing downloads. download caches a single local site whose
 * script holds the URL or URLs, then adds the download. Robolectric does not run started services,
 * so runStartedCommands passes queued start intents to the service after each call that can start
 * one.
 */
package com.sysato.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.bravovio.ClientInfo;
import com.bravovio.SdkApplication;
import com.bravovio.util.PrefsUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.VideoRecordDb;
import com.sysato.download.services.DownloadService;
import com.sysato.download.services.ThreadTask;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.util.VideoSiteCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Video downloads through the façade, DownloadService and the engine, from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class VideoDownloadTest {

    /**
     * Each byte is i * 7 cut to a byte, so the content depends on position. For example, byte 40
     * is 280, which becomes 24. A resumed download joined at the wrong offset therefore fails the
     * byte comparison.
     */
    private static final byte[] MOVIE = new byte[120000];
    /**
     * Every segment byte is 5, so a saved segment can only be told apart by its length, which is
     * what the HLS test checks.
     */
    private static final byte[] SEGMENT = new byte[30000];

    static {
        for (int i = 0; i < MOVIE.length; i++) MOVIE[i] = (byte) (i * 7);
        Arrays.fill(SEGMENT, (byte) 5);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This latch holds the /slow reply halfway until the pause test releases it. tearDown also
     * counts it down, so a test that fails early leaves no handler thread waiting.
     */
    private final CountDownLatch resumeServing = new CountDownLatch(1);
    /**
     * Collects the Range headers the server receives. The list is thread-safe because the server's
     * pool threads add to it while the test thread reads it.
     */
    private final CopyOnWriteArrayList<String> ranges = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private String base;
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        Field helper = VideoRecordDb.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        VideoRecordDb.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ClientInfo.wifiConnected = true;
        System.setProperty("http.agent", "tvbox-test");
        File root = new File(app.getFilesDir(), "downloads");
        PrefsUtil.putString("download_path", root.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(root, 100000, 50000, 50000);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets the /slow handler block on the latch without holding up other
        // requests, such as the resumed range request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadManager.loadDownloads(app);
        // Start intents queued while downloads load are handled here, before any test adds its own
        // download.
        runStartedCommands();
    }

    @After
    public void tearDown() {
        resumeServing.countDown();
        server.stop(0);
    }

    /**
     * Picks the body by path suffix: .m3u8 gives a two-segment playlist with the relative names
     * seg0.ts and seg1.ts, .ts gives SEGMENT, and anything else gives MOVIE. A bytes=N- Range
     * header is logged and answered with 206 and the body from offset N. For example, bytes=60000-
     * on MOVIE sends the last 60000 bytes.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith(".m3u8")) {
            body = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n".getBytes("UTF-8");
        } else if (path.endsWith(".ts")) {
            body = SEGMENT;
        } else {
            body = MOVIE;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            ranges.add(range);
            // The regex keeps only the start offset. Any end offset after the dash is ignored, and
            // the rest of the body is sent.
            from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        OutputStream out = exchange.getResponseBody();
        // Only a /slow request without a Range header stalls. The resumed request carries Range,
        // so it is served at once from its offset.
        if (path.startsWith("/slow") && range == null) {
            // Half now, the rest once the test lets it go.
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                // If the wait reaches 20 seconds, await returns false, which is ignored, and the
                // rest of the body is still written.
                resumeServing.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        } else {
            out.write(body, from, body.length - from);
        }
        out.close();
    }

    /**
     * Repeats until the shadow application has no pending start intents, because handling one
     * command can queue another.
     */
    private void runStartedCommands() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Caches a one-site VideoSite under this video id and index 0, with the URL list as the site's
     * script. Several URLs separated by newlines make several files, as the four-file test shows.
     */
    private DownloadInfo download(int videoId, String url) {
        VideoInfo video = new VideoInfo();
        video.id = videoId;
        video.type = "movie";
        video.title = "Film " + videoId;
        VideoSite.Site site = new VideoSite.Site();
        site.type = "local";
        site.script = url;
        VideoSite sites = new VideoSite();
        sites.sites = new VideoSite.Site[] { site };
        VideoSiteCache.cacheSite(sites, videoId, 0);
        DownloadInfo info = DownloadManager.addDownload(app, video, 0, site, false);
        runStartedCommands();
        return info;
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Fails with the given message if the condition doesn't become true within
        // ScreenTexts.until's limit.
        assertTrue(what, ScreenTexts.until(20, Duration.ZERO, condition));
    }

    /**
     * Scans every broadcast sent so far for a download_update whose video_id extra matches. The
     * default of -1 matches none of the ids these tests use.
     */
    private boolean updateBroadcastFor(int videoId) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.sysato.tv.intent.action.download_update".equals(intent.getAction())
                    && intent.getIntExtra("video_id", -1) == videoId) {
                return true;
            }
        }
        return false;
    }

    /** True when every task of the service's video engine has run to its end. */
    private boolean runsEnded() throws Exception {
        // Reaches the service's private engine and its tasks map by reflection. Each value in the
        // map is cast to ThreadTask and asked whether it has finished.
        Field engineField = DownloadService.class.getDeclaredField("engine");
        engineField.setAccessible(true);
        Object engine = engineField.get(service);
        Field tasksField = engine.getClass().getDeclaredField("tasks");
        tasksField.setAccessible(true);
        for (Object task : ((Map<?, ?>) tasksField.get(engine)).values()) {
            if (!((ThreadTask) task).isFinished()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aFileDownloadEndsAsARowAFileAndAnUpdateBroadcast() throws Exception {
        final DownloadInfo info = download(11, base + "/movie.mp4");
        // isDownloadComplete reads the database, so the wait ends only once the completed row is
        // written.
        await("download finished", () -> VideoDao.isDownloadComplete(11, 0));

        // Saved files are named savePath plus the file index and extension, here 0.mp4.
        assertArrayEquals(MOVIE, Files.readAllBytes(new File(info.savePath + "0.mp4").toPath()));
        assertEquals("Film 11", VideoDao.getDownload(11, 0).title);
        assertTrue(updateBroadcastFor(11));
    }

    @Test
    public void aVideoOfFourFilesDownloadsEveryOne() throws Exception {
        final DownloadInfo info = download(14,
                base + "/a.mp4\n" + base + "/b.mp4\n" + base + "/c.mp4\n" + base + "/d.mp4");
        await("download finished", () -> VideoDao.isDownloadComplete(14, 0));

        // Four URLs separated by newlines give a segmentCount of 4 and the files 0.mp4 through
        // 3.mp4. The last file is compared in full.
        assertEquals(4, VideoDao.getDownload(14, 0).segmentCount);
        assertArrayEquals(MOVIE, Files.readAllBytes(new File(info.savePath + "3.mp4").toPath()));
    }

    @Test
    public void anHlsDownloadKeepsALocalPlaylistAndItsSegments() throws Exception {
        final DownloadInfo info = download(12, base + "/hls/list.m3u8");
        await("download finished", () -> VideoDao.isDownloadComplete(12, 0));

        // The local playlist must refer to each saved segment under video/. The loop checks this
        // against the files actually on disk.
        String playlist = new String(Files.readAllBytes(new File(info.savePath + "0.m3u8").toPath()), "UTF-8");
        File[] segments = new File(info.savePath, "video").listFiles();
        assertEquals(2, segments.length);
        for (File segment : segments) {
            assertEquals(SEGMENT.length, segment.length());
            assertTrue(playlist, playlist.contains("video/" + segment.getName()));
        }
        assertTrue(updateBroadcastFor(12));
    }

    @Test
    public void aPausedDownloadResumesFromItsPartialFile() throws Exception {
        final DownloadInfo info = download(13, base + "/slow.mp4");
        // The file is named 0.tmp while the download runs and 0.mp4 once it completes.
        final File partial = new File(info.savePath + "0.tmp");
        await("first half written", () -> partial.length() > 0);

        // Pause while the server holds back the second half, then release the server so the old
        // run can end. The wait also requires the row's currentSize to match the partial file, so
        // the stored progress equals what is on disk.
        DownloadManager.pauseDownload(app, 13, 0);
        runStartedCommands();
        resumeServing.countDown();
        await("paused run ended", () -> runsEnded() && VideoDao.getDownload(13, 0).currentSize == partial.length());
        assertEquals(0, VideoDao.getDownload(13, 0).status);
        long kept = partial.length();
        assertTrue(kept < MOVIE.length);

        // Resuming must request a range starting at the kept length. If 60000 bytes were kept, the
        // server logs bytes=60000- and sends the other 60000. MOVIE's position-dependent bytes
        // then show that the two halves were joined at the right offset.
        DownloadManager.resumeDownload(app, 13, 0);
        runStartedCommands();
        await("download finished", () -> VideoDao.isDownloadComplete(13, 0));
        assertArrayEquals(MOVIE, Files.readAllBytes(new File(info.savePath + "0.mp4").toPath()));
        assertTrue(ranges.toString(), ranges.contains("bytes=" + kept + "-"));
    }
}
