/*
 * Declares the shape of a third-party VIP data object: an int id plus several expiry times, all
 * kept as strings.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * "data":{
 * "id":0,
 * "vip_expire_time":"dfghjk",
 * "cibn_expire_time":"xlqljgynq",
 * "cstv_expire_time":"oryntc",
 * "ugirls_expire_time":null,
 * "jp_videos_expire_time":null
 * }
 */
@JSONType
public class ApiThirdPartyVip {


    @JSONType
    public static class ThirdPartyVip {
        /**
         * Each field starts at 0 or at an empty string, so keys the reply leaves out read as empty
         * rather than null.
         */
        @JSONField(name = "id")
        public int id = 0;

        @JSONField(name = "vip_expire_time")
        public String vipExpireTime = "";

        @JSONField(name = "cibn_expire_time")
        public String cibnExpireTime = "";

        @JSONField(name = "cstv_expire_time")
        public String cstvExpireTime = "";

        @JSONField(name = "ugirls_expire_time")
        public String ugirlsExpireTime = "";

        @JSONField(name = "jp_videos_expire_time")
        public String jpVideosExpireTime = "";
    }
}
