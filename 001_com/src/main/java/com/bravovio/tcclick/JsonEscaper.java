/*
 * Escapes text for JSON string bodies that are built by hand, and supplies the tracker's upload
 * address.
 */
package com.bravovio.tcclick;

import android.content.Context;

class JsonEscaper {

    /**
     * Where the tracker posts its payload; a host of the app's domain.
     */
    private static final String UPLOAD_URL = "http://tcclick.media.example/api/upload.json";

    /**
     * Escapes text for a JSON string body (without the quotes); null gives "".
     */
    static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The eight spare chars leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        // Everything else, including '/', non-ASCII text and lone surrogate
                        // halves, is copied unchanged, which JSON strings accept.
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    static String getUploadUrl(Context context) {
        return UPLOAD_URL;
    }
}
