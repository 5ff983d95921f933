/*
 * Turns an image Uri into a file path, and decodes image files scaled to fit within a box.
 */
package com.talbevik.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public class PictureUtil {
	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		// Other schemes query the media store DATA column; the result is null when there is no
		// cursor or no row.
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}

	// Decodes the file scaled down to fit within width x height.
	public static Bitmap compressBitmap(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Takes the smaller integer ratio, at least 1. A 4000x3000 file for 480x800 gives min(8,
		// 3) = 3, which the decoder rounds down to 2, decoding 2000x1500.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / width, opts.outHeight / height));
		opts.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null)
			return null;
		// Keeps the aspect ratio: for 2000x1500, min(0.24, 0.53) = 0.24 gives 480x360.
		float scale = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
		if (scale >= 1)
			return bm;
		return Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * scale)),
				Math.max(1, (int) (bm.getHeight() * scale)), true);
	}

	public static Bitmap getSmallBitmap(String path) {
		return compressBitmap(path, 480, 800);
	}
}
