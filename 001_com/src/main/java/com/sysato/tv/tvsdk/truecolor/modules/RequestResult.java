/*
 * Base for reply models: fastjson fills status, message and timestamp from the reply, while
 * serviceCode and params have no JSON name and hold request details.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class RequestResult {
    // 请求参数信息
    public int serviceCode;
    public Bundle params;

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "message")
    public String message;

    @JSONField(name = "timestamp")
    public long timestamp;

    /**
     * The literal comes first, so a null status returns false instead of throwing, and any value
     * other than exactly "success" counts as failure.
     */
    public boolean isSuccess() {
        return "success".equals(status);
    }

    @Override
    public String toString() {
        return "RequestResult{" +
                "mServiceCode=" + serviceCode +
                ", mParams=" + params +
                ", mStatus='" + status + '\'' +
                ", mMessage='" + message + '\'' +
                ", mTimestamp=" + timestamp +
                '}';
    }
}
