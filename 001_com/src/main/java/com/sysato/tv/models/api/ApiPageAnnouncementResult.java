/*
 * Maps a paged announcement reply into an array of Serializable entries. Each entry has an id,
 * text, a jump link, a jump countdown, a creation time and image URLs.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

import java.io.Serializable;

/**
 * 分页获取公告接口
 */

@JSONType
public class ApiPageAnnouncementResult extends RequestResult implements Serializable {


    @JSONType
    public static class Announcement implements Serializable{

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "content")
        public String content;

        @JSONField(name = "jump_link")
        public String jumpLink;

        /**
         * Integer countdown taken as sent; no unit or conversion is applied here.
         */
        @JSONField(name = "jump_countdown")
        public int jumpCountdown;

        @JSONField(name = "created_at")
        public String createdAt;

        //图片数组
        @JSONField(name = "images")
        public String[] images;

    }

    /**
     * Null when the reply has no "data" array.
     */
    @JSONField(name = "data")
    public Announcement[] announcements;
}
