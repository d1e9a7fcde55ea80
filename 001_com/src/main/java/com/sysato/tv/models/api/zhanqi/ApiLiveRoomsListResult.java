/*
 * Maps a room-list response: data holds a cnt count and a rooms array, and each room gives a
 * title, a picture url read from bpic, an integer status and a video id. RoomInfo is also the room
 * type of ApiLiveRoomResult.
 */
package com.sysato.tv.models.api.zhanqi;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiLiveRoomsListResult {
    
    @JSONField(name = "data")
    public RoomList roomList;
    
    @JSONType
    public static class RoomList {
        
        @JSONField(name = "cnt")
        public int count;
        
        @JSONField(name = "rooms")
        public RoomInfo[] rooms;
    }
    
    @JSONType
    public static class RoomInfo {
        @JSONField(name = "title")
        public String title;
        
        @JSONField(name = "bpic")
        public String picUrl;
        
        /**
         * Kept as the raw integer; no meaning is given to its values here.
         */
        @JSONField(name = "status")
        public int status;
        
        @JSONField(name = "videoId")
        public String videoId;
    }
}
