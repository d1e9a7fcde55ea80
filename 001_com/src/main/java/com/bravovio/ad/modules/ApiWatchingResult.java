/*
 * Holds a list of ad entries decoded from JSON, with the fastjson annotations giving the
 * snake_case key for each field.
 */
package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * Watching Ad
 */
@JSONType
public class ApiWatchingResult {

    @JSONField(name = "data")
    public DataBean[] data;

    @JSONType
    public static class DataBean {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "price")
        public String price;
        @JSONField(name = "description")
        public String description;
        @JSONField(name = "link")
        public String link;
        @JSONField(name = "image_url")
        public String imageUrl;
        @JSONField(name = "big_image_url")
        public String bigImageUrl;
        @JSONField(name = "button_name")
        public String buttonName;
        @JSONField(name = "qrcode_image")
        public String qrcodeImage;
        @JSONField(name = "show_time")
        public String[] showTime;
        @JSONField(name = "web_link")
        public String webLink;
        /**
         * WatchingAdView.bind uses width and height for the web page size and falls back to 640 by
         * 100 when either is 0 or less.
         */
        @JSONField(name = "width")
        public int width;
        @JSONField(name = "height")
        public int height;
        /**
         * Starts at -1, not 0, so an entry whose JSON leaves the key out keeps -1 and can be told
         * apart from a real position 0.
         */
        @JSONField(name = "pos_x")
        public int posX = -1;
        @JSONField(name = "pos_y")
        public int posY = -1;
    }

}
