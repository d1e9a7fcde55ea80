/*
 * Maps the pay page JSON response onto plain fields with fastjson. The top-level "data" object
 * becomes a PayTypeData, and its "items" array becomes a list of PayItem entries. Every value is
 * held as a String, prices included, so callers do any arithmetic or formatting themselves.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.ResultCache;

import java.util.ArrayList;

@JSONType
@ResultCache
public class ApiTvpaypageResult {

    @JSONField(name = "data")
    public PayTypeData payData;

    @JSONType
    @ResultCache
    public static class PayTypeData {
        @JSONField(name = "url")
        public String url;

        @JSONField(name = "title_img")
        public String titleImg;

        @JSONField(name = "info")
        public String info;

        /**
         * Stays null when the response has no "items" key, so check it before iterating.
         */
        @JSONField(name = "items")
        public ArrayList<PayItem> items;
    }

    @JSONType
    @ResultCache
    public static class PayItem {
        @JSONField(name = "name")
        public String name;

        @JSONField(name = "click_url")
        public String clickUrl;

        /**
         * Price and original price are kept as the text sent, with currency given as a separate
         * string.
         */
        @JSONField(name = "price")
        public String price;

        @JSONField(name = "currency")
        public String currency;

        @JSONField(name = "original_price")
        public String originalPrice;

        @JSONField(name = "superscript_url")
        public String superscriptUrl;

        @JSONField(name = "discount_info")
        public String discountInfo;

        @JSONField(name = "discount_image")
        public String discountImage;

        @JSONField(name = "prompt")
        public String  prompt;
    }
}
