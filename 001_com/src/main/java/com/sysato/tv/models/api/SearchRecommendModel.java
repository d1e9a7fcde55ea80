/*
 * Maps search recommendations: a status string and a "data" list of items, each with an integer
 * id, a title and an image.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.ResultCache;

import java.util.List;

@JSONType
@ResultCache
public class SearchRecommendModel {
    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public List<SearchRecommendItem> data;

    /**
     * ResultCache is applied to this nested item type as well as to the outer model.
     */
    @JSONType
    @ResultCache
    public static class SearchRecommendItem {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "image")
        public String image;
    }
}
