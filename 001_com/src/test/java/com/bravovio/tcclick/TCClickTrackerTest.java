/*
 * Checks TCClickTracker's uploads against a local HttpServer that a UrlRuleManager rule points the
 * tracker's upload host at. The first test records one event: its post is refused with 500, and
 * the event is posted again by the upload that init started, this time accepted. Once the last
 * upload time is stored, a newly tracked event is kept in the database and not posted within 500
 * ms. The second test, under SdkApplication, checks that DeviceInfo.toJson puts ANDROID_ID, or ""
 * when there is none, in device_id.
 */
package com.bravovio.tcclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.bravovio.SdkApplication;
import com.bravovio.tcclick.db.TCClickDatabase;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.UrlRuleManager;
import com.sun.net.httpserver.HttpServer;
import com.sysato.tv.ScreenTexts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TCClickTrackerTest {

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void eventsAreStoredPostedUntilAcceptedAndThenHeldForTheInterval() throws Exception {
        // Holds up to 8 posts; each one is recorded as its method and body.
        final BlockingQueue<String> posts = new ArrayBlockingQueue<String>(8);
        // The server fails the first upload and accepts the later ones.
        final int[] answered = {0};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/upload.json", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads the whole request body until read stops returning bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // With the app's default query the JSON goes as the first part of a multipart body.
            String body = out.toString("UTF-8");
            if (body.startsWith("--")) {
                // Skips the part's headers up to the blank line (4 characters for \r\n\r\n) and
                // ends the JSON at the next boundary.
                int start = body.indexOf("\r\n\r\n") + 4;
                body = body.substring(start, body.indexOf("\r\n--", start));
            }
            posts.add(exchange.getRequestMethod() + " " + body);
            // Only the first request gets 500; every later one gets 200. The -1 means the reply
            // has no body.
            exchange.sendResponseHeaders(answered[0]++ == 0 ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        PrefsUtil.init(activity);
        // The tracker's uploads may switch lines; this line leads to the test's server.
        UrlRuleManager.registerRules(new String[] {"local"},
                new String[][] {{"^http://tcclick\\.media\\.example", "http://127.0.0.1:" + server.getAddress().getPort()}});

        TCClickTracker.init(activity);
        // The quote and newline in the value check that the JSON escaping survives the round trip.
        TCClickTracker.recordEvent(activity, "play", "", "say \"hi\"\n");
        String post = posts.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS);
        assertNotNull(post);
        JSONObject payload = new JSONObject(post.substring("POST ".length()));
        JSONArray events = payload.getJSONObject("data").getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("play", events.getJSONObject(0).getString("param"));
        assertEquals("say \"hi\"\n", events.getJSONObject(0).getString("value"));
        assertNotNull(payload.getJSONObject("device").getString("udid"));
        // The upload from init, held back 3 s, sends the event again, as the first one failed.
        post = posts.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS);
        // Again just one event, as the failed post left it unsent. 5 is the length of "POST ".
        assertEquals(1, new JSONObject(post.substring(5)).getJSONObject("data").getJSONArray("events").length());
        // The stored time is set only after an accepted upload, so this waits for the second
        // post's 200.
        ScreenTexts.until(100, Duration.ZERO, () -> TCClickPrefs.getLastUploadTime(activity) > 0);

        TCClickTracker.track(activity, "again");
        // Within the interval after that upload, tracking posts nothing.
        assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
        // The new event is only stored, under the name "again".
        assertEquals("again", TCClickDatabase.getInstance(activity).eventDao().getAll().get(0).name);
    }

    @Test
    @Config(application = SdkApplication.class)
    public void theUploadNamesTheDeviceAndNotItsChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric may give no ANDROID_ID, in which case device_id is expected to be empty.
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject device = new JSONObject(DeviceInfo.toJson(app));
        assertEquals(androidId == null ? "" : androidId, device.getString("device_id"));
    }
}
