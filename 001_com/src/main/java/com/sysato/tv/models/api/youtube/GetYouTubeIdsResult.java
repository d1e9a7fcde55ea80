/*
 * Maps a response whose data object carries a youtube_id string array and an is_valid flag into
 * YoutubeIdItem, on top of the fields RequestResult supplies.
 */
package com.sysato.tv.models.api.youtube;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.JsonModel;

@JSONType
@JsonModel
public class GetYouTubeIdsResult extends RequestResult {
    
    @JSONField(name = "data")
    public YoutubeIdItem data;
    
    @JSONType
    public static class YoutubeIdItem {
        
        @JSONField(name = "youtube_id")
        public String[] youtubeIds;
        
        /**
         * Primitive, so it reads false when the key is absent.
         */
        @JSONField(name = "is_valid")
        public boolean isValid;
        
    }
}
