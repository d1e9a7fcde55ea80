/*
 * Reads a login-URL reply: top-level url and search_key strings, plus the status, message and
 * timestamp inherited from RequestResult.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiLoginUrlReset extends RequestResult {
    @JSONField(name = "url")
    public String url;
    @JSONField(name = "search_key")
    public String searchKey;
}
