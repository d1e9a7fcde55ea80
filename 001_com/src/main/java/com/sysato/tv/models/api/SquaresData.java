/*
 * Extends RequestResult and nests two field-less fastjson types, Data and PackageData.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class SquaresData extends RequestResult {

    @JSONType
    public static class Data {
    }

    @JSONType
    public static class PackageData {
    }
}
