/*
 * Binds a related-videos response whose "data" is an array of VideoRelatedItem, each with an id,
 * title and image; VideoInfo reuses the item type for its relatedItems field.
 */
package com.sysato.tv.models.api.video;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.DataModel;

import java.io.Serializable;

/**
 * Comment:  视频相关联的json结构
 */

@DataModel
@JSONType
public class VideoRelated implements Serializable {

    @JSONField(name = "data")
    public VideoRelatedItem[] relatedItems;

    @JSONType
    public static class VideoRelatedItem implements Serializable {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "image")
        public String image;
    }
}
