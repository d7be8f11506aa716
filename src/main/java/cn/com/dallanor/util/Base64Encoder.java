/*
 * Encodes a string's ISO-8859-1 bytes as one Base64 line without breaks; characters outside
 * Latin-1 become '?' first.
 */
package cn.com.dallanor.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64编码，字符串按ISO-8859-1取字节
 */
public class Base64Encoder {

	public static String encode(String str) {
		return Base64.encodeToString(str.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
	}
}
