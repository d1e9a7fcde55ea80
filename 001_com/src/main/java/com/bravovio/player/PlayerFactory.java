/*
 * Makes Player instances for one player type; PlayerFactory2 falls back to the system player when
 * it returns null.
 */
package com.bravovio.player;

/**
 * 播放器工厂，每种播放器类型一个
 */
public interface PlayerFactory {
    Player getPlayerInstance();
}
