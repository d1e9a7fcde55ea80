package com.bravovio.util;

import java.nio.charset.Charset;

/**
 * Turns a JSON text into the bytes of a request body (UTF-8).
 */
public class JsonEncoder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static byte[] encode(String json) {
        return json == null ? new byte[0] : json.getBytes(UTF_8);
    }

    public static byte[] toJson(String json) {
        return encode(json);
    }
}
