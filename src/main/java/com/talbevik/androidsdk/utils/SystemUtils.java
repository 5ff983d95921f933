/*
 * Static helpers built on the application context from AppMgr: package version lookups, a network
 * check, directory creation, APK install, saving and rotating bitmaps, EXIF orientation, recursive
 * deletion and data for the share grid. The version and EXIF lookups return a neutral value (0 or
 * the empty string) instead of throwing.
 */
package com.talbevik.androidsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.talbevik.talbevik.AppMgr;
import com.talbevik.talbevik.Constact;
import com.talbevik.talbevik.utils.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemUtils {
    private static final String TAG = "SystemUtils";

    public static int getVersionCode() {
        Context context = AppMgr.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Returns 0 when the package info cannot be read.
            return 0;
        }
    }

    public static String getVersion() {
        Context context = AppMgr.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isEmpty(String str) {
        // Text made only of whitespace counts as empty.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppMgr.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no connectivity service and having no active network both count as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    //目录不存在时创建
    public static boolean checkDirExists(String dir) {
        File file = new File(dir);
        // mkdirs also creates missing parents; false means the path could not be made a directory,
        // e.g. when a plain file already has that name.
        return file.isDirectory() || file.mkdirs();
    }

    public static void installAPK(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Needed because the installer is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppMgr.getContext().startActivity(intent);
    }

    public static void savaBitmap(String fileName, Bitmap bitmap) {
        // Does nothing for a null bitmap or when the folder cannot be created.
        if (bitmap == null || !checkDirExists(Constact.DIR_FILE_PATH)) {
            return;
        }
        try {
            // fileName is appended directly to Constact.DIR_FILE_PATH, with no separator added.
            FileOutputStream out = new FileOutputStream(Constact.DIR_FILE_PATH + fileName);
            // Saved as JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            LogUtils.e(TAG, "savaBitmap: " + e);
        }
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix m = new Matrix();
        // Rotates about the bitmap's center; at 90 degrees a 400×300 bitmap becomes 300×400.
        m.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        // createBitmap can return the same object, so the source is recycled only when a new one
        // was made; afterwards callers must use only the returned bitmap.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    //照片的EXIF方向(度)
    public static int getExifOrientation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored and all other orientation values count as no rotation.
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        return BitmapUtil.Bitmap2Bytes(bitmap);
    }

    //删除文件或目录
    public static void clearCaches(File file) {
        // Children are deleted first, so each directory is empty when its own delete runs; the
        // passed file or folder itself is removed too.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    clearCaches(f);
                }
            }
        }
        file.delete();
    }

    //分享栏数据
    public static void getData(List<Map<String, Object>> list, int[] icons, String[] texts) {
        // icons and texts are parallel arrays, and texts must be at least as long as icons.
        // Entries are appended to list, which is not cleared first.
        for (int i = 0; i < icons.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(Constact.HUILIFE_GRID_FROM[0], icons[i]);
            map.put(Constact.HUILIFE_GRID_FROM[1], texts[i]);
            list.add(map);
        }
    }
}
