/*
 * Callback that hands back a bitmap together with its target ImageView.
 */
package com.talbevik.demo;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImgCallBack
{
    void resultImgCall(ImageView imageView, Bitmap bitmap);
}
