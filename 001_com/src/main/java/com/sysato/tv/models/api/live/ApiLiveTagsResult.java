/*
 * Declares DataLiveTags, a fastjson type with no fields, nested in an outer class that is itself
 * empty.
 */
package com.sysato.tv.models.api.live;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiLiveTagsResult {

    @JSONType
    public static class DataLiveTags{

    }
}
