package com.bravovio.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by url: from memory, then from the disk cache (ImageCache), else downloaded into
 * the disk cache. Results are delivered on the main thread. Calls are made on the main thread.
 */
public class ImageLoader {

    public interface BitmapCallback {
        void onBitmapLoaded(String url, Bitmap bitmap);
    }

    public interface Loader {
        Bitmap loadBitmap(String url);
    }

    private static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The url each view waits for; a view given another url since drops the older result. */
    private static final Map<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();
    /** Callbacks waiting for a url being loaded, so each url is fetched once at a time. */
    private static final Map<String, ArrayList<BitmapCallback>> pending = new HashMap<String, ArrayList<BitmapCallback>>();

    /**
     * A placeholder of 0 or less leaves the view as it is until the image comes.
     */
    public static void loadImage(String url, final ImageView view, int placeholderRes) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            viewUrls.remove(view);
            if (placeholderRes > 0) {
                view.setImageResource(placeholderRes);
            }
            return;
        }
        Bitmap bitmap = memory.get(url);
        if (bitmap != null) {
            viewUrls.remove(view);
            view.setImageBitmap(bitmap);
            return;
        }
        if (placeholderRes > 0) {
            view.setImageResource(placeholderRes);
        }
        viewUrls.put(view, url);
        load(url, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(String url, Bitmap bitmap) {
                if (url.equals(viewUrls.get(view))) {
                    viewUrls.remove(view);
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                    }
                }
            }
        });
    }

    public static void load(String url, ImageView view, int placeholderRes) {
        loadImage(url, view, placeholderRes);
    }

    public static void loadBitmap(String url, BitmapCallback callback) {
        load(url, callback);
    }

    /**
     * Fetches the image into the caches without showing it.
     */
    public static void preload(String url) {
        load(url, null);
    }

    /**
     * The callback gets null when the image cannot be had.
     */
    public static void load(final String url, BitmapCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onBitmapLoaded(url, null);
            }
            return;
        }
        Bitmap bitmap = memory.get(url);
        if (bitmap != null) {
            if (callback != null) {
                callback.onBitmapLoaded(url, bitmap);
            }
            return;
        }
        ArrayList<BitmapCallback> callbacks = pending.get(url);
        if (callbacks != null) {
            if (callback != null) {
                callbacks.add(callback);
            }
            return;
        }
        callbacks = new ArrayList<BitmapCallback>();
        if (callback != null) {
            callbacks.add(callback);
        }
        pending.put(url, callbacks);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            memory.put(url, bitmap);
                        }
                        ArrayList<BitmapCallback> list = pending.remove(url);
                        if (list != null) {
                            for (BitmapCallback cb : list) {
                                cb.onBitmapLoaded(url, bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Disk cache first, else a download (resumed from a partial file) that is then decoded. Runs
     * on a worker thread.
     */
    private static Bitmap fetch(String url) {
        ImageCache cache = ImageCache.getInstance();
        Bitmap bitmap = cache.loadBitmap(url);
        if (bitmap != null || !cache.ensureCacheDir()) {
            return bitmap;
        }
        String path = ImageCache.getFilePath(url);
        if (HttpConnectUtils.download(new HttpRequest(url), new File(path), new File(ImageCache.getTempPath(url)))) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                new File(path).delete();
            }
        }
        return bitmap;
    }
}
