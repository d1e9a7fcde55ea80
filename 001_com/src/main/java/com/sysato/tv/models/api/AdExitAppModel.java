/*
 * Maps the exit-app ad reply onto fastjson fields of a Serializable RequestResult; its "data"
 * object holds an image URL and a jump link.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.JsonModel;

import java.io.Serializable;

/**
 * 退出应用广告信息
 */

@JSONType
@JsonModel
public class AdExitAppModel extends RequestResult implements Serializable {

    @JSONType
    @JsonModel
    public static class ExitAppModelData implements Serializable {
        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "jump_link")
        public String jumpLink;
    }

    /**
     * Null when the reply has no "data" object.
     */
    @JSONField(name = "data")
    public ExitAppModelData exitAppData;
}
