/*
 * Holds the server base addresses, the reassignable TOKEN and VERSION_CODE that start empty, and
 * the storage paths for images and the update package.
 */
package com.talbevik.util;

import android.os.Environment;

public class Contents {
	public static final String URL_HTTP = "http://shopserver.example";
	public static final String PIC_URL_HTTP = "http://picserver.example";
	public static final String url_image = "http://image.example/";
	public static final String url_recharge = "http://recharge.example/recharge.html";

	public static String TOKEN = "";
	public static String VERSION_CODE = "";

	/**
	 * Read once at class load; each directory path below ends with a slash, so names can be
	 * appended directly.
	 */
	public static final String HOME_DIR = Environment.getExternalStorageDirectory().getPath() + "/zteweidian/";
	public static final String imagepath = HOME_DIR + "image/";
	public static final String imagepathmemo = imagepath + "memo/";
	public static final String apkdir = HOME_DIR + "download/";
	public static final String apkpath = apkdir + "update.apk";
}
