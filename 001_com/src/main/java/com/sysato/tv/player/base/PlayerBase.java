/*
 * Base for players: it takes the application context from OsApplication when constructed and holds
 * enabled, locked and state flags for subclasses.
 */
package com.sysato.tv.player.base;

import android.content.Context;

import com.sysato.tv.OsApplication;

public abstract class PlayerBase {
    
    protected Context context;
    protected boolean enabled;
    protected boolean locked;
    private int state;
    
    public PlayerBase() {
        // Needs OsApplication.appContext set before any player is built; otherwise context is
        // null.
        context = OsApplication.appContext;
    }

    /**
     * Set current state of player.
     */
    protected void setState(int state) {
        this.state = state;
    }

}
