/*
 * Binds a video unlock response: "data" becomes one VideoStatus with a boolean status, a URL, a
 * service type string and an integer try_see value; both levels implement Serializable.
 */
package com.sysato.tv.models.api.unlock;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

import java.io.Serializable;

@JSONType
public class ApiVideoResult extends RequestResult implements Serializable{

    @JSONField(name = "data")
    public VideoStatus videoStatus;

    @JSONType
    public static class VideoStatus implements Serializable{
        @JSONField(name = "status")
        public boolean status;

        @JSONField(name = "url")
        public String url;

        @JSONField(name = "service_type")
        public String serviceType;

        @JSONField(name = "try_see")
        public int trySee;
    }
}
