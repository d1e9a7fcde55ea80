/*
 * Wraps a native library that turns a url into a ScriptResult of segment urls and metadata, keyed
 * by an integer native handle. Resolution runs synchronously through resolve or on the "script"
 * task queue through resolveAsync, trying a normal pass and then a backup pass. The caller owns
 * the handle until release. Release and fetchSegmentUrl coordinate through the result's busy flag,
 * so the handle is closed either by a queued CloseStateTask or by the segment fetch that was
 * running when release came.
 */
package com.bravovio.script;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;

public class ScriptUtils {
    /**
     * Becomes true only after System.loadLibrary succeeds; while false, resolving and segment
     * fetches return null.
     */
    private static boolean loaded;
    /**
     * These two flags are forwarded to every nativeGetUrls call and change only through
     * setOptions.
     */
    private static boolean preferBackup;
    private static boolean allowFallback;

    /**
     * Null or unparsable text yields 0, so a bad duration becomes 0 ms instead of failing the
     * whole resolve.
     */
    private static double parseSeconds(String value) {
        if (value == null) {
            return 0.0d;
        }

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0d;
        }
    }

    /**
     * Returns null for an empty url, a zero handle, an empty url array or any thrown Exception or
     * Error; once a handle exists, each failure path closes it first.
     */
    private static ScriptResult resolveOnce(String url, boolean useDownload, boolean useBackup) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        int handle = 0;
        try {
            handle = nativeDoString(url, useBackup);
            if (handle == 0) {
                return null;
            }

            // first half holds the segment urls, second half their durations in seconds
            String[] urls = nativeGetUrls(handle, useDownload, allowFallback, preferBackup);
            if (urls == null || urls.length <= 0) {
                closeQuietly(handle);
                return null;
            }

            // Example: an array of 6 gives count 3, with urls at 0..2 and durations at 3..5. A
            // length of 5 gives count 2 and the last element is ignored, while a length of 1 gives
            // count 0 and leaves result.urls null.
            int count = urls.length / 2;
            ScriptResult result = new ScriptResult(count);
            result.handle = handle;
            for (int i = 0; i < count; i++) {
                result.urls[i] = urls[i];
                // Seconds become truncated milliseconds, so "2.5" gives 2500 and "0.0009" gives 0.
                result.durations[i] = (int) (parseSeconds(urls[i + count]) * 1000.0d);
            }

            // If any of these native reads throws, the catch closes the handle and the whole
            // result is dropped.
            result.backupUrls = nativeGetBackupUrls(handle);
            result.suffix = nativeGetSuffix(handle);
            result.headers = nativeGetHeaders(handle);
            result.bytes = nativeGetBytes(handle);
            return result;
        } catch (Exception e) {
            closeQuietly(handle);
            return null;
        } catch (Error e) {
            closeQuietly(handle);
            return null;
        }
    }

    /**
     * Swallows every Throwable so cleanup cannot replace the failure already being handled.
     */
    private static void closeQuietly(int handle) {
        if (handle == 0) {
            return;
        }
        try {
            nativeCloseState(handle);
        } catch (Throwable t) {
            // ignore
        }
    }

    public static String getErrorMessage() {
        return ScriptUtils.nativeGetErrorMessage();
    }

    /**
     * Blocks the caller; it loads the library on first use and falls back to the backup pass when
     * the first pass yields null.
     */
    public static ScriptResult resolve(String url, boolean useDownload) {
        return resolveWithFallback(url, useDownload);
    }

    /**
     * Shares the "script" queue with CloseStateTask; the callback fires on that task, not on the
     * caller's thread.
     */
    public static void resolveAsync(String url, boolean useDownload, ResultCallback callback, Bundle extras) {
        TaskExecutor.executeOnQueue("script", new ResolveTask(url, useDownload, callback, extras));
    }

    public static String getSegmentUrl(ScriptResult result, int segment) {
        return fetchSegmentUrl(result, segment);
    }

    /**
     * Static synchronized, so only one segment fetch runs at a time across all results. The native
     * call runs outside the result's lock so release is not blocked. If release runs meanwhile, it
     * zeroes the handle without queuing a close, and this method closes the saved handle itself. A
     * non-null url overwrites urls[segment].
     */
    private static synchronized String fetchSegmentUrl(ScriptResult result, int segment) {
        if (!loaded) {
            return null;
        }
        if (result == null || result.handle == 0 || result.urls == null || segment < 0 || segment >= result.urls.length) {
            return null;
        }

        int handle;
        synchronized (result) {
            if (result.handle == 0) {
                return null;
            }
            result.busy = true;
            handle = result.handle;
        }
        String url = ScriptUtils.nativeGetSegmentUrl(handle, segment);
        if (url != null) {
            result.urls[segment] = url;
        }

        synchronized (result) {
            result.busy = false;
            // released while the segment was being fetched
            if (result.handle == 0) {
                ScriptUtils.nativeCloseState(handle);
            }
        }
        return url;
    }

    /**
     * While a fetch is busy, closing is left to fetchSegmentUrl; otherwise a close is queued. The
     * handle is zeroed in both cases, so a second release does nothing.
     */
    public static void release(ScriptResult result) {
        if (result == null) {
            return;
        }

        synchronized (result) {
            if (!result.busy && result.handle != 0) {
                TaskExecutor.executeOnQueue("script", new CloseStateTask(result.handle));
            }
            result.handle = 0;
        }
    }

    /**
     * A failed load is swallowed and leaves loaded false, so the next resolve tries loading again.
     */
    private static void ensureLoaded() {
        if (loaded) {
            return;
        }

        try {
            System.loadLibrary("site");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            // ignore
        }
    }

    /**
     * The first pass asks the native side without backup; only a null result triggers the second
     * pass with backup.
     */
    private static ScriptResult resolveWithFallback(String url, boolean useDownload) {
        ensureLoaded();
        if (!loaded) {
            return null;
        }

        ScriptResult result = resolveOnce(url, useDownload, false);
        if (result == null) {
            result = resolveOnce(url, useDownload, true);
        }
        return result;
    }

    public static void setOptions(boolean useBackup, boolean useFallback) {
        preferBackup = useBackup;
        allowFallback = useFallback;
    }

    private native static int nativeDoString(String script, boolean preferBackup);

    /**
     * Returns a flat array whose first half holds segment urls and whose second half holds their
     * durations as second strings.
     */
    private native static String[] nativeGetUrls(int handle, boolean isHls, boolean allowFallback, boolean preferBackup);

    private native static String[][] nativeGetBackupUrls(int handle);

    private native static String nativeGetSuffix(int handle);

    private native static String[] nativeGetHeaders(int handle);

    private native static int[] nativeGetBytes(int handle);

    private native static String nativeGetSegmentUrl(int handle, int segment);

    private native static void nativeCloseState(int handle);

    private native static String nativeGetErrorMessage();

    /**
     * Runs resolveWithFallback off the caller's thread. A result without urls, such as the count-0
     * case, is released and the callback receives null. A callback returning true keeps the result
     * and must release it later; a false return or a missing callback releases it here.
     */
    public static class ResolveTask extends BackgroundTask {
        private String url;
        private boolean useDownload;
        private ResultCallback callback;
        private Bundle extras;

        public ResolveTask(String url, boolean useDownload, ResultCallback callback, Bundle extras) {
            this.url = url;
            this.useDownload = useDownload;
            this.callback = callback;
            this.extras = extras;
        }

        @Override
        public void runTask() {
            ScriptResult result = ScriptUtils.resolveWithFallback(url, useDownload);
            if (result == null || result.urls == null || result.urls.length <= 0) {
                ScriptUtils.release(result);
                result = null;
            }

            synchronized (this) {
                if (callback == null || !callback.onResult(result, extras)) {
                    ScriptUtils.release(result);
                }
            }
        }
    }

    /**
     * Closes a handle that release already detached from its result.
     */
    public static class CloseStateTask extends BackgroundTask {
        private int stateHandle;

        public CloseStateTask(int handle) {
            stateHandle = handle;
        }

        @Override
        public void runTask() {
            ScriptUtils.nativeCloseState(stateHandle);
        }
    }
}
