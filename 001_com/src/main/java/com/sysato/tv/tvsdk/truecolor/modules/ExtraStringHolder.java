/*
 * A plain mutable holder with no JSON annotations; every field is a String that stays null until a
 * caller assigns it.
 */
package com.sysato.tv.tvsdk.truecolor.modules;

public class ExtraStringHolder {
    public String value1;
    public String value2;
    public String value3;
    public String value4;
    public String value5;
    public String value6;

    public String orderName;
    public String orderPrice;
    public String coinAmount;
    public String currency;
    public String qrUrl;
}
