/*
 * Reads only the "status" string from a feedback response.
 */
package com.sysato.tv.models.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class FeedbackResult {
    @JSONField(name = "status")
    public String status;
}
