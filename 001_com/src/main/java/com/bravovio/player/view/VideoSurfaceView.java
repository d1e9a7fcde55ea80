/*
 * Acts as both the render view and its own factory. createView and getView return this instance,
 * and bindPlayer gives the player this view's SurfaceHolder. The holder's create, change and
 * destroy callbacks are forwarded to the callback set through setCallback. The view's size comes
 * only from setSize, since setVideoSize and setVideoRotation do nothing.
 */
package com.bravovio.player.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bravovio.player.Player;

/**
 * 基于SurfaceView的视频渲染视图。尺寸由所在界面设置，不随视频尺寸变化。
 */
public class VideoSurfaceView extends SurfaceView implements VideoRenderView,
        VideoRenderView.ViewFactory, SurfaceHolder.Callback {

    private Callback callback;

    public VideoSurfaceView(Context context) {
        super(context);
        // Registered in the constructor so that surface events reach this view from the first
        // surface on; the view drops them while no callback is set.
        getHolder().addCallback(this);
    }

    /**
     * 设置显示尺寸
     */
    public void setSize(int width, int height) {
        // setFixedSize sets the surface's buffer size, and requestLayout asks for a new layout
        // pass so the view can follow it.
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    @Override
    public void setVideoSize(int width, int height) {
        // 视图尺寸由界面决定
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 返回false：播放无需等待Surface尺寸与视频尺寸一致
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVideoRotation(int rotation) {
        // SurfaceView不支持旋转画面
    }

    @Override
    public VideoRenderView createView() {
        return this;
    }

    @Override
    public void bindPlayer(Player player) {
        // The player draws into this view's holder; the surface must exist before frames can show.
        player.setDisplay(getHolder());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (callback != null) {
            // Reports the view's current width and height, because surfaceCreated itself carries
            // no size.
            callback.onSurfaceCreated(this, getWidth(), getHeight());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (callback != null) {
            callback.onSurfaceChanged(this, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (callback != null) {
            callback.onSurfaceDestroyed(this);
        }
    }
}
