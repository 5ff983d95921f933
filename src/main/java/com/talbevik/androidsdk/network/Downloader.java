/*
 * Sends download start and cancel requests to DownloadService as intents, and provides a blocking
 * HTTP routine that saves a URL to a file. The instance methods put the URL, name, mode, notify
 * id, file type and action code under the KEY_ constants as extras, so the service has to read the
 * same keys. START_TASK_CODE or CANCEL_TASK_CODE tells the service which request it received.
 * downloadFile is static and returns one of the status codes declared here, reporting progress and
 * checking for cancellation through a NotifyFilePercentListener.
 */
package com.talbevik.androidsdk.network;

import android.content.Context;
import android.content.Intent;

import com.talbevik.talbevik.module.service.download.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * ClassName:Downloader
 * Description: 下载
 */
public class Downloader {
    public static final String AUTHORITY_ACTION_CODE = "com.newdoone.Pontex.httpdownloader";
    /**
     * 下载文件的地址, data
     */
    public static final String KEY_DOWNLOAD_URL = "url";
    /**
     * 下载文件的名称, data
     */
    public static final String KEY_DOWNLOAD_NAME = "name";
    /**
     * 下载文件的类型, data
     */
    public static final String KEY_DOWNLOAD_FILE_TYPE = "download_file_type";
    /**
     * 当前的下载状态，可能成功失败或者正在下载, data
     */
    public static final String KEY_DOWNLOAD_STATE = "download_state";
    /**
     * 当前的下载进度, data
     */
    public static final String KEY_PERCENT = "percent";
    /**
     * 当前被操作的id标志, data
     */
    public static final String KEY_NOTIFY_ID = "notify_id";
    /**
     * 当前被执行的操作的代码 ACTION_CODE, data
     */
    public static final String KEY_ACTION_CODE = "action_code";
    /**
     * 静默下载/通知下载, data
     */
    public static final String KEY_DOWNLOAD_MODE = "mode";
    /**
     * 静默下载
     */
    public static final int COMMON_MODE = 1;
    /**
     * 通知下载
     */
    public static final int NOTIFY_MODE = 2;
    /**
     * 下载失败的标志
     */
    public static final int DOWNLOAD_FAILED = 5;
    /**
     * 文件未开始下载
     */
    public static final int DOWNLOAD_NOT_START = 0;
    /**
     * 下载完成
     */
    public static final int DOWNLOAD_SUCCESS = 1;
    /**
     * 下载取消
     */
    public static final int DOWNLOAD_CANCEL = 2;
    /**
     * 下载中的标志
     */
    public static final int DOWNLOADING = 4;
    /**
     * APK文件类型标志
     */
    public static final int TYPE_APK = 1;
    /**
     * JPG文件类型标志
     */
    public static final int TYPE_JPG = 2;

    /**
     * 传入的Action_Code代表取消当前的下载
     */
    public static final int CANCEL_TASK_CODE = 100;
    /**
     * 传入的ACTION_CODE代表开启当前的下载
     */
    public static final int START_TASK_CODE = 101;
    /**
     * 无法得到文件的长度标志
     */
    public static final int CANNOT_GET_FILE_SIZE = 3;
    /**
     * 重复下载标志
     */
    public static final int DOWNLOAD_REPEAT = 6;

    /**
     * The context used to build and start service intents; it is whatever the first getInstance
     * caller passed.
     */
    private Context mContext;

    private static Downloader sHttpDownloader;

    private Downloader(Context ctx) {
        mContext = ctx;
    }

    /**
     * Creation runs under the class lock, so concurrent first calls produce one instance. The
     * context passed on any later call is ignored.
     */
    public static Downloader getInstance(Context ctx) {
        synchronized (Downloader.class) {
            if (sHttpDownloader == null) {
                sHttpDownloader = new Downloader(ctx);
            }
        }

        return sHttpDownloader;
    }

    /**
     * The mode is passed through unchanged (COMMON_MODE and NOTIFY_MODE are the declared values),
     * and no notify id or file type is added.
     */
    public void startDownload(String url, String name, int mode) {

        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(Downloader.KEY_DOWNLOAD_URL, url);
        intent.putExtra(Downloader.KEY_DOWNLOAD_NAME, name);
        intent.putExtra(Downloader.KEY_DOWNLOAD_MODE, mode);
        intent.putExtra(Downloader.KEY_ACTION_CODE, Downloader.START_TASK_CODE);
        mContext.startService(intent);
    }

    /**
     * Unlike startDownload, this fixes the mode to NOTIFY_MODE and also sends the notify id and
     * file type.
     */
    public void startDownloadInNotifyMode(String url, String name, int notifyId, int fileType) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(Downloader.KEY_DOWNLOAD_URL, url);
        intent.putExtra(Downloader.KEY_DOWNLOAD_NAME, name);
        intent.putExtra(Downloader.KEY_DOWNLOAD_MODE, NOTIFY_MODE);
        intent.putExtra(Downloader.KEY_NOTIFY_ID, notifyId);
        intent.putExtra(Downloader.KEY_DOWNLOAD_FILE_TYPE, fileType);
        intent.putExtra(Downloader.KEY_ACTION_CODE, Downloader.START_TASK_CODE);
        mContext.startService(intent);
    }

    /**
     * Only the URL and the cancel code are sent, so the service has to find the task to cancel by
     * its URL.
     */
    public void stopDownload(String url) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(Downloader.KEY_DOWNLOAD_URL, url);
        intent.putExtra(Downloader.KEY_ACTION_CODE, Downloader.CANCEL_TASK_CODE);
        mContext.startService(intent);
    }

    /**
     * 下载文件
     *
     * @param url         文件地址
     * @param path        保存地址
     * @param percentNotifier 文件下载百分比监听回调
     */
    public static int downloadFile(String url, String path, NotifyFilePercentListener percentNotifier) {
        // Stays DOWNLOAD_FAILED unless a branch below sets it, so a malformed URL or an I/O error
        // returns 5.
        int ret = DOWNLOAD_FAILED;

        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection conn = null;

        try {
            URL urlObject = new URL(url);
            conn = (HttpURLConnection) urlObject.openConnection();
            conn.setDoInput(true);
            // Allows two minutes for the connection and two minutes for each read before a timeout
            // IOException.
            conn.setConnectTimeout(120000);
            conn.setReadTimeout(120000);
            conn.setRequestProperty("accept", "*/*");
            conn.connect();
            int responceLength = conn.getContentLength();
            // A length of -1 means the size is unknown, and no percentage can be computed without
            // it. In that case nothing is read or written and CANNOT_GET_FILE_SIZE (3) is
            // returned.
            if (responceLength == -1) {
                ret = CANNOT_GET_FILE_SIZE;
            } else {
                is = conn.getInputStream();
                // Opening a FileOutputStream on the path replaces any file already there.
                fileOutputStream = new FileOutputStream(new File(path));
                byte[] buf = new byte[4096];
                int len;
                int count = 0;
                // Cancellation is checked before each read, so a cancel takes effect after the
                // current chunk of up to 4096 bytes. The listener is dereferenced here and must
                // not be null.
                while (!percentNotifier.isCanceled() && (len = is.read(buf)) != -1) {
                    count += len;
                    fileOutputStream.write(buf, 0, len);
                    // long arithmetic keeps the percentage correct for large files
                    int percent = (int) ((long) count * 100 / responceLength);
                    percentNotifier.onUpdate(percent);
                }

                // Checked again after the loop so that a loop ended by cancellation returns
                // DOWNLOAD_CANCEL rather than success. Any bytes already written stay in the file
                // at the path.
                if (percentNotifier.isCanceled()) {  // 取消下载
                    ret = DOWNLOAD_CANCEL;
                } else { // 下载完成
                    ret = DOWNLOAD_SUCCESS;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each resource is closed only if it was assigned, because an exception can be thrown
            // before any of them is opened.
            try {
                if (is != null) {
                    is.close();
                }

                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }


    /**
     * Callback for downloadFile. onUpdate receives the percentage of bytes written after each
     * chunk, and isCanceled is polled before every read and once more after the loop.
     */
    public interface NotifyFilePercentListener {
        void onUpdate(int percent);

        boolean isCanceled();
    }
}
