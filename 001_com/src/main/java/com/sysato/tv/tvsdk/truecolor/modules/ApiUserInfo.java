/*
 * Has no mapped fields, and its nested UserInfo is empty as well.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiUserInfo {

    // 用户信息
    @JSONType
    public static class UserInfo {
    }
}
