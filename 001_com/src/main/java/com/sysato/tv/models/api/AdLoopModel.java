package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.JsonModel;

import java.io.Serializable;

/**
 * 轮播广告数据模型
 */

@JSONType
@JsonModel
public class AdLoopModel extends RequestResult implements Serializable {


    /**
     * Declares no mapped fields, so parsing keeps none of this object's keys.
     */
    @JSONType
    public static class AdInfo implements Serializable {
        public AdInfo()
        {

        }

    }

}
