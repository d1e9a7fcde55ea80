/*
 * Maps a portrait list reply: a total count and an array of portraits, each with an image URL, an
 * introduction, a link and a checked flag.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiPortraitResult {

    @JSONType
    public static class Portrait {
        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "introduction")
        public String introduction;

        @JSONField(name = "link")
        public String link;

        /**
         * The JSON key "check" maps to the boolean field checked.
         */
        @JSONField(name = "check")
        public boolean checked;
    }

    @JSONField(name = "total_count")
    public int totalCount;

    @JSONField(name = "data")
    public Portrait[] portraits;
}
