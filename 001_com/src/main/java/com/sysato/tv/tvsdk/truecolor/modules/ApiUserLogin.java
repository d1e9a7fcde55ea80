/*
 * Maps a login reply: data is unwrapped into UserInfo with its id string, and access_token sits at
 * the top level beside the keys inherited from RequestResult.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiUserLogin extends RequestResult {
    // user info
    @JSONType
    public static class UserInfo {
        @JSONField(name = "id")
        public String userId;
    }

    @JSONField(name = "data")
    public UserInfo userInfo;
    @JSONField(name = "access_token")
    public String accessToken;

    public ApiUserLogin() {

    }
}
