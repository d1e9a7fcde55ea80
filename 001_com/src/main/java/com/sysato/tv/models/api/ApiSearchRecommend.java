/*
 * Maps the search page's hot recommendations as a plain string array under "data".
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * 搜索页热门推荐
 */
@JSONType
public class ApiSearchRecommend {

    @JSONField(name = "data")
    public String[] recommends;
}
