/*
 * Extends RequestResult and adds only a nested Data type marked for fastjson.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class AppCategoriesData extends RequestResult {

    @JSONType
    public static class Data {
    }
}
