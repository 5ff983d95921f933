/*
 * Runnable that fetches one image over HTTP GET, decodes it scaled down toward a size limit,
 * stores it in the application cache and notifies ImageCallback. Decoding takes two passes: a
 * bounds-only pass reads the dimensions, computeSampleSize turns them into a sample size, and the
 * stream is reset for the full decode. Any failure yields a null bitmap. That skips the cache and
 * the notification, but the URL is still removed from the executor's downloading list.
 */
package com.talbevik.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.talbevik.util.GSApplication;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Title: ImageDownloadThread.java
 * <p/>
 * Description: 图片下载Thread
 */
public class ImageDownloadThread implements Runnable {
    private int limitWith = 50;

    private int limitHeight = 50;

    private int density = 160;// DisplayMetrics.DENSITY_DEFAULT;

    private String LOG_TAG = "ImageDownloadThread";

    private String imageUrl;

    /*
     * 实例一个指定url下载的线程
     */
    public ImageDownloadThread(String imageUrl) {
        super();
        this.imageUrl = imageUrl;
    }

    /*
     * 实例一个指定url下载的线程(指定大小)
     */
    public ImageDownloadThread(String imageUrl, int limitWith, int limitHeight) {
        this(imageUrl);
        // Replaces the default 50x50 limits with the caller's.
        this.limitHeight = limitHeight;
        this.limitWith = limitWith;
    }

    @Override
    public void run() {
        Log.i(LOG_TAG, "run=" + imageUrl);
        Bitmap bm = download();

        if (bm != null) {
            // 进入缓存
            GSApplication.getInstance().getCache().put(imageUrl, bm);
            // 通知回调
            ImageCallback.getCacallbacker().notifyCallback(imageUrl);
        }

        // 从下载列表中删除
        ImageDownloadExecutor.getInstance().removefromDownloadingList(imageUrl);
    }

    Bitmap download() {
        URL url;
        HttpURLConnection conn = null;
        try {
            url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000); // 设置连接超时时间
            conn.setReadTimeout(10000); // 设置读数据超时事件
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            InputStream is = conn.getInputStream();
            // The bitmap is fully decoded here, before the finally block disconnects.
            return getBitmapformInputStream(is, url.toString());
        } catch (Exception e) {
            Log.e(LOG_TAG, "run e=" + e);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    private void close(Closeable close) {
        if (close != null) {
            try {
                close.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    Bitmap getBitmapformInputStream(InputStream ins, String url) throws IOException {
        ImageBufferedInputStream bis = null;
        Bitmap bm = null;
        try {
            bis = new ImageBufferedInputStream(ins, url);
            // The mark and reset pair lets one stream be decoded twice. The bounds pass consumes
            // bytes that the full decode must read again.
            bis.mark(0);
            BitmapFactory.Options opt = new BitmapFactory.Options();

            opt.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(bis, null, opt);
            opt.inSampleSize = computeSampleSize(opt.outWidth, opt.outHeight);

            opt.inJustDecodeBounds = false;
            // 复位InputStream，准备读取整个图像
            bis.reset();
            bm = BitmapFactory.decodeStream(bis, null, opt);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getBitmapformInputStream e=" + e);
            e.printStackTrace();
            bm = null;
        } finally {
            close(ins);
            close(bis);
        }
        return bm;
    }

    /**
     * 根据宽度和高度计算合适的sampleSize,结果满足 : destWidth/samplesize < limitWith 并且
     * destHeight/samplesize < limitHeight.不需要判断2的倍数,因为以后用SampleSize作为参数时候会取最
     * 接近二的幂的值. 比如参数为3,会取2,为10会取8.
     */
    int computeSampleSize(int destWidth, int destHeight) {
        // Integer division by the limits, then plus one. With 70x70 limits, a 400x300 image gives
        // 400/70=5 and 300/70=4; the max is 5, so the result is 6. An image smaller than both
        // limits gives 0+1=1, meaning no subsampling.
        int widthRatio = destWidth / limitWith;
        int heightRatio = destHeight / limitHeight;

        int nSampleSize = Math.max(widthRatio, heightRatio);

        nSampleSize++;

        return nSampleSize;
    }
}
