/*
 * Empty JSON model type with no mapped fields.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiResult {
}
