/*
 * Maps a rotating-ad reply: an "ads" array whose entries each carry an id, a title, an image URL
 * and a video URL.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.JsonModel;

import java.io.Serializable;

/**
 * 轮播广告数据模型
 */

@JSONType
@JsonModel
public class AdLoopModel extends RequestResult implements Serializable {

    @JSONField(name = "ads")
    public AdInfo[] ads;

    @JSONType
    public static class AdInfo implements Serializable {
        /**
         * The public no-argument constructor lets fastjson create each entry before filling its
         * fields.
         */
        public AdInfo()
        {

        }

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "video_url")
        public String videoUrl;
    }

}
