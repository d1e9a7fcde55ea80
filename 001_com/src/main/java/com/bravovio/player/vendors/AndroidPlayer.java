/*
 * Factory that hands out a new SystemMediaPlayer on each call; its static initializer registers
 * one instance with PlayerFactory2 under key 0 when the class is initialized.
 */
package com.bravovio.player.vendors;

import com.bravovio.player.SystemMediaPlayer;
import com.bravovio.player.Player;
import com.bravovio.player.PlayerFactory;
import com.bravovio.player.PlayerFactory2;

/**
 * Android原生播放器工厂，创建系统MediaPlayer实现。
 *
 */
public class AndroidPlayer implements PlayerFactory {

    static {
        PlayerFactory2.registerFactory(
                0,
                new AndroidPlayer());
    }

    @Override
    public Player getPlayerInstance() {
        // Nothing is cached, so each call yields a separate player.
        return new SystemMediaPlayer();
    }
}
