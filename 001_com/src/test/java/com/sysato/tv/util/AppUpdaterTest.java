/*
 * Exercises the app's update check against a local HTTP server that answers any path ending in
 * .apk with fixed bytes and every other path with a version JSON pointing at that APK and carrying
 * an MD5. DnsCache is overridden so the updater's requests reach this server, and each check is
 * awaited through the new_version broadcast it sends. The tests cover a download that is kept, one
 * dropped because its MD5 differs, and how version names compare.
 */
package com.sysato.tv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravovio.util.HashUtil;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.DnsCache;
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
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdaterTest {

    /**
     * Body served for the APK path; its MD5, computed in setUp, is what the JSON reply advertises
     * unless a test replaces md5.
     */
    private static final byte[] APK = "a newer build".getBytes();
    private HttpServer server;
    /**
     * Read by the handler at request time, so a test may overwrite it after setUp and before
     * checkUpdate to make the advertised hash disagree with the served bytes.
     */
    private String md5;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PrefsUtil.init(app);
        File tmp = File.createTempFile("apk", null);
        java.nio.file.Files.write(tmp.toPath(), APK);
        md5 = HashUtil.fileMd5(tmp);
        // Port 0 lets the OS pick a free port; the APK URL and the DNS override read it back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The URL carries a query, yet the first test finds the file as tvbox-2.apk, so the
            // saved name is taken from the path alone.
            String apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/pkg/tvbox-2.apk?x=1";
            byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? APK
                    : ("{\"version\":\"2.0\",\"versioncode\":2,\"downurl\":\"" + apkUrl + "\",\"md5\":\"" + md5 + "\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        // Sends the app's host lookups to the local server; tearDown resets it so later tests are
        // not redirected.
        DnsCache.setOverride("127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        DnsCache.setOverride(null);
        server.stop(0);
    }

    private void awaitNewVersionBroadcast() throws Exception {
        // Polls until Robolectric has recorded at least one broadcast; only the first intent's
        // action is checked.
        assertTrue("no new_version broadcast", ScreenTexts.until(50, Duration.ZERO,
                () -> !Shadows.shadowOf(app).getBroadcastIntents().isEmpty()));
        assertEquals("com.sysato.tv.intent.action.new_version", Shadows.shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The check ends just after the broadcast; a later check may only start then.
        Thread.sleep(300);
    }

    @Test
    public void aNewerVersionIsDownloadedCheckedAndAnnounced() throws Exception {
        AppUpdater.checkUpdate(app);
        awaitNewVersionBroadcast();
        assertEquals("2.0", AppUpdater.latestVersion.version);
        assertTrue(AppUpdater.updateDownloaded);
        assertEquals(md5, HashUtil.fileMd5(new File(app.getFilesDir(), "tvbox-2.apk")));
    }

    @Test
    public void aDownloadWithAnotherMd5IsNotKept() throws Exception {
        md5 = "0123456789abcdef0123456789abcdef";
        // updateDownloaded is static, so it is cleared here before the check rather than relying
        // on its starting value.
        AppUpdater.updateDownloaded = false;
        AppUpdater.checkUpdate(app);
        awaitNewVersionBroadcast();
        assertFalse(AppUpdater.updateDownloaded);
        assertFalse(new File(app.getFilesDir(), "tvbox-2.apk").exists());
    }

    @Test
    public void versionNamesCompareNumberByNumber() {
        // The app is 1.0 (code 1).
        assertTrue(AppUpdater.isNewerVersion(app, 0, "1.0.1"));
        // Parts compare as numbers: 10 > 0 makes 1.10 newer than 1.0, where a text comparison
        // would not.
        assertTrue(AppUpdater.isNewerVersion(app, 0, "1.10"));
        // 0.9.9 loses at the first part, 0 < 1.
        assertFalse(AppUpdater.isNewerVersion(app, 0, "0.9.9"));
        // With code 1, equal to the app's, even the higher name 9.0 gives false, whereas code 0
        // above lets the name decide.
        assertFalse(AppUpdater.isNewerVersion(app, 1, "9.0"));
        // A negative code with an empty name is not newer.
        assertFalse(AppUpdater.isNewerVersion(app, -1, ""));
    }
}
