/*
 * Serves one 4×3 PNG from a local HttpServer that counts requests, and checks ImageLoader against
 * it. Two views given the same url get a single download, one shared Bitmap object and one disk
 * cache file. A view whose url is replaced by an empty one before the first download lands ends up
 * with no drawable, although that download still completes and is cached.
 */
package com.bravovio.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bravovio.ClientInfo;
import com.sun.net.httpserver.HttpServer;
import com.sysato.tv.ScreenTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {

    @Test
    public void anImageIsDownloadedOnceIntoTheDiskCacheAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sends the disk cache into the app's cache directory before any load, so the file checked
        // below lands there.
        ClientInfo.cacheDir = app.getCacheDir().getAbsolutePath() + "/";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Width 4 is what later identifies the decoded image as this one.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port. The handler answers every path with the same
        // bytes and counts each request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/poster.png";
            ImageView first = new ImageView(app);
            ImageView second = new ImageView(app);
            ImageLoader.loadImage(url, first, 0);
            ImageLoader.loadImage(url, second, 0);
            // Up to 50 tries with no pause. Only the first view is polled, since the second shares
            // its result.
            ScreenTexts.until(50, Duration.ZERO, () -> first.getDrawable() instanceof BitmapDrawable);
            Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
            assertEquals(4, shown.getWidth());
            // Same object, not just equal pixels, so the second view got the already decoded
            // Bitmap.
            assertSame(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());
            // One request for two loads of the same url.
            assertEquals(1, hits.get());
            assertTrue(new File(ImageCache.getFilePath(url)).isFile());

            // A view given another url since drops the older result.
            ImageView third = new ImageView(app);
            // The second call follows at once, so by the time the download for the first url
            // finishes, the view already belongs to another url.
            ImageLoader.loadImage(url + "?other", third, 0);
            ImageLoader.loadImage("", third, 0);
            File other = new File(ImageCache.getFilePath(url + "?other"));
            // The cached file proves the ?other download finished. The sleep and the main-looper
            // idle then let any pending delivery to the view run before the null check.
            ScreenTexts.until(50, Duration.ZERO, () -> other.isFile());
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Two requests in all: the poster once and ?other once.
            assertEquals(2, hits.get());
            assertNull(third.getDrawable());
        } finally {
            server.stop(0);
        }
    }
}
