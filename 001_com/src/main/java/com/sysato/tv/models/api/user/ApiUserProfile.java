/*
 * Binds a user profile response: "data" becomes UserInfo with the id, nickname, image URL, a
 * balance kept as a string, and seven expiry times.
 */
package com.sysato.tv.models.api.user;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * Comment: 用户信息json结构体
 */

@JSONType
public class ApiUserProfile extends RequestResult {

    @JSONField(name = "data")
    public UserInfo userInfo;

    @JSONType
    public static class UserInfo {

        @JSONField(name = "id")
        public String userId;

        @JSONField(name = "nickname")
        public String nickname;

        @JSONField(name = "image_url")
        public String imageUrl;

        /**
         * The balance stays a String, so any arithmetic on it needs an explicit parse first.
         */
        @JSONField(name = "qxcoin_balance")
        public String qxcoinBalance;

        /**
         * Each expiry time is a long copied straight from its JSON key; nothing here converts
         * units or compares it with the current time.
         */
        @JSONField(name = "vip_expire_time")
        public long vipExpireTime;

        @JSONField(name = "cibn_expire_time")
        public long cibnExpireTime;

        @JSONField(name = "cstv_expire_time")
        public long cstvExpireTime;

        @JSONField(name = "ugirls_expire_time")
        public long ugirlsExpireTime;

        @JSONField(name = "jp_videos_expire_time")
        public long jpVideosExpireTime;

        @JSONField(name = "bangtv_expire_time")
        public long bangtvExpireTime;

        @JSONField(name = "live_expire_time")
        public long liveExpireTime;
    }


}
