/*
 * Adds an order_status string to the status, message and timestamp keys it inherits from
 * RequestResult.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiCheckDataReset extends RequestResult {

    @JSONType
    public class PayInfo {

    }

    @JSONField(name="order_status")
    public String orderStatus;

}
