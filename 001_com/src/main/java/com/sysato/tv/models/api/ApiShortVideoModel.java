/*
 * JSON model type whose nested ShortVideoInfo declares no fields.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 小视频模型
 */
@JSONType
public class ApiShortVideoModel {

    @JSONType
    public static class ShortVideoInfo{



    }


}
