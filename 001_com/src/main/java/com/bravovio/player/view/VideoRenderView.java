/*
 * Contract for a video-rendering view: it accepts video size and rotation, reports readiness, and
 * exposes its Android View. It signals surface creation, change and destruction through Callback,
 * each passing a ViewFactory, which creates render views and binds a Player.
 */
package com.bravovio.player.view;

import android.view.View;

import com.bravovio.player.Player;

/**
 * 视频渲染视图
 *
 */
public interface VideoRenderView {

    void setVideoSize(int width, int height);
    void setCallback(Callback callback);
    boolean isReady();
    View getView();
    void setVideoRotation(int rotation);

    /**
     * 视频渲染视图回调接口
     */
    interface Callback {
        void onSurfaceDestroyed(ViewFactory viewFactory);
        void onSurfaceCreated(ViewFactory viewFactory, int width, int height);
        void onSurfaceChanged(ViewFactory viewFactory, int format, int width, int height);
    }

    /**
     * 视频渲染视图创建工厂
     */
    interface ViewFactory {
        VideoRenderView createView();
        void bindPlayer(Player player);
    }
}
