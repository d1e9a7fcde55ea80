/*
 * Base shape for launcher page responses: a "data" array of tiles. Each tile has an image, link,
 * titles, a lock flag, a show type, and play type and URL. Seven launcher result classes here
 * extend it without adding fields.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class HomePagerBaseResult {

    @JSONField(name = "data")
    public Data[] data;

    @JSONType
    public static class Data {

        /**
         * The JSON key is "image_path" while the field is bgImage; renaming the key string breaks
         * the mapping.
         */
        @JSONField(name = "image_path")
        public String bgImage;

        @JSONField(name = "link")
        public String link;

        @JSONField(name = "is_lock")
        public boolean isLock;

        @JSONField(name = "show_type")
        public String showType;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "subtitle")
        public String subTitle;

        @JSONField(name = "superscript_url")
        public String superscriptUrl;

        @JSONField(name = "play_type")
        public int playType;

        @JSONField(name = "play_url")
        public String playUrl;

    }
}
