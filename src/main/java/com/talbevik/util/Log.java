/*
 * Wraps android.util.Log so info and error output can be turned off through the public isprint
 * flag; the one-argument i logs under tag.
 */
package com.talbevik.util;

public class Log {
	public static boolean isprint = true;
	public static String tag = "dev_two";

	public static void i(String alltag, String value) {
		if(isprint){
		android.util.Log.i(alltag, value);
		}
	}
	public static void i(Object value) {
		if(isprint){
		android.util.Log.i(tag, value.toString());
		}
	}

	public static void e(String alltag, String msg, Throwable tr) {
		if(isprint){
		android.util.Log.e(alltag, msg, tr);
		}
	}

}
