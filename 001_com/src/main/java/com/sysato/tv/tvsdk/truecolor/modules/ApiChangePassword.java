/*
 * Maps a password-change reply to one status string; it does not extend RequestResult, so it has
 * no isSuccess.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiChangePassword {
    @JSONField(name="status")
    public String status;
}
