/*
 * An empty fastjson type; deserializing into it keeps no fields.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiUpload {
}
