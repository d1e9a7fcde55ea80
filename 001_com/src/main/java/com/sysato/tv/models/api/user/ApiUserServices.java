/*
 * Binds a user services response as an array of ServicesBean under "data"; each entry has a name,
 * a long end time, a URL, a description given as a string array, a sub description and two
 * background images, one of them for the bought state.
 */
package com.sysato.tv.models.api.user;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiUserServices extends RequestResult {

    @JSONField(name = "data")
    public ServicesBean[] services;

    @JSONType
    public static class ServicesBean {
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "end_time")
        public long endTime;
        @JSONField(name = "url")
        public String url;
        @JSONField(name = "description")
        public String[] descriptions;
        @JSONField(name = "sub_desc")
        public String subDesc;
        @JSONField(name = "background_image_url")
        public String backgroundImageUrl;
        @JSONField(name = "background_image_url_bought")
        public String boughtBackgroundImageUrl;
    }

}
