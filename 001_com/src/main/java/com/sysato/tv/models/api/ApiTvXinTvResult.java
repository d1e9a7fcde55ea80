/*
 * Declares a ResultCache-annotated fastjson type that nests XinTvItem; neither type holds fields.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.ResultCache;

@JSONType
@ResultCache
public class ApiTvXinTvResult  {

    @JSONType
    public static class XinTvItem {

    }
}
