/*
 * Binds an unlock status response whose "data" is an array of TvStatus, each holding one integer
 * unlock_status value; both the result and its items implement Serializable.
 */
package com.sysato.tv.models.api.unlock;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

import java.io.Serializable;

@JSONType
public class ApiTvStatusResult extends RequestResult implements Serializable{
    @JSONField(name = "data")
    public TvStatus[] tvStatuses;



    @JSONType
    public static class TvStatus implements Serializable{
        @JSONField(name = "unlock_status")
        public int unlockStatus;
    }
}
