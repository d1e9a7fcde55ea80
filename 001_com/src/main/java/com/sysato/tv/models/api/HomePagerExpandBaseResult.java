/*
 * Maps a grouped response: a "data" array of sections, each with a title, an integer show type and
 * an array of ItemsBean tiles. Each tile carries an id, image, superscript image, click URL and
 * title.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class HomePagerExpandBaseResult {

    @JSONField(name = "data")
    public Data[] data;

    @JSONType
    public static class Data {

        @JSONField(name = "title")
        public String title;

        /**
         * Here show_type is parsed as an int, whereas HomePagerBaseResult reads the same key as a
         * String.
         */
        @JSONField(name = "show_type")
        public int showType;

        @JSONField(name = "items")
        public ItemsBean[] items;

        @JSONType
        public static class ItemsBean {
            @JSONField(name = "id")
            public int id;

            @JSONField(name = "image_url")
            public String imageUrl;

            @JSONField(name = "superscript_url")
            public String superscriptUrl;

            @JSONField(name = "click_url")
            public String clickUrl;

            @JSONField(name = "title")
            public String title;
        }
    }
}
