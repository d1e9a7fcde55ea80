/*
 * Maps a portrait check reply: a status string, a long timestamp and a data object holding a long
 * expire time.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * Portrait check result.
 */

@JSONType
public class ApiPortraitCheckResult {
    @JSONType
    public static class TimeData {
        /**
         * Kept as a raw long; this class does no conversion.
         */
        @JSONField(name = "expire_time")
        public long expireTime;
    }

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "timestamp")
    public long timestamp;

    @JSONField(name = "data")
    public TimeData timeData;
}
