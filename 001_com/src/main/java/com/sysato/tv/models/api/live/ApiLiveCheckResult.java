/*
 * Binds a live-channel check response: the "data" object becomes ChannelCheckInfo, whose boolean
 * channel_status comes with a service type, a click URL and a message string.
 */
package com.sysato.tv.models.api.live;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiLiveCheckResult extends RequestResult {
    @JSONField(name = "data")
    public ChannelCheckInfo channelInfo;

    @JSONType
    public static class ChannelCheckInfo {
        @JSONField(name = "channel_status")
        public boolean channelStatus;

        @JSONField(name = "service_type")
        public String serviceType;

        @JSONField(name = "click_url")
        public String clickUrl;

        @JSONField(name = "message")
        public String message;
    }
}
