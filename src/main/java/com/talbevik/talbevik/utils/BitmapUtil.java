/*
 * Turns a bitmap into JPEG bytes held fully in memory, ready for encoding or upload.
 */
package com.talbevik.talbevik.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the top JPEG setting, so output size is traded for fidelity.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
}
