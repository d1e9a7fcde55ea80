/*
 * Declares no fields, so deserializing into it reads no keys.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiSearchPayment {
}
