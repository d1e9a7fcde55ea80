/*
 * Maps a payment reply: the data object becomes PayState, so the url is read as payState.url, and
 * payState is null when data is missing.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiPayInfo extends RequestResult {
    @JSONType
    public static class PayState {
        @JSONField(name = "url")
        public String url;
    }

    @JSONField(name = "data")
    public PayState payState;
}
