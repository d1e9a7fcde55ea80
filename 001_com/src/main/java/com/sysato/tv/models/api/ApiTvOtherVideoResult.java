/*
 * Maps a reply of other videos: a background image path and an array of entries, each with a
 * title, an image path and a link.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

/**
 * * "data": [
 * 标题
 * 图片地址
 * 跳转链接
 */
@JSONType
@JsonModel
public class ApiTvOtherVideoResult {
    @JSONType
    public static class OtherVideoItem {
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "image_path")
        public String imagePath;
        /**
         * The link is kept as the string sent.
         */
        @JSONField(name = "link")
        public String link;
    }

    @JSONField(name = "background_path")
    public String backgroundPath;
    @JSONField(name = "data")
    public OtherVideoItem[] otherVideoItems;
}
