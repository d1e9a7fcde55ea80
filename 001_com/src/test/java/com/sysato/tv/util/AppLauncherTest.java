/*
 * Serves a fixed byte array from a loopback HttpServer and drives AppLauncher.downloadApk against
 * it. A matching MD5 must end in success, with the file saved in the files directory and an
 * install intent started. A leftover partial file must be replaced by the full body. A wrong MD5
 * must end in failure, with no file and no install. The callback pushes each outcome into a queue
 * that the test polls.
 */
package com.sysato.tv.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.bravovio.util.HashUtil;
import com.sun.net.httpserver.HttpServer;
import com.sysato.tv.ScreenTexts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLauncherTest {

    /**
     * Only the hash and the saved copy of these bytes are checked, never their contents as a
     * package.
     */
    private static final byte[] APK = "PK-not-really-an-apk".getBytes();
    private HttpServer server;
    /**
     * Each test expects one result, well under the capacity of 4; add would throw if the queue
     * ever filled.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<String>(4);
    private final AppLauncher.DownloadCallback callback = new AppLauncher.DownloadCallback() {
        public void onStart() {
        }

        public void onSuccess() {
            results.add("success");
        }

        public void onFailure() {
            results.add("failure");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 200 response with the full body, whatever the request asks for,
        // so a resumed download always receives the whole file.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            OutputStream os = exchange.getResponseBody();
            os.write(APK);
            os.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        // The assertions expect the saved name to be the last path segment, for example good.apk,
        // with the ?v=2 query not part of it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/" + name + "?v=2";
    }

    @Test
    public void downloadedApkWithTheRightMd5IsHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File tmp = File.createTempFile("apk", null);
        java.nio.file.Files.write(tmp.toPath(), APK);
        // The expected hash is computed from a temporary copy of the same bytes and uppercased
        // here but passed unchanged in the next test, so the hash comparison must not depend on
        // case.
        AppLauncher.downloadApk(app, url("good.apk"), HashUtil.getFileHash(tmp).toUpperCase(), callback);
        // poll waits up to PATIENCE and returns null if no callback came, which fails the assert.
        assertEquals("success", results.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS));
        File apk = new File(app.getFilesDir(), "good.apk");
        assertTrue(apk.isFile());
        Intent install = Shadows.shadowOf(app).getNextStartedActivity();
        // The install intent carries a file URI for the saved path and targets the package
        // installer.
        assertEquals("file://" + apk.getPath(), install.getDataString());
        assertEquals("com.android.packageinstaller", install.getComponent().getPackageName());
    }

    @Test
    public void aLeftoverPartialFileIsReplacedWhenTheServerSendsTheWholeApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A prefix of the body is left under the name with _tmp appended, and must not end up in
        // front of the downloaded bytes.
        java.nio.file.Files.write(new File(app.getFilesDir(), "resumed.apk_tmp").toPath(), "PK-not".getBytes());
        File tmp = File.createTempFile("apk", null);
        java.nio.file.Files.write(tmp.toPath(), APK);
        AppLauncher.downloadApk(app, url("resumed.apk"), HashUtil.getFileHash(tmp), callback);
        assertEquals("success", results.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS));
        // The final file equals the served bytes exactly, so the six leftover bytes of PK-not were
        // not kept.
        assertArrayEquals(APK, java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), "resumed.apk").toPath()));
    }

    @Test
    public void aMismatchedMd5FailsAndInstallsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A hash that does not match the served bytes must end in failure.
        AppLauncher.downloadApk(app, url("bad.apk"), "00000000000000000000000000000000", callback);
        assertEquals("failure", results.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS));
        // After a mismatch neither the final file nor an install launch may remain.
        assertFalse(new File(app.getFilesDir(), "bad.apk").exists());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
