/*
 * Marks a class with no fields as a fastjson type, so no JSON key binds to it.
 */
package com.sysato.tv.models.api.shixin;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiShiXInResult {
}
