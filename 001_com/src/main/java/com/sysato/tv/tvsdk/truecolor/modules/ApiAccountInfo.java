/*
 * Describes an account-info reply for fastjson: status, message and timestamp come from
 * RequestResult, while nested UserInfo maps the id, nickname and image_url keys.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiAccountInfo extends RequestResult {
    @JSONType
    public static class UserInfo {
        @JSONField(name = "id")
        public String userId = null;

        @JSONField(name = "nickname")
        public String nickname = null;

        @JSONField(name = "image_url")
        public String imageUrl = null;
    }
}
