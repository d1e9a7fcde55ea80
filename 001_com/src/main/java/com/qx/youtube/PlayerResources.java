/*
 * Holds a single integer resource id constant, players, inside a nested Ids class.
 */
package com.qx.youtube;

public final class PlayerResources {
    public static final class Ids {
        public static final int players = 2131492864;
    }
}
