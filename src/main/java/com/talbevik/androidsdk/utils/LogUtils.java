/*
 * Forwards debug, info and error messages to android.util.Log, turning each message into text with
 * String.valueOf so that a null prints as "null".
 */
package com.talbevik.androidsdk.utils;

import android.util.Log;

public class LogUtils {
    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
