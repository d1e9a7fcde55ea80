/*
 * Maps a TV programme reply as an array of items, each with an id, a title and an image path.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

/**
 * 电视节目接口
 */
@JSONType
@JsonModel
public class ApiTvDigResult {
    @JSONType
    public static class DigItem {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "image_path")
        public String imagePath;
    }

    /**
     * Null when the reply has no "data" array.
     */
    @JSONField(name = "data")
    public DigItem[] digItems;
}
