/*
 * Maps a cloud favourites response into a list of video ids, each with a deletion marker.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

import java.util.List;

@JSONType
public class CloudFavourites extends RequestResult {

    @JSONField(name = "data")
    public List<CloudFavouriteItem> favourites;

    @JSONType
    public static class CloudFavouriteItem {
        @JSONField(name = "video_id")
        public int videoId;

        /**
         * Kept as the raw integer from "is_deleted" rather than a boolean, so callers compare it
         * against specific values.
         */
        @JSONField(name = "is_deleted")
        public int deleted;
    }
}
