/*
 * Loads images, GIF streams and strings bundled as app assets under a "tc_" prefix, and builds
 * state-dependent drawables from them. It also reads the manifest meta-data keys that AppInfo
 * caches and generates view IDs. A missing asset yields null for images and streams, or "" for
 * strings, so callers must check the result. The selector builders combine loadBitmapDefault or
 * loadNinePatch results into a StateListDrawable, adding the specific state first and the empty
 * catch-all state last.
 */
package com.sysato.tv.tvsdk.truecolor.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.sysato.tv.tvsdk.util.NinePatchUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class TcResources {

    /**
     * Shared across threads, which is why updates go through compareAndSet; it starts at 1 so that
     * 0 is never handed out.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(0x01);

    /**
     * On API 17 and later this delegates to View.generateViewId; below that, it uses the local
     * counter.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < 17) {
            for (; ; ) {
                final int result = viewIdCounter.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 0x01; // Roll over to 1, not 0.
                // If another thread moved the counter since the read, the swap fails and the loop
                // retries. On success the old value is returned: with the counter at 5, this
                // returns 5 and leaves 6. With the counter at 0x00FFFFFF, it returns that value
                // and resets the counter to 1.
                if (viewIdCounter.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    /**
     * Opens the asset "tc_<name>.png", e.g. name "close" gives "tc_close.png". The image is
     * treated as authored at density and scaled to the screen density, so a 100-pixel-wide image
     * at density 320 decodes 150 pixels wide on a 480-dpi screen. Returns null when the asset
     * cannot be opened, and may also return null if decoding fails.
     */
    public static Bitmap loadBitmap(Context context, String name, int density) {
        String assetName = "tc_" + name + ".png";
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(assetName);
        } catch (IOException e) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = density;
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
            return bmp;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Clamps alpha to 0..255, e.g. 300 becomes 255 and -5 becomes 0. It then redraws the bitmap
     * through an alpha Paint onto a new ARGB_8888 bitmap of the same size, leaving the source
     * bitmap unchanged. Any drawable that is not a BitmapDrawable gives null.
     */
    private static Drawable withAlpha(Resources res, Drawable drawable, int alpha) {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            if (alpha < 0) {
                alpha = 0;
            }
            if (alpha > 255) {
                alpha = 255;
            }
            Paint alpha_paint = new Paint();
            alpha_paint.setAlpha(alpha);
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            Bitmap new_bmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas tc = new Canvas(new_bmp);
            tc.drawBitmap(bmp, 0, 0, alpha_paint);
            BitmapDrawable bd = new BitmapDrawable(res, new_bmp);
            return bd;
        } else {
            return null;
        }
    }

    /**
     * The pressed state shows the same image drawn at otherAlpha, so 128 gives roughly half
     * opacity. Returns null if the asset cannot be loaded.
     */
    public static StateListDrawable createAlphaSelector(Context context, String resName, int otherAlpha) {
        Bitmap bmp = loadBitmapDefault(context, resName);
        if (bmp == null) {
            return null;
        }
        Resources res = context.getResources();
        StateListDrawable sld = new StateListDrawable();
        BitmapDrawable regular_state = new BitmapDrawable(res, bmp);
        Drawable other_state = withAlpha(res, regular_state, otherAlpha);
        // StateListDrawable uses the first state set that matches. The empty set matches
        // everything, so it must be added last or the pressed image would never show.
        sld.addState(new int[]{android.R.attr.state_pressed}, other_state);
        sld.addState(new int[]{}, regular_state);
        return sld;
    }

    /**
     * 创建一个StateListDrawable，当处于普通/点击状态时使用。
     * <p/>
     * 当无点中的时候，使用regularResId指示的图片；当被点中的时候，使用pressedResId指示的图片；
     *
     * @param context
     * @param regularResId 普通状态使用的图片名称
     * @param pressedResId 用户点按时使用的图片
     * @return 两张图片都加载成功时返回StateListDrawable，否则返回null
     */
    public static StateListDrawable createPressedSelector(Context context, String regularResId, String pressedResId) {
        Bitmap regularBmp = loadBitmapDefault(context, regularResId);
        Bitmap pressedBmp = loadBitmapDefault(context, pressedResId);
        if (regularBmp == null || pressedBmp == null) {
            return null;
        }
        Resources res = context.getResources();
        StateListDrawable sld = new StateListDrawable();
        BitmapDrawable regular_state = new BitmapDrawable(res, regularBmp);
        BitmapDrawable pressed_state = new BitmapDrawable(res, pressedBmp);
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed_state);
        sld.addState(new int[]{}, regular_state);
        return sld;
    }

    /**
     * 创建一个StateListDrawable，当处于普通/焦点/选中状态时使用。
     * <p/>
     * 普通状态使用regularResId指示的图片；获得焦点时使用focusedResId指示的图片；处于选中状态时使用selectedResId指示的图片；
     *
     * @param context
     * @param regularResId  普通状态使用的图片名称
     * @param focusedResId  获得焦点时使用的图片名称
     * @param selectedResId 选中该项使用的图片名称
     * @return 普通和选中图片都加载成功时返回StateListDrawable，否则返回null
     */
    public static StateListDrawable createTriStateSelector(Context context, String regularResId, String focusedResId, String selectedResId) {
        context.getResources().getConfiguration().locale.getCountry();
        Bitmap regularBmp = loadBitmapDefault(context, "" + regularResId);
        Bitmap selectedBmp = loadBitmapDefault(context, "" + selectedResId);
        Bitmap focusedBmp = loadBitmapDefault(context, "" + focusedResId);
        if (regularBmp == null || selectedBmp == null) {
            return null;
        }
        Resources res = context.getResources();
        StateListDrawable sld = new StateListDrawable();
        BitmapDrawable regular_state = new BitmapDrawable(res, regularBmp);
        BitmapDrawable selected_state = new BitmapDrawable(res, selectedBmp);
        BitmapDrawable focused_state = new BitmapDrawable(res, focusedBmp);
        // Selected is added before focused, so an item that is both selected and focused shows the
        // selected image.
        sld.addState(new int[]{android.R.attr.state_selected}, selected_state);
        sld.addState(new int[]{android.R.attr.state_focused}, focused_state);
        sld.addState(new int[]{}, regular_state);
        return sld;
    }

    /**
     * Assets are treated as authored at 320 dpi and scaled to the current screen density.
     */
    public static Bitmap loadBitmapDefault(Context context, String resName) {
        return loadBitmap(context, resName, 320);
    }

    /**
     * 加载平铺的9.png
     */
    public static NinePatchDrawable loadNinePatch(Context context, String resName) {
        InputStream is = null;
        // Resource name "btn" maps to the asset "tc_btn.9.png".
        String assetName = "tc_" + resName + ".9.png";
        AssetManager am = context.getAssets();
        try {
            is = am.open(assetName);
            final Bitmap bitmap = NinePatchUtil.decodeNinePatch(is);
            if (bitmap == null) return null;
            byte[] chunk = bitmap.getNinePatchChunk();
            // Returns null unless the decoded bitmap carries a valid nine-patch chunk, so a plain
            // PNG saved under this name is rejected.
            if (!NinePatch.isNinePatchChunk(chunk)) return null;
            Rect padding = new Rect();
            // Padding is read from the chunk so that the drawable reports the content insets
            // encoded in the image.
            NinePatchUtil.readPadding(chunk, padding);
            return new NinePatchDrawable(bitmap, chunk, padding, null);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 创建一个平铺两态StateListDrawable，当处于普通/焦点状态时使用。
     * <p/>
     * 普通状态使用默认图片；获取焦点的时候，使用焦点图片；
     *
     * @param context
     * @param regularResId 普通状态使用的图片名称，需要为9.png
     * @param focusResId   焦点状态使用图片名称，需要为9.png
     * @return 两张图片都加载成功时返回StateListDrawable，否则返回null
     */
    public static StateListDrawable createNinePatchFocusedSelector(Context context, String regularResId, String focusResId) {
        NinePatchDrawable ndRegular = loadNinePatch(context, regularResId);
        NinePatchDrawable ndFocus = loadNinePatch(context, focusResId);
        if (ndRegular == null || ndFocus == null) {
            return null;
        }
        StateListDrawable sls = new StateListDrawable();
        // Focused comes before the catch-all empty state so that it can match at all.
        sls.addState(new int[]{android.R.attr.state_focused}, ndFocus);
        sls.addState(new int[]{}, ndRegular);
        return sls;
    }

    /**
     * 创建一个平铺两态StateListDrawable，当处于普通/点击状态时使用。
     * <p/>
     * 当无点中的时候，使用默认图片；当被点中的时候，使用点击图片；
     *
     * @param context
     * @param regularResId 普通状态使用的图片名称
     * @param pressedResId 用户点按时使用的图片名称
     * @return 两张图片都加载成功时返回StateListDrawable，否则返回null
     */
    public static StateListDrawable createNinePatchPressedSelector(Context context, String regularResId, String pressedResId) {
        NinePatchDrawable ndRegular = loadNinePatch(context, regularResId);
        NinePatchDrawable ndPressed = loadNinePatch(context, pressedResId);
        if (ndRegular == null || ndPressed == null) {
            return null;
        }
        StateListDrawable sls = new StateListDrawable();
        sls.addState(new int[]{android.R.attr.state_pressed}, ndPressed);
        sls.addState(new int[]{}, ndRegular);
        return sls;
    }

    /**
     * Opens "tc_<name>_gif.gif" and returns the open stream, which the caller must close. A
     * missing asset gives null.
     */
    public static InputStream openGifStream(Context context, String resName) {
        String assetName = "tc_" + resName + "_gif.gif";
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open(assetName);
            return is;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags; any exception is swallowed and
     * reported as false.
     */
    public static boolean isDebuggable(Context context) {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Static and shared between calls; getLocalizedString resets it on every call before choosing
     * the suffix.
     */
    private static String localeSuffix = "";

    /**
     * Looks up strName plus a suffix in the UTF-8 properties asset "tc_strings". For country codes
     * US, AU, IN, GB and XA the suffix is "_us", so "title" on a GB device reads "title_us"; other
     * countries read "title" unchanged. There is no fallback to the unsuffixed key, and a missing
     * key or asset gives "".
     */
    public static String getLocalizedString(Context context, String strName) {
        String curCountry = context.getResources().getConfiguration().locale.getCountry();
        localeSuffix = "";

        if (curCountry.equals("US") || curCountry.equals("AU") || curCountry.equals("IN") || curCountry.equals("GB") || curCountry.equals("XA")) {
            localeSuffix = "_us";
        }

        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open("tc_strings");
            Properties properties = new Properties();
            properties.load(new InputStreamReader(is, "UTF-8"));
            String ret = properties.getProperty(strName + localeSuffix);
            if (ret == null) {
                ret = "";
            }
            is.close();
            return ret;
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "";
        }

    }

    /**
     * These accessors each read one meta-data key from the manifest through readMetaData; AppInfo
     * caches their non-empty results in preferences.
     */
    public static String getQueryAppKey(Context context) {
        return readMetaData(context, "sysato.support.query.appkey");
    }

    public static String getPayAppKey(Context context) {
        return readMetaData(context, "sysato.support.pay.appkey");
    }

    public static String getSecretKeyMeta(Context context) {
        return readMetaData(context, "sysato.support.secretkey");
    }


    public static String getGameAppKey(Context context) {
        return readMetaData(context, "sysato.support.game.appkey");
    }

    public static String getAppNameMeta(Context context) {
        return readMetaData(context, "sysato.support.app.name");
    }


    /**
     * Gives null when the package has no meta-data bundle, when the key is absent, or when the
     * package cannot be found. Bundle.getString also gives null when the entry is not a string,
     * such as a numeric meta-data value.
     */
    private static String readMetaData(Context context, String strKey) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                return bundle.getString(strKey);
            }
        } catch (PackageManager.NameNotFoundException nnfe) {

        }
        return null;
    }
}
