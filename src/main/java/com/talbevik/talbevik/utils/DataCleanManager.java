/*
 * Measures and empties the app's internal and external cache directories. getTotalCacheSize adds
 * both trees through the recursive getFolderSize and formats the byte total. cleanApplicationData
 * empties both caches plus any extra paths the caller passes, and the directories themselves are
 * kept.
 */
package com.talbevik.talbevik.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

//缓存大小与清除
public class DataCleanManager {
    public static String getTotalCacheSize(Context context) throws Exception {
        // getExternalCacheDir can return null when external storage is unavailable, and
        // getFolderSize counts null as 0.
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        double kb = size / 1024.0;
        // Example: 1,572,864 bytes is 1536.0 KB, which is not below 1024, so the result is 1.50MB.
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fKB", kb);
        }
        return String.format(Locale.US, "%.2fMB", kb / 1024);
    }

    public static void cleanApplicationData(Context context, String... filepath) {
        deleteFilesByDirectory(context.getCacheDir());
        deleteFilesByDirectory(context.getExternalCacheDir());
        for (String path : filepath) {
            deleteFilesByDirectory(new File(path));
        }
    }

    /**
     * A plain file adds its length, a directory adds its children recursively, and a null or
     * missing path adds nothing.
     */
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    //删除目录下的内容, 保留目录本身
    private static void deleteFilesByDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // The children go first because File.delete fails on a directory that is not
                // empty.
                deleteFilesByDirectory(f);
                f.delete();
            }
        }
    }
}
