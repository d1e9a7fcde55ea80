/*
 * Maps player type numbers to factories. The static block loads each vendor class by name so that
 * its static initialization runs. create looks the type up and falls back to SystemMediaPlayer.
 */
package com.bravovio.player;

import android.util.SparseArray;

/**
 * 播放器工厂注册表。各厂商类在静态块中注册自己，按类名加载。
 * 0 系统播放器（硬解），1 ijkplayer（软解），2 ijkplayer直播
 */
public class PlayerFactory2 {

    private static final SparseArray<PlayerFactory> factories = new SparseArray<>();

    private static final String[] VENDORS = {
            "com.bravovio.player.vendors.AndroidPlayer",
            "com.bravovio.player.vendors.IjkPlayer",
            "com.bravovio.player.vendors.IjkLivePlayer",
    };

    static {
        for (String name : VENDORS) {
            try {
                // Class.forName also initializes the class. A vendor that is missing or fails to
                // load is skipped, leaving its type unregistered.
                Class.forName(name);
            } catch (Throwable e) {
            }
        }
    }

    public static void registerFactory(int type, PlayerFactory factory) {
        // The lock keeps registration from vendor class loading apart from concurrent create
        // calls; a second factory for the same type replaces the first.
        synchronized (factories) {
            factories.put(type, factory);
        }
    }

    /**
     * 未注册的类型或工厂返回空时使用系统播放器
     */
    public static Player create(int type) {
        PlayerFactory factory;
        synchronized (factories) {
            factory = factories.get(type);
        }
        Player player = factory == null ? null : factory.getPlayerInstance();
        return player == null ? new SystemMediaPlayer() : player;
    }
}
