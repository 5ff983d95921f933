/*
 * Bitmap helpers: decoding a file to fit 480x800 through PictureUtil, re-encoding as JPEG toward a
 * size cap, and JPEG encoding to bytes.
 */
package com.talbevik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitmapUtils {
	public static Bitmap decodeSampledBitmapFromFilePath(String path) {
		return PictureUtil.compressBitmap(path, 480, 800);
	}

	// Lowers the JPEG quality until the image is at most 100 KB.
	public static Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality steps through 100, 90 and so on down to 10 at the lowest; if the image is still
		// over 100 KB at 10, that result is kept.
		while (baos.size() > 100 * 1024 && quality > 10) {
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		// Decoded anew from the JPEG bytes, so the compression artifacts stay in the result.
		return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
	}

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
}
