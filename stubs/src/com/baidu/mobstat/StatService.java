// Stand-in for Baidu Mobstat: the statistics calls the app makes; nothing is recorded or sent.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    /**
     * The key is ignored; Baidu Mobstat files the app's statistics under it.
     */
    public static void setAppKey(String appKey) {
    }

    public static void setSessionTimeOut(int seconds) {
    }

    public static void setDebugOn(boolean debug) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(Context context, String page) {
    }

    public static void onPageEnd(Context context, String page) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEventStart(Context context, String eventId, String label) {
    }

    public static void onEventEnd(Context context, String eventId, String label) {
    }
}
