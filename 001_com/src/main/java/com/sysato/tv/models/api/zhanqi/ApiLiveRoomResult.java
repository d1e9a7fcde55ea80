/*
 * Wraps a single room object, reusing RoomInfo from the room-list result.
 */
package com.sysato.tv.models.api.zhanqi;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiLiveRoomResult {

    @JSONField(name = "room")
    public ApiLiveRoomsListResult.RoomInfo room;
}
