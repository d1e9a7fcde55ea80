/*
 * An empty model marked with fastjson's JSONType and a JsonModel annotation; it maps no keys.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;

@JSONType
@JsonModel
public class ApiPaymentType {
}
