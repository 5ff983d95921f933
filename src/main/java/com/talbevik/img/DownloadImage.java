/*
 * Shows a network image in an ImageView. A bitmap already in the application cache is set at once.
 * Otherwise ImageCache is asked for it at 70x70, and an ImageHandler bound to the view is
 * registered under the URL so it can set the bitmap once ImageCallback reports the download.
 */
package com.talbevik.img;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.talbevik.util.GSApplication;

/**
 * Title: DownloadImage.java
 * <p/>
 * Description: 根据图片url加载图片类
 */
public class DownloadImage {
    private ImageView mImageview;

    //指定大小
    private int width = 70;
    private int height = 70;

    public void loadimage(View view, String picUrl, ImageView imageview) {
        mImageview = imageview;
        Bitmap bmp = GSApplication.getInstance().getCache().get(picUrl);

        System.out.println("bmp" +bmp);

        if (bmp == null) {
            // 获取图片
            ImageCache.getCache().getBitmap(picUrl,width, height);

            ImageCallback.getCacallbacker().registCallback(
                    new ImageHandler(mImageview),picUrl);

        } else {
            mImageview.setImageBitmap(bmp);
        }
    }
}
