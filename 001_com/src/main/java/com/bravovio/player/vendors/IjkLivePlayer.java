/*
 * Builds an IjkMediaPlayer configured from user preferences, and falls back to SystemMediaPlayer
 * when the native library cannot be loaded. One instance registers itself with PlayerFactory2
 * under key 2 when the class is initialized. Each getPlayerInstance call reads PlayerPreferences
 * afresh and maps the decoder, pixel format, frame-drop, loop-filter and OpenSL ES settings onto
 * ijkplayer options. It then adds fixed network and protocol options and returns the new player,
 * with native logging set to verbose.
 */
package com.bravovio.player.vendors;

import com.bravovio.player.SystemMediaPlayer;
import com.bravovio.player.Player;
import com.bravovio.player.PlayerFactory;
import com.bravovio.player.PlayerFactory2;
import com.bravovio.player.PlayerPreferences;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkLivePlayer implements PlayerFactory {

    // avdiscard参数值，默认值0
    private static final int IJK_AVDISCARD_DEFAULT = 0;
    // avdiscard参数值，丢弃非参考帧
    private static final int IJK_AVDISCARD_NONREF = 8;
    // avdiscard参数值，丢弃B帧（双向预测帧）
    private static final int IJK_AVDISCARD_BIDIR = 16;
    // avdiscard参数值，丢弃非关键帧
    private static final int IJK_AVDISCARD_NONKEY = 32;
    // avdiscard参数值，丢弃所有帧
    private static final int IJK_AVDISCARD_ALL = 48;
    // avdiscard参数值，什么都不丢，所有帧都显示
    private static final int IJK_AVDISCARD_NONE = -16;

    // openglEs2渲染支持
    private static final String PLAYER_PIXEL_FORMAT_OPENGL_ES2 = "fcc-_es2";
    // RGB888像素格式
    private static final String PLAYER_PIXEL_FORMAT_RGB888 = "fcc-rv24";

    /**
     * Set in the constructor, which runs from the static initializer, so
     * PlayerPreferences.getInstance must already work when this class is loaded.
     */
    private PlayerPreferences mPlayerPref;

    static {
        // This block runs only when the class is initialized, so the factory is registered only
        // after something loads this class.
        PlayerFactory2.registerFactory(2,
                new IjkLivePlayer());
    }

    public IjkLivePlayer() {
        mPlayerPref = PlayerPreferences.getInstance();
    }

    @Override
    public Player getPlayerInstance() {
        IjkMediaPlayer player;
        try {
            // If the native libraries are missing, the UnsatisfiedLinkError is caught and the
            // caller gets a SystemMediaPlayer, so none of the options below are applied.
            player = new IjkMediaPlayer();
        } catch (UnsatisfiedLinkError e) {
            // 如果IjkPlayer的so库没找到则切换为Android播放器实现
            return new SystemMediaPlayer();
        }
        // Reached only after native loading succeeded; the level is set through a static call, not
        // on this instance.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_VERBOSE);

        // Preferences are read on every call, so a changed setting affects the next player
        // created, not ones already returned.
        int mediaCodec = mPlayerPref.getVideoDecoder();
        int skipLoopFilter = mPlayerPref.getSkipLoopFilter();
        int pixelFormat = mPlayerPref.getPixelFormat();
        boolean showFrame = mPlayerPref.isFrameDropEnabled();
        boolean openSLES = mPlayerPref.isOpenSLESEnabled();

        // 开启mediacodec硬解码支持
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-all-videos",
                mediaCodec == 2 ? 1 : 0);

        // Values 0 and 2 both give RV32; a value outside 0 to 5 sets no overlay-format, which
        // leaves the library default.
        switch (pixelFormat) {
            case 0:
            case 2:
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format",
                        IjkMediaPlayer.SDL_FCC_RV32);
                break;
            case 1:
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"overlay-format",
                        IjkMediaPlayer.SDL_FCC_RV16);
                break;
            case 3:
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"overlay-format",
                        IjkMediaPlayer.SDL_FCC_YV12);
                break;
            case 4:
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "overlay-format", PLAYER_PIXEL_FORMAT_RGB888);
                break;
            case 5:
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                        "overlay-format", PLAYER_PIXEL_FORMAT_OPENGL_ES2);
                break;
        }

        // showFrame holds isFrameDropEnabled, so this branch is the path with frame drop disabled,
        // and only here does the loop-filter preference apply.
        if (!showFrame) {
            // 要显示每一帧
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0);
            // 按设置跳过环路滤波
            switch (skipLoopFilter) {
                // Preference values map to discard levels out of numeric order: 1 gives NONE (-16)
                // and 0 gives DEFAULT; unknown values set no skip_loop_filter.
                case 0:
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter",
                            IJK_AVDISCARD_DEFAULT);
                    break;
                case 2:
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter",
                            IJK_AVDISCARD_NONREF);
                    break;
                case 3:
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter",
                            IJK_AVDISCARD_BIDIR);
                    break;
                case 4:
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter",
                            IJK_AVDISCARD_NONKEY);
                    break;
                case 5:
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter",
                            IJK_AVDISCARD_ALL);
                    break;
                case 1:
                    player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter",
                            IJK_AVDISCARD_NONE);
                    break;
            }
        } else {
            // 允许跳过一些帧
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            // 跳过所有环路滤波，并丢弃非参考帧
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", IJK_AVDISCARD_ALL);
            // With frame drop on, the loop-filter preference is ignored and the strongest discard
            // is always used.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", IJK_AVDISCARD_NONREF);
        }

        // Written as 1 or 0 on both frame-drop paths.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles",
                openSLES ? 1 : 0);

        // With start-on-prepared off, playback does not begin by itself after preparation, so the
        // owner of the player has to start it.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);

        // 设置link断开时，自动重连
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        // 关闭安全路径检查，允许concat协议打开file协议
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "safe", 0);

        // 允许使用的协议列表
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist",
                "rtmp,concat,ffconcat,file,subfile,http,https,tls,rtp,tcp,udp,pipe,data,crypto,");

        // Returned with options applied but no data source set.
        return player;
    }
}
