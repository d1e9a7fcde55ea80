/*
 * Result type that adds no fields to RequestResult; its nested DataBean declares none either.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.JsonModel;

@JSONType
@JsonModel
public class ApiGetRVResult extends RequestResult {

    @JSONType
    public static class DataBean {
    }
}
