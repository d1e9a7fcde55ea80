/*
 * Builds log tags by putting "qx_ad_" before a class's simple name or a given name, shortening
 * long names.
 */
package com.bravovio.ad;

public class AdTags {

    public static String tagFor(Class cls) {
        return prefixedTag(cls.getSimpleName());
    }

    private static final int prefixLength = "qx_ad_".length();

    public static String prefixedTag(String name) {
        StringBuilder sb = new StringBuilder();
        // Names over 17 characters are cut to their first 16, so a tag never exceeds 23
        // characters; a 20-character name gives a 22-character tag.
        if (name.length() > 23 - prefixLength) {
            sb.append("qx_ad_");
            name = name.substring(0, 23 - prefixLength - 1);
        } else {
            sb.append("qx_ad_");
        }
        sb.append(name);
        return sb.toString();
    }

    public static void logDebug(String message, Object... objects) {
    }

}
