/*
 * JSON model type whose nested LiveTvData declares no fields.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

/**
 * 直播电视模型
 */

@JSONType
@JsonModel
public class ApiLiveTvResult {

    @JSONType
    public static class LiveTvData {

    }
}
