/*
 * Process-wide registry that links image URLs to Handlers, so a finished download can be routed
 * back to the view waiting for it. Callers register a handler for each URL before the download
 * ends. notifyCallback then takes that handler out and sends it message IMAGE_DOWNLOAD_OK carrying
 * the URL.
 */
package com.talbevik.img;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Hashtable;

/*
 *    registCallback url与handle的对应
 */
public class ImageCallback {
    public static final int IMAGE_DOWNLOAD_OK = 1;
    private static ImageCallback callbacker = new ImageCallback();
    private final String LOG_TAG = "ImageCallback";

    // 图片URL与listView中的图片对象的映射Map
    // 当返回回调回来的时候能够找到对应的imageview设置bitmap
    private final Hashtable<String, Handler> callbackMap = new Hashtable<String, Handler>();

    private ImageCallback() {

    }

    public static ImageCallback getCacallbacker() {
        return callbacker;
    }

    // 注册imageView相关的url到这个回调，多个文件只要一个文件加载完成就更新
    public synchronized void registCallback(Handler handler, String... imageUrls) {
        if (imageUrls == null || imageUrls.length == 0)
            return;// 不合法的照片地址
        for (String imageUrl : imageUrls) {

            // 保存一个url对应imageview
            callbackMap.put(imageUrl, handler);
        }
    }

    public Handler getImageCallbackHandler(String url) {
        return callbackMap.get(url);
    }

    /**
     * 通知回调
     */
    public synchronized void notifyCallback(String url) {
        Log.v(LOG_TAG, "notifyCallback imageUrl=" + url);
        Handler handler = callbackMap.remove(url);
        // With no handler registered for the URL, the notification is dropped. The mapping is
        // removed from the table when notifying.
        if (handler != null) {
            Message msg = new Message();
            msg.what = IMAGE_DOWNLOAD_OK;
            msg.obj = url;
            // The message is handled on the Looper thread the Handler is bound to, not on the
            // download thread that calls this.
            handler.sendMessage(msg);
        }
    }
}
