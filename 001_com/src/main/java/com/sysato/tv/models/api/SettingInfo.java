/*
 * Reads two settings: the TV pay URL and an ad error tracking flag, which is false when absent.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class SettingInfo {
    @JSONField(name = "tv_pay_url")
    public String tvPayUrl;

    @JSONField(name = "ad_error_track")
    public boolean adErrorTrack;
}
