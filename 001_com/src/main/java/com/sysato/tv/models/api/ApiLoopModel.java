package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * 轮播数据结果
 */
@JSONType
public class ApiLoopModel extends RequestResult {

    public ApiLoopModel() {

    }

    /**
     * Declares no mapped fields, so parsing keeps none of this object's keys.
     */
    @JSONType
    public static class LoopData {
    }
}
