/*
 * Encodes a string's UTF-8 bytes as Base64 on one line with no breaks.
 */
package com.talbevik.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Util {
	public static String encodeStr(String s) {
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
