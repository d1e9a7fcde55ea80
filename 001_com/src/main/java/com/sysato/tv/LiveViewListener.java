/*
 * The focus callbacks pass a requestCode with the channel id; a click passes both indexes plus the
 * channel's id and name.
 */
package com.sysato.tv;

/**
 * 直播界面事件：频道选择、频道与分组获得焦点、控制栏隐藏
 */
public interface LiveViewListener {

    void onChannelClick(int groupIndex, int channelIndex, String channelId, String channelName);

    void onControlsHidden();

    void onChannelFocus(int requestCode, String channelId);

    void onGroupFocus(int requestCode, String channelId);
}
