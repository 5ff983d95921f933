package com.talbevik.talbevik;

public class URLConfig {
    private static final String HOST = "http://api.example/";
    public static final String GET_ADS_URL = HOST + "getAds";
    public static final String GET_APK_VERSION = HOST + "getApkVersion";
    //启动广告图本地路径, 与下载保存的路径一致
    public static final String AD_PIC_PATH = Constact.DIR_AD_PHOTO_PATH + "welcome.jpg";
}
