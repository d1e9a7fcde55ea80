/*
 * Plain holder for one account's user id, display name and access token.
 */
package com.sysato.tv.tvsdk.truecolor;

public class TrueColorAccount {
    public String userId;
    public String nickname;
    public String token;
}
