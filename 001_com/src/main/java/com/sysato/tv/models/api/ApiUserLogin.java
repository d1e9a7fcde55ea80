/*
 * Declares fastjson-marked ApiUserLogin with a nested UserInfo; neither holds fields.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiUserLogin {

    @JSONType
    public static class UserInfo {
    }
}
