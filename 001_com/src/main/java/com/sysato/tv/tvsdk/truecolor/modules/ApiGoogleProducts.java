/*
 * Maps no keys, and its nested ProductItem type is empty too.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiGoogleProducts {

    @JSONType
    public static class ProductItem {

    }

}
