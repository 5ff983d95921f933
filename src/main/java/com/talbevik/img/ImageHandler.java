/*
 * Handler that reacts to what 1, which is ImageCallback's IMAGE_DOWNLOAD_OK. It looks up the
 * bitmap cached under the URL in msg.obj, shows it in its ImageView and tags the view with that
 * URL. It runs on the Looper of the thread that created it.
 */
package com.talbevik.img;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.talbevik.util.GSApplication;

/*
 * 图片下载完成后，从cache中取出图片显示在imageview中，图片url作为tag设置在imageview中
 */
public class ImageHandler extends Handler {
    ImageView iv = null;
    private String LOG_TAG = "ImageHandler";

    public ImageHandler(ImageView image) {
        iv = image;
    }

    public void handleMessage(Message msg) {
        Log.i(LOG_TAG, "handleMessage obj=" + (String) msg.obj + ",what=" + msg.what);
        if (msg.what == 1) {
            Bitmap bp = GSApplication.getInstance().getCache().get((String) msg.obj);
            // A null from the cache leaves the view unchanged.
            if (bp != null && iv != null) {
                iv.setImageBitmap(bp);
                iv.setTag(msg.obj);
                iv.invalidate();
            }
        }
    }
}
