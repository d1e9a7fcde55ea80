/*
 * Static info and error entry points that JsBridge sends its log lines through.
 */
package com.qx.youtube;

public class YoutubeLog {
    public static void info(String log) {
    }

    public static void error(String log) {
    }
}
