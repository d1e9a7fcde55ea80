package com.sysato.tv.tvsdk.truecolor.modules;

/**
 * Trade request sent to the pay server; sign covers the other fields (see PayFragment).
 */
public class PaymentRequest {
    public String payKey;
    public String userToken;
    public String productName;
    public String currency;
    public String amount;
    public String callbackUrl;
    public String remark;
    public int payMode;
    public String extraData;
    public String sign;
}
