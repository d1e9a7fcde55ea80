/*
 * JSON model type whose nested data class declares no fields.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 电视台登录检测
 */

@JSONType
public class ApiStationCheckResult {
    @JSONType
    public static class ApiStationCheckResultData{

    }
}
