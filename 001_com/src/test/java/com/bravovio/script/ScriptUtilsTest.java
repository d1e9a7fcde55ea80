/*
 * Covers ScriptUtils scripts made only of url lines. resolve trims each line, skips blank lines
 * and CRLF endings, and returns the urls with zero durations, a suffix and a nonzero handle.
 * getSegmentUrl answers only while that handle lives, and release sets it back to 0. resolveAsync
 * hands the same kind of result, together with the caller's Bundle, to the callback. A script
 * holding any other line, or an empty one, resolves to null.
 */
package com.bravovio.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.sysato.tv.ScreenTexts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScriptUtilsTest {

    @Test
    public void aScriptListingUrlsResolvesToThoseUrls() {
        ScriptResult result = ScriptUtils.resolve(
                "http://127.0.0.1:8000/v/1.m3u8?k=1\r\n\n  https://127.0.0.1:8000/v/2.ts  \n", false);
        assertArrayEquals(new String[] {"http://127.0.0.1:8000/v/1.m3u8?k=1", "https://127.0.0.1:8000/v/2.ts"},
                result.urls);
        assertArrayEquals(new int[] {0, 0}, result.durations);
        assertEquals("m3u8", result.suffix);
        assertTrue(result.handle != 0);
        assertEquals("https://127.0.0.1:8000/v/2.ts", ScriptUtils.getSegmentUrl(result, 1));
        // Index 2 is past the two urls, so the answer is null.
        assertNull(ScriptUtils.getSegmentUrl(result, 2));
        ScriptUtils.release(result);
        // After release the handle is 0 and lookups return null, so release must come after the
        // last getSegmentUrl.
        assertEquals(0, result.handle);
        assertNull(ScriptUtils.getSegmentUrl(result, 0));
    }

    @Test
    public void anAsyncResolveHandsTheUrlsAndExtrasToTheCallback() throws Exception {
        final BlockingQueue<Object[]> got = new ArrayBlockingQueue<Object[]>(1);
        Bundle extras = new Bundle();
        extras.putInt("site_index", 2);
        ScriptUtils.resolveAsync("http://127.0.0.1/a.mp4", false, new ResultCallback() {
            @Override
            public boolean onResult(ScriptResult result, Bundle extras) {
                got.add(new Object[] {result, extras});
                return true;
            }
        }, extras);
        // Waits up to the shared patience for the callback to fire.
        Object[] answer = got.poll(ScreenTexts.PATIENCE.getSeconds(), TimeUnit.SECONDS);
        ScriptResult result = (ScriptResult) answer[0];
        assertArrayEquals(new String[] {"http://127.0.0.1/a.mp4"}, result.urls);
        assertEquals("mp4", result.suffix);
        // The caller's extras come back with the result.
        assertEquals(2, ((Bundle) answer[1]).getInt("site_index"));
        assertEquals("http://127.0.0.1/a.mp4", ScriptUtils.getSegmentUrl(result, 0));
        ScriptUtils.release(result);
    }

    @Test
    public void anyOtherScriptFailsWithAMessage() {
        // One non-url line fails the whole script, even though its first line is a url, and leaves
        // an error message behind.
        assertNull(ScriptUtils.resolve("http://127.0.0.1/a.mp4\nplay(url)", false));
        assertTrue(ScriptUtils.getErrorMessage().length() > 0);
        assertNull(ScriptUtils.resolve("", false));
    }
}
