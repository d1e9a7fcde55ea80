/*
 * Holds the room id and platform, taken from the second and first path segments respectively, so
 * the argument order differs.
 */
package com.sysato.tv.action;

import android.net.Uri;

/**
 * 战旗直播间
 */
public class ZhanqiDetailAction extends BaseAction {
    public final String roomId;  //直播ID
    public final String platform; //直播平台

    protected ZhanqiDetailAction(Uri uri, String detailRoomId, String detailPlatformNumber) {
        super(uri);
        this.roomId = detailRoomId;
        this.platform = detailPlatformNumber;
    }
}
