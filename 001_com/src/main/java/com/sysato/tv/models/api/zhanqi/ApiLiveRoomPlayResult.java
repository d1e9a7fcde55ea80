/*
 * fastjson-annotated type with no fields, so parsing into it keeps no data.
 */
package com.sysato.tv.models.api.zhanqi;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiLiveRoomPlayResult {
    
}
