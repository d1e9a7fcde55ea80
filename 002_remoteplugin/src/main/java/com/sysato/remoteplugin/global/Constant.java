/*
 * Holds a shared log tag string and two distinct integer codes.
 */
package com.sysato.remoteplugin.global;

public class Constant {
    public static final String TAG = "RemoteLog";
    public static final int HANDLER_SNED_KEY_CODE = 10;
    public static final int HANDLER_SEND_KEY_AND_TYPE = 11;
}
