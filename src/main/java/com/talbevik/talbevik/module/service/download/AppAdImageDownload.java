/*
 * Downloads ad images over HTTP and keeps decoded bitmaps in a static in-memory LRU cache. The
 * cache budget is one fifth of the VM's maximum heap, counted in kilobytes. loadImageFromRemote
 * fetches and decodes one image and writes it to a numbered file, but it does not put the result
 * in the cache; that is done only through addBitmapToChache.
 */
package com.talbevik.talbevik.module.service.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.talbevik.androidsdk.utils.SystemUtils;
import com.talbevik.talbevik.utils.BitmapUtil;
import com.talbevik.talbevik.utils.MD5Util;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 描述:  下载网络下载图片
 */
public class AppAdImageDownload {
    static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * Example: with a 256 MB max heap, maxMemory is 262144 KB and cacheSize is 52428 KB.
     */
    static int cacheSize = maxMemory / 5;
    static   int  downnumbers=0;
    static LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(cacheSize){
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Measured in KB to match cacheSize. Example: a 1000x500 ARGB_8888 bitmap has 4000
            // bytes per row and weighs 4000*500/1024 = 1953 KB.
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }
    };
    public final static void addBitmapToChache(String key,Bitmap bitmap){
        // An existing key is kept, so a second put for the same key leaves the first bitmap
        // cached.
        if(getBitmapFromChache(key) == null){
            mLruCache.put(key,bitmap);
        }
    }
    public final static Bitmap getBitmapFromChache(String key){
        return mLruCache.get(key);
    }


    public static Bitmap loadImageFromRemote(String path) throws Exception {
        // Each call increments the counter, so saved files are named griud1.jpg, griud2.jpg and so
        // on.
        downnumbers++;
        BufferedInputStream in = null;
        HttpURLConnection urlConnection = null;
        Bitmap b= null;
        try {
            // build URL
            final URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3 * 1000);
            urlConnection.setReadTimeout(5 * 1000);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(true);
            urlConnection.connect();

            // Any status other than 200 is thrown; the finally block still closes the stream and
            // disconnects.
            if (urlConnection.getResponseCode() != 200) {
                throw new RuntimeException("请求服务器错误.");
            }
            in = new BufferedInputStream(urlConnection.getInputStream());
            if(in !=null) {
                b = BitmapFactory.decodeStream(in);
                SystemUtils.savaBitmap("griud"+String.valueOf(downnumbers)+".jpg",b);
                byte[] abc = BitmapUtil.Bitmap2Bytes(b);
                MD5Util.getMD5String(abc);
            }
        }finally {

            if(in !=null) {
                in.close();
            }
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return  b;
    }

}
