package com.sysato.tv.tvsdk.protocol.packet;

import com.sysato.tv.tvsdk.packet.Packet;

/**
 * Pay request for a phone remote, with the thirteen fields of a LongFieldPacket named.
 */
public class PayPacket extends Packet.LongFieldPacket {
    public String productId;
    public String userToken;
    public String packageName;
    public String payKey;
    public String extraData;
    public String callbackUrl;
    public String activityPrice;
    public String currency;
    public String coinAmount;
    public String supportCard;
    public String channel;
    public String appName;
    public String referrer;
}
