/*
 * Extends RequestResult under ResultCache and nests an AppModel type that declares no fields.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotation.ResultCache;

@JSONType
@ResultCache
public class AppListData extends RequestResult {

    @JSONType
    public static class AppModel{
    }
}
