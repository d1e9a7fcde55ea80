/*
 * Computes MD5 digests as lower-case hex, either of a string's UTF-8 bytes or of a file read in
 * chunks; MessageDigestUtils also uses toHex.
 */
package com.bravovio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex: of a string (used as a file name for cached files) and of a
 * file's bytes (compared with the md5 the server gives for a download).
 */
public class HashUtil {

    public static String hash(String text) {
        if (text == null) {
            return null;
        }
        MessageDigest md = md5();
        try {
            md.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            md.update(text.getBytes());
        }
        return toHex(md.digest());
    }

    /**
     * Null when the file cannot be read.
     */
    public static String getFileHash(File file) {
        // A null argument, or a path that is not a regular file such as a directory or a missing
        // file, gives null without opening anything.
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest md = md5();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads 8 KB at a time, so a large file is never held in memory all at once.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String fileMd5(File file) {
        return getFileHash(file);
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two digits, high half first, and the masks remove sign extension.
            // For example, (byte) 0xAB is -85; (b >> 4) & 0xf gives 10 and b & 0xf gives 11,
            // written as "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static MessageDigest md5() {
        try {
            // Every Java platform must provide MD5, so a missing algorithm is turned into an
            // unchecked error.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
