/*
 * Lazily created singleton over the private "player_preferences" store. Each getter reads one key
 * with a fixed default when nothing is saved, and each setter writes its key with apply. Only
 * definition, player mode and debug mode have setters in this class. The remaining values read as
 * 0 or false until something else writes those keys.
 */
package com.bravovio.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravovio.SdkApplication;

/**
 * 播放器设置：清晰度、播放器模式与ijkplayer选项
 */
public class PlayerPreferences {

    private static final String PREFS_NAME = "player_preferences";

    private static final String KEY_DEFINITION = "definition";
    private static final String KEY_PLAYER_MODE = "player_mode";
    private static final String KEY_CONCAT = "concat_enabled";
    private static final String KEY_DEBUG = "debug_mode";
    private static final String KEY_VIDEO_DECODER = "video_decoder";
    private static final String KEY_SKIP_LOOP_FILTER = "skip_loop_filter";
    private static final String KEY_PIXEL_FORMAT = "pixel_format";
    private static final String KEY_FRAME_DROP = "frame_drop";
    private static final String KEY_OPENSLES = "opensles";

    private static PlayerPreferences instance;

    private final SharedPreferences prefs;

    private PlayerPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that racing first calls still create only one instance.
     */
    public static synchronized PlayerPreferences getInstance() {
        if (instance == null) {
            instance = new PlayerPreferences(SdkApplication.getInstance());
        }
        return instance;
    }

    /**
     * @return 0 标清，1 高清
     */
    public int getDefinition() {
        return prefs.getInt(KEY_DEFINITION, 0);
    }

    public void setDefinition(int definition) {
        // apply() saves in the background, but getDefinition sees the new value at once because it
        // reads the same in-memory preferences.
        prefs.edit().putInt(KEY_DEFINITION, definition).apply();
    }

    /**
     * @return 1 强制硬解，2/3 自动（SDK 18以上/以下）
     */
    public int getPlayerMode() {
        // Defaults to 2 when no mode has been saved.
        return prefs.getInt(KEY_PLAYER_MODE, 2);
    }

    public void setPlayerMode(int mode) {
        prefs.edit().putInt(KEY_PLAYER_MODE, mode).apply();
    }

    /**
     * Off unless the key has been stored as true.
     */
    public boolean isConcatEnabled() {
        return prefs.getBoolean(KEY_CONCAT, false);
    }


    public void setDebugMode(boolean debug) {
        prefs.edit().putBoolean(KEY_DEBUG, debug).apply();
    }

    /**
     * @return 2 使用mediacodec
     */
    public int getVideoDecoder() {
        // Defaults to 0, so mediacodec stays off until 2 is saved.
        return prefs.getInt(KEY_VIDEO_DECODER, 0);
    }

    /**
     * The value is returned as stored, with 0 when nothing is saved; this class gives it no
     * meaning.
     */
    public int getSkipLoopFilter() {
        return prefs.getInt(KEY_SKIP_LOOP_FILTER, 0);
    }

    public int getPixelFormat() {
        return prefs.getInt(KEY_PIXEL_FORMAT, 0);
    }

    public boolean isFrameDropEnabled() {
        // Off unless the key has been stored as true, as is OpenSL ES below.
        return prefs.getBoolean(KEY_FRAME_DROP, false);
    }

    public boolean isOpenSLESEnabled() {
        return prefs.getBoolean(KEY_OPENSLES, false);
    }
}
