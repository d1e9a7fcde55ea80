/*
 * Runs one APK download from an in-process HttpServer through ApkDownloadManager and
 * DownloadService. It then checks the saved file, the installer intent, the stored status and the
 * finish broadcast. setUp sets the APK database helper to null, grants the network-state
 * permission, points download_path at a folder under the app files, marks external storage as
 * mounted and registers StatFs stats for that folder. The server answers every path with the same
 * APK bytes.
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

import com.bravovio.SdkApplication;
import com.bravovio.util.PrefsUtil;
import com.sun.net.httpserver.HttpServer;
import com.sysato.db.ApkDb.ApkDownloadDao;
import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.download.services.DownloadService;
import com.sysato.tv.ScreenTexts;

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
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class ApkDownloadTest {

    /**
     * The test compares the saved file byte for byte with this array, so its length and exact
     * contents are what it checks.
     */
    private static final byte[] APK = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Field helper = ApkDownloadDao.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        File root = new File(app.getFilesDir(), "apks");
        PrefsUtil.putString("download_path", root.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's StatFs reports these total, free and available block counts for this
        // folder.
        ShadowStatFs.registerStats(root, 100000, 50000, 50000);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length equals the body length, so the client gets a complete
            // fixed-length reply.
            exchange.sendResponseHeaders(200, APK.length);
            OutputStream out = exchange.getResponseBody();
            out.write(APK);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void anApkDownloadFinishesAndGoesToTheInstaller() throws Exception {
        ApkDownloadManager.load(app);
        ApkDownloadInfo request = new ApkDownloadInfo();
        request.id = "77";
        request.name = "Game";
        request.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        // startDownload only queues a start of the service. Robolectric does not run started
        // services by itself, so the service is built here and handed the queued intent.
        ApkDownloadManager.startDownload(app, request);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        ApkDownloadInfo info = ApkDownloadManager.findDownload("77");
        // The condition reads the same object that findDownload returned, so the download must
        // update that instance for the wait to end.
        assertTrue("finished in time", ScreenTexts.until(20, Duration.ZERO, () -> info.status == 2));

        // The finished file is info.path plus ".apk", and the installer intent must point to it as
        // a file URI.
        File apk = new File(info.path + ".apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk.getPath(), install.getDataString());
        // Reloading from the database checks that the status was stored, not only kept in memory.
        ApkDownloadManager.load(app);
        assertEquals(2, ApkDownloadManager.findDownload("77").status);
        boolean finished = false;
        // Broadcasts build up over the whole test, so any one with the finish action counts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            finished |= "com.sysato.tv.intent.action.download_finish".equals(intent.getAction());
        }
        assertTrue(finished);
    }
}
