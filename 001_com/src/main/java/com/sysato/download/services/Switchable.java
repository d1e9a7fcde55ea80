/*
 * Declares paused and cancelled flags a task exposes for reading and setting.
 */
package com.sysato.download.services;

public interface Switchable {
    boolean isCancelled();

    boolean isPaused();

    void setCancelled(boolean cancelled);

    void setPaused(boolean paused);
}
