/*
 * Gives the SHA-1 digest of a string as hex through HashUtil.toHex; the digest is 20 bytes, which
 * makes 40 characters.
 */
package com.bravovio.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestUtils {

    /**
     * SHA-1 of the UTF-8 bytes as lower-case hex; null for null.
     */
    public static String sha1(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return HashUtil.toHex(md.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
