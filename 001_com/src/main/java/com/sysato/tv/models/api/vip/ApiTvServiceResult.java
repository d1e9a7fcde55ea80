/*
 * Result type for a TV service request, built on RequestResult, with a nested TvService type that
 * declares no fields.
 */
package com.sysato.tv.models.api.vip;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.JsonModel;

@JSONType
@JsonModel
public class ApiTvServiceResult extends RequestResult {

    @JSONType
    public static class TvService {
        
    }
}
