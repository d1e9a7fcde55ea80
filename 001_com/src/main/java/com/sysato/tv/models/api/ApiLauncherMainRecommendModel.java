/*
 * Maps a launcher recommendation reply that does not extend RequestResult. It holds its own status
 * string and a data object with normal and clicked image URLs plus a redirect URL.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;
import com.bravovio.web.annotation.PlainResult;

@PlainResult
@JSONType
public class ApiLauncherMainRecommendModel {
    @JSONType
    @PlainResult
    @JsonModel
    public static class ApiLauncherMainRecommendData {
        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "clicked_image_url")
        public String clickedImageUrl;

        @JSONField(name = "redirect_url")
        public String redirectUrl;
    }

    /**
     * Plain status string read directly, since the class has no RequestResult parent.
     */
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "data")
    public ApiLauncherMainRecommendData recommendData;
}
