/*
 * Maps a TV video reply: a background image path and an array of videos, each with an id, a title,
 * an image path and a following flag.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

/**
 * 视频 id
 * 视频标题
 * 视频图片
 */

@JSONType
@JsonModel
public class ApiTvDigVideoResult {

    @JSONType
    public static class DigVideoItem {

        @JSONField(name = "video_id")
        public int videoId;
        @JSONField(name = "video_title")
        public String videoTitle;
        @JSONField(name = "image_path")
        public String imagePath;
        //是否关注
        @JSONField(name = "is_following")
        public boolean following;
    }

    /**
     * Read from the top level of the reply, outside the data array.
     */
    @JSONField(name = "background_path")
    public String backgroundPath;
    @JSONField(name = "data")
    public DigVideoItem[] digVideoItems;
}
