/*
 * Maps a station game list reply: a status string and an array of entries that each hold only a
 * package name.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * 电视台游戏列表
 */

@JSONType
public class ApiStationGameList {

    @JSONType
    public static class GameItem {
        @JSONField(name = "package_name")
        public String packageName;
    }

    @JSONField(name = "status")
    public String status;
    @JSONField(name = "data")
    public GameItem[] gameItems;
}
