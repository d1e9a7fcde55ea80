/*
 * Maps the short-video tag reply as an array of tags, each with a string id and a name.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

/**
 * 小视频标签对象
 */
@JSONType
@JsonModel
public class ApiShortVideosTagsResultDataItem {
    @JSONType
    public static class ShortVideosTag{

        @JSONField(name = "id")
        public String id;

        @JSONField(name = "name")
        public String name;
    }

    @JSONField(name = "data")
    public ShortVideosTag[] tags;
}
