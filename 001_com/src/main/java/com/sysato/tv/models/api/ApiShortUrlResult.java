/*
 * Maps a short-link reply whose data carries a URL, an amount, a description and an image URL, and
 * adds a validity check.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * 短链接请求结果类
 */
@JSONType
public class ApiShortUrlResult extends RequestResult {


    @JSONType
    public static class ShortUrlInfo {
        @JSONField(name = "url")
        public String url;

        /**
         * The amount is kept as the string sent.
         */
        @JSONField(name = "amount")
        public String amount;

        @JSONField(name = "desc")
        public String desc;

        @JSONField(name = "image_url")
        public String imageUrl;
    }

    @JSONField(name = "data")
    public ShortUrlInfo shortUrlInfo;

    /**
     * A successful reply that carries its data.
     */
    public boolean isValid() {
        // Example: a reply reported as successful but lacking a "data" object returns false, so
        // callers need not null-check shortUrlInfo afterwards.
        return isSuccess() && shortUrlInfo != null;
    }
}
