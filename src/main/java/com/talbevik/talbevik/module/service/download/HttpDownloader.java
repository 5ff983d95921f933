/*
 * Sends start and cancel requests to DownloadService as Intents, and offers a static, blocking
 * routine that streams an HTTP resource into a local file. The string keys and int codes below are
 * the shared vocabulary between callers and the service: the keys name Intent extras and the codes
 * say which action is wanted or how a download ended. getInstance keeps one instance bound to the
 * first Context it receives. downloadFile runs on the caller's thread and reports progress and
 * takes cancellation through a NotifyFilePercentListener.
 */
package com.talbevik.talbevik.module.service.download;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载更新APK文件
 */
public class HttpDownloader {
    // 不需要使用Notification对下载过程进行提示
    public static final int COMMON_MODE = 1;
    // 需要使用Notification对下载过程进行提示
    public static final int NOTIFY_MODE = 2;

    /**
     * Extra names put on the Intents built by the start and stop methods below.
     */
    public static final String KEY_DOWNLOAD_URL = "url";
    public static final String KEY_DOWNLOAD_MODE = "mode";
    public static final String KEY_DOWNLOAD_NAME = "name";
    public static final String KEY_NOTIFY_ID = "notify_id";
    public static final String KEY_PERCENT = "percent";

    public static final String KEY_DOWNLOAD_STATE = "download_state";
    public static final String KEY_ACTION_CODE = "action_code";

    public static final String AUTHORITY_ACTION_CODE = "com.newdoone.Pontex.httpdownloader";

    public static final String KEY_DOWNLOAD_FILE_TYPE = "download_file_type";// 下载文件类型
    public static final int TYPE_APK = 1;
    public static final int TYPE_JPG = 2;

    /**
     * Stored under KEY_ACTION_CODE so the service can tell a start request from a cancel request
     * that arrives through the same startService call.
     */
    public static final int START_TASK_CODE = 0x65;
    public static final int CANCEL_TASK_CODE = 0x64;

    /**
     * Status codes; downloadFile returns SUCCESS, CANCEL, CANNOT_GET_FILE_SIZE or FAILED.
     */
    public static final int DOWNLOAD_SUCCESS = 1;
    public static final int DOWNLOAD_CANCEL = 2;
    public static final int CANNOT_GET_FILE_SIZE = 3;
    public static final int DOWNLOADING = 4;
    public static final int DOWNLOAD_FAILED = 5;
    public static final int DOWNLOAD_REPEAT = 6;
    public static final int DOWNLOAD_NOT_START = 0;

    private Context mContext ;
    private static HttpDownloader sHttpDownloader = null;

    private HttpDownloader(Context ctx) {
        this.mContext = ctx;
    }

    public static HttpDownloader getInstance(Context ctx) {
        // Locking on the class makes concurrent first calls create a single instance; later calls
        // ignore their ctx argument.
        synchronized (HttpDownloader.class) {
            if (null == sHttpDownloader) {
                sHttpDownloader = new HttpDownloader(ctx);
            }
            return sHttpDownloader;
        }
    }


    /**
     * 开始下载服务
     * @param url 文件URL地址
     * @param name 保存到手机上的文件名称
     * @param mode 下载模式
     */
    public void startDownload(String url, String name, int mode) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(KEY_DOWNLOAD_URL, url);
        intent.putExtra(KEY_DOWNLOAD_NAME, name);
        intent.putExtra(KEY_DOWNLOAD_MODE, mode);
        intent.putExtra(KEY_ACTION_CODE, START_TASK_CODE);
        mContext.startService(intent);
    }

    public void startDownloadInNotifyMode(String url, String name, int notify_id,
                                          int download_type) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(KEY_DOWNLOAD_URL, url);
        intent.putExtra(KEY_DOWNLOAD_NAME, name);
        // The mode is fixed to NOTIFY_MODE here, and the notification id and file type are added,
        // unlike startDownload.
        intent.putExtra(KEY_DOWNLOAD_MODE, NOTIFY_MODE);
        intent.putExtra(KEY_NOTIFY_ID, notify_id);
        intent.putExtra(KEY_DOWNLOAD_FILE_TYPE, download_type);
        intent.putExtra(KEY_ACTION_CODE, START_TASK_CODE);
        mContext.startService(intent);
    }

    /**
     * Only the URL and the cancel code are sent, so the URL is what identifies the task to cancel.
     */
    public void stopDownload(String url) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(KEY_DOWNLOAD_URL, url);
        intent.putExtra(KEY_ACTION_CODE, CANCEL_TASK_CODE);
        mContext.startService(intent);
    }

    /**
     * @method downloadFile
     * @comment 下载文件主函数
     */
    public static int downloadFile(String url, String name, NotifyFilePercentListener err) {

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection urlConnection = null;
        int per = 0;
        int length = 0;
        try {
            URL myurl = new URL(url);
            urlConnection = (HttpURLConnection) myurl.openConnection();
            urlConnection.setDoInput(true);
            // A connect or read stall longer than 3 seconds throws an IOException, which ends in
            // DOWNLOAD_FAILED.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.connect();
            length = urlConnection.getContentLength();
            // getContentLength gives -1 when the response states no length, and percent can't be
            // computed, so the method returns before any file is created; finally still
            // disconnects.
            if (-1 == length) {
                return CANNOT_GET_FILE_SIZE;// 无法获取文件大小
            }
            inputStream = urlConnection.getInputStream();
            // 获得文件路径
            File filed = new File(name);
            // name is used as the full file path; an existing file there is overwritten.
            fileOutputStream = new FileOutputStream(filed);
            int temp = 0;
            byte[] data = new byte[1024 * 4];
            // Cancellation is polled before each read, so it takes effect at most one 4 KB chunk
            // later.
            while (!err.isCanceled() && (temp = inputStream.read(data)) != (-1)) {
                per += temp;
                fileOutputStream.write(data, 0, temp);
                // The multiplication is done in long so per * 100 cannot overflow for files past
                // about 21 MB; e.g. 4096 of 10000 bytes gives 40.
                int percent_now = (int) ((per * 100L) / length);
                // 更新下载百分比
                err.onUpdate(percent_now);
            }
            // A cancelled download leaves the partial file on disk.
            return err.isCanceled() ? DOWNLOAD_CANCEL : DOWNLOAD_SUCCESS;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when an exception was caught above.
        return DOWNLOAD_FAILED;
    }

    /**
     * onUpdate receives a 0 to 100 percent after every chunk, and isCanceled is polled before each
     * read and once after the loop.
     */
    public interface NotifyFilePercentListener {
        void onUpdate(int fpercent);

        boolean isCanceled();
    }
}
