/*
 * Maps an app detail response whose "data" object becomes one AppItem. An AppItem holds display
 * text, image URLs, the package name and a list of play modes. Version, size and score arrive as
 * strings. The ids are ints, and fastjson leaves them at 0 when the key is absent.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.ResultCache;

@JSONType
@ResultCache
public class AppDetailResult {

    @JSONField(name = "data")
    public AppItem app;

    @JSONType
    public static class AppItem {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "images_url")
        public String[] imageUrls;

        @JSONField(name = "litimg_image_url")
        public String litImageUrl;

        @JSONField(name = "icon_image")
        public String iconImage;

        @JSONField(name = "click_url")
        public String clickUrl;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "version")
        public String version;

        @JSONField(name = "size")
        public String size;

        @JSONField(name = "description")
        public String description;

        @JSONField(name = "package_name")
        public String packageName;

        @JSONField(name = "score")
        public String score;

        /**
         * Each Mode carries only an integer id, read from "id" into modeId.
         */
        @JSONField(name = "play_types")
        public Mode[] playTypes;
    }

    @JSONType
    public static class Mode {
        @JSONField(name = "id")
        public int modeId;
    }
}
