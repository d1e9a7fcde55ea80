/*
 * MD5 helpers that hash a string to raw bytes or to lowercase hex, plus a thin wrapper over Log.i.
 */
package com.sysato.tv.tvsdk.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	public static void logInfo(String tag, String info) {
		Log.i(tag, info);
	}

	/**
	 * Hex format MD5 value of string.
	 */
	public static String md5Hex(String string) {
		try {
			StringBuilder result = new StringBuilder();
			byte b[] = md5Bytes(string);
			for (byte aB : b) {
				// %02x prints each byte as two unsigned digits, so (byte)-1 gives ff and 16 bytes
				// give 32 characters.
				result.append(String.format("%02x", aB));
			}
			return result.toString();
		} catch (Exception e) {
			// Any exception, such as a null string, yields this fixed constant.
			return "d41d8cd98f00b204e9800998ecf8437e";
		}
	}

	/**
	 * Return MD5 value of string with byte format.
	 */
	public static byte[] md5Bytes(String string) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			// getBytes uses the platform default charset, which decides how non-ASCII input is
			// hashed.
			digest.update(string.getBytes());
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			return new byte[0];
		}
	}

}
