package com.sysato.tv.tvsdk.protocol.packet;

import com.sysato.tv.tvsdk.packet.Packet;

/**
 * Game pay request for a phone remote, with the ten fields of a MultiFieldPacket named.
 */
public class GamePayPacket extends Packet.MultiFieldPacket {
    public String productId;
    public String userToken;
    public String gameToken;
    public String gameKey;
    public String packageName;
    public String extraData;
    public String sdkType;
    public String appName;
    public String payKey;
    public String referrer;
}
