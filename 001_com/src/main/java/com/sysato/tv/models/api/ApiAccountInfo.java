/*
 * Maps an account reply whose "data" object carries the user's id, nickname and image URL.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiAccountInfo extends RequestResult {

    @JSONType
    public static class UserInfo {
        /**
         * Id and nickname stay null when the reply omits their keys.
         */
        @JSONField(name = "id")
        public String userId = null;

        @JSONField(name = "nickname")
        public String nickname = null;

        @JSONField(name = "image_url")
        public String imageUrl;
    }

    @JSONField(name = "data")
    public UserInfo userInfo;

}
