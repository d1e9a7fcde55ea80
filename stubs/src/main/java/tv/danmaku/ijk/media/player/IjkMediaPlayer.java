/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), whose native libraries
 * are not available here. The constructor fails the way a missing native library does, so callers
 * take their own fallback to the system player. Only the members the app calls are present.
 */
package tv.danmaku.ijk.media.player;

import android.view.SurfaceHolder;

import com.bravovio.player.Player;

import java.util.Map;

public class IjkMediaPlayer implements Player {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public static final int SDL_FCC_YV12 = 0x32315659;
    public static final int SDL_FCC_RV16 = 0x36315652;
    public static final int SDL_FCC_RV32 = 0x32335652;

    public static final int IJK_LOG_VERBOSE = 2;
    public static final int IJK_LOG_SILENT = 8;

    public IjkMediaPlayer() {
        // Throws on every call, unlike ijkplayer, whose constructor loads its native libraries and
        // sets up a native player; so no instance exists and the empty bodies below never run.
        throw new UnsatisfiedLinkError("dlopen failed: library \"libijkffmpeg.so\" not found");
    }

    /**
     * Empty here; in ijkplayer this native method sets the native log level.
     */
    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    @Override public void setDisplay(SurfaceHolder holder) { }
    @Override public void setDataSource(String url, Map<String, String> headers, int startOffset) { }
    @Override public void prepareAsync() { }
    @Override public void start() { }
    @Override public void pause() { }
    @Override public void stop() { }
    @Override public void reset() { }
    @Override public void release() { }
    @Override public void seekTo(int msec) { }
    @Override public boolean isPlaying() { return false; }
    @Override public long getDuration() { return 0; }
    @Override public long getCurrentPosition() { return 0; }
    @Override public int getVideoWidth() { return 0; }
    @Override public int getVideoHeight() { return 0; }
    @Override public int getVideoSarNum() { return 1; }
    @Override public int getVideoSarDen() { return 1; }
    @Override public void setAudioStreamType(int streamType) { }
    @Override public void setScreenOnWhilePlaying(boolean screenOn) { }
    @Override public void setOnPreparedListener(PreparedListener listener) { }
    @Override public void setOnVideoSizeChangedListener(VideoSizeListener listener) { }
    @Override public void setOnCompletionListener(CompletionListener listener) { }
    @Override public void setOnSeekCompleteListener(SeekListener listener) { }
    @Override public void setOnErrorListener(ErrorListener listener) { }
    @Override public void setOnInfoListener(InfoListener listener) { }
    @Override public void setOnControlMessageListener(ControlListener listener) { }
    @Override public void setOnBufferingUpdateListener(BufferingListener listener) { }
}
