/*
 * Maps a person detail reply. Its data holds profile text fields, portrait and TV image URLs, a
 * background URL and an array of related videos.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class ApiStarDetailModel extends RequestResult {

    @JSONType
    public static class PeopleVideo {

        /**
         * The defaults of -1 and null stay in place when a video entry omits those keys, so -1 can
         * be checked for a missing id.
         */
        @JSONField(name = "id")
        public int id = -1;
        @JSONField(name = "title")
        public String title = null;
        @JSONField(name = "image")
        public String image = null;
    }


    @JSONType
    public static class PeopleDetailInfo {

        @JSONField(name = "name")
        public String name;
        @JSONField(name = "image_url")
        public String imageUrl;
        @JSONField(name = "tv_image_url")
        public String tvImageUrl;
        /**
         * This field reads the key "tv_background_url_v2", which does not match the field's own
         * name.
         */
        @JSONField(name = "tv_background_url_v2")
        public String tvBackgroundUrl;
        @JSONField(name = "blood_type")
        public String bloodType;
        @JSONField(name = "height")
        public String height;
        @JSONField(name = "birthplace")
        public String birthplace;
        @JSONField(name = "job")
        public String job;
        @JSONField(name = "constellation")
        public String constellation;
        @JSONField(name = "intro")
        public String intro;

        /**
         * Null when the reply has no "videos" array.
         */
        @JSONField(name = "videos")
        public PeopleVideo[] videos;

    }

    @JSONField(name = "data")
    public PeopleDetailInfo peopleDetailInfo;
}
