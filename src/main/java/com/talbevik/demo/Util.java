package com.talbevik.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.talbevik.util.PictureUtil;

/**
 * Loads image-file thumbnails off the main thread.
 */
public class Util {
	private final int thumbSize;

	public Util(Context context) {
		thumbSize = context.getResources().getDisplayMetrics().widthPixels / 4;
	}

	// Decodes the file at thumbnail size and hands it to the callback on the main thread.
	public void imgExcute(final ImageView imageView, final ImgCallBack callBack, String path) {
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				return PictureUtil.compressBitmap(params[0], thumbSize, thumbSize);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				callBack.resultImgCall(imageView, result);
			}
		}.execute(path);
	}
}
