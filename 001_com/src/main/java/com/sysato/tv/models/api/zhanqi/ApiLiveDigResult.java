/*
 * Maps a response with a total_count and a data array, where each item gives an image url, a name
 * and a game id.
 */
package com.sysato.tv.models.api.zhanqi;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

@JSONType
@JsonModel
public class ApiLiveDigResult {
    
    /**
     * Taken as sent by the server, separately from the length of items.
     */
    @JSONField(name = "total_count")
    public int totalCount;
    
    @JSONField(name = "data")
    public LiveDigItem[] items;
    
    @JSONType
    public static class LiveDigItem {
        @JSONField(name = "image_url")
        public String imageUrl;
        
        @JSONField(name = "name")
        public String name;
        
        @JSONField(name = "game_id")
        public String gameId;
    }
}
