/*
 * Runs file downloads as a started service, keeping one DownloadFile per URL in mDownloadTasks.
 * onStartCommand reads an action code from the intent. A start creates a DownloadFile and an
 * AsyncTask, and a cancel changes the file's state so the running download stops at its next
 * cancel check. Each task reports progress through an ongoing notification in mode 2 and through
 * broadcasts otherwise; in mode 2 it also checks an APK against the MD5 saved by UpdateService
 * before installing it. When a task ends, it looks for downloads still in state 4 and stops the
 * service if there are none.
 */
package com.talbevik.talbevik.module.service.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.androidsdk.utils.SystemUtils;
import com.talbevik.talbevik.Constact;
import com.talbevik.talbevik.utils.MD5Util;
import com.talbevik.talbevik.utils.NDSharedPref;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadService extends Service {
    private static final String TAG              = DownloadService.class.getSimpleName();
    /**
     * Maps each download URL to its DownloadFile. The main thread and the task threads both use
     * it, and puts and the final scan lock on the map itself.
     */
    private HashMap<String, DownloadFile> mDownloadTasks = new HashMap<>();
    /**
     * Used when a mode 2 start intent carries no "notify_id" extra.
     */
    public static final int DEFAULT_NOTIFY_ID = 10021;//通知栏id

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int serviceCode = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // Both the update directory and the ad photo directory must exist before any start or
            // cancel is handled; if either is missing, the service only shows a toast and drops
            // the intent.
            if (!SystemUtils.checkDirExists(Constact.DIR_UPDATE_PATH)) {
                Toast.makeText(getApplicationContext(), "请检查SD卡是否插入", Toast.LENGTH_SHORT).show();
            } else if (!SystemUtils.checkDirExists(Constact.DIR_AD_PHOTO_PATH)) {
                Toast.makeText(getApplicationContext(), "请检查SD卡是否插入", Toast.LENGTH_SHORT).show();

            }else {

                // 101: 开始下载, 100: 取消下载
                int actionCode = intent.getIntExtra("action_code", 101);
                String urlString = intent.getStringExtra("url");
                LogUtils.i("下载服务2",urlString);
                if (actionCode == 101) {
                    String fileName = intent.getStringExtra("name");

                    int mode = intent.getIntExtra("mode", 1);
                    int fileType = intent.getIntExtra("download_file_type", 0);
                    DownloadFile downloadFile = mDownloadTasks.get(urlString);
                    // State 4 marks a running download, so a second start for the same URL sends a
                    // broadcast with download_state 6 and creates no new task. Any other earlier
                    // state, such as finished or cancelled, is replaced by a fresh entry.
                    if (downloadFile != null && downloadFile.getState() == 4) {
                        Intent repeatIntent = new Intent("com.newdoone.Pontex.httpdownloader");
                        repeatIntent.putExtra("url", urlString);
                        repeatIntent.putExtra("download_state", 6);
                        sendBroadcast(repeatIntent);
                        LogUtils.d(TAG, "repeat download");
                    } else {
                        DownloadFile file = new DownloadFile();
                        file.setFileName(fileName);
                        file.setState(0);
                        file.setFileType(fileType);
                        synchronized (mDownloadTasks) {
                            mDownloadTasks.put(urlString, file);
                        }

                        // Mode 2 shows progress in a notification and needs an id for it; other
                        // modes report through broadcasts, and their notifyId stays 0.
                        if (mode == 2) {
                            int notifyId = intent.getIntExtra("notify_id", DEFAULT_NOTIFY_ID);
                            new DownloadTask(notifyId, mode, urlString).execute();
                        } else {
                            new DownloadTask(mode, urlString).execute();
                        }
                    }
                } else if (actionCode == 100) {
                    // Cancel only sets state 2. The running task sees it through isCanceled, and
                    // onPostExecute then deletes the file.
                    DownloadFile file = mDownloadTasks.get(urlString);
                    if (file != null) {
                        file.setState(2);
                    }
                }
            }

        }
        return serviceCode;
    }

    /**
     * Runs one download off the main thread. doInBackground returns how many downloads are still
     * in state 4, which is 0 or 1 because the scan stops at the first match; onPostExecute uses
     * that count to decide whether to stop the service.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Integer> {
        private String urlString;
        private int notifyId;
        private int mode;
        /**
         * Time of the last progress report, used to allow at most one update per second; it starts
         * at 0, so the first callback always passes.
         */
        private long lastTimeMills;

        public DownloadTask(int mode, String urlString) {
            this.mode = mode;
            this.urlString = urlString;
        }

        public DownloadTask(int notifyId, int mode, String urlString) {
            this.notifyId = notifyId;
            this.mode = mode;
            this.urlString = urlString;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            LogUtils.i(TAG, "download url: " + urlString);
            final DownloadFile file = mDownloadTasks.get(urlString);
            // Setting state 4 before the download starts is what makes a second start for this URL
            // count as a repeat.
            file.setState(4);
            int state = HttpDownloader.downloadFile(urlString, file.getFileName(), new HttpDownloader.NotifyFilePercentListener() {
                @Override
                public void onUpdate(int max) {
                    // Example: callbacks 0.3 s and 0.8 s after a report are dropped; one at 1.2 s
                    // is shown and resets the timer.
                    if (System.currentTimeMillis() - lastTimeMills > 1000) {
                        lastTimeMills = System.currentTimeMillis();
                        if (mode == 2) {
                            showNotifyView(max, notifyId, urlString);
                        } else {

                            Intent intent = new Intent("com.newdoone.Pontex.httpdownloader");
                            intent.putExtra("percent", max);
                            intent.putExtra("url", urlString);
                            intent.putExtra("download_state", 4);
                            sendBroadcast(intent);

                        }
                    }
                }

                @Override
                public boolean isCanceled() {
                    // Polled by the downloader; the cancel button in the notification sets state 2
                    // on this same DownloadFile.
                    return file.getState() == 2;
                }
            });
            LogUtils.d(TAG, "download state: " + state);
            // The downloader's result replaces state 4, so this URL no longer counts as running.
            file.setState(state);
            if (mode == 2) {
                if (state == 1) {
                    // On state 1 the notification is shown at 100% and then removed.
                    showNotifyView(100, notifyId, urlString);
                    NotificationManager ntfManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    ntfManager.cancel(notifyId);
                    try {
                        // Installs only a file of type 1 whose MD5 equals the value saved by
                        // UpdateService. Any other type, or a mismatch, sets state 5, which
                        // onPostExecute treats as a failure and deletes the file.
                        if (file.getFileType() != 1 || !NDSharedPref.getMD5Sgin()
                                .equals(MD5Util.getFileMD5String(new File(file.getFileName())))) {
                            file.setState(5);
                        } else {
                            SystemUtils.installAPK(file.getFileName());
                        }
                        // For type 2 the file is compared with the stored image MD5, and a match
                        // only prints a message.
                        if (file.getFileType() == 2 && NDSharedPref.getJPGMD5Sgin()
                                .equals(MD5Util.getFileMD5String(new File(file.getFileName())))) {
                            System.out.println("下载成功");
                        }


                    } catch (IOException e) {
                        // An IOException while hashing leaves the state at 1, so the file is
                        // neither installed nor deleted.
                        e.printStackTrace();
                    }
                }
            } else {//返回模式  内容就是接受到的下载情况
                // Broadcast mode sends the final state with the URL, so receivers can match it to
                // their request.
                Intent intent = new Intent("com.newdoone.Pontex.httpdownloader");
                intent.putExtra("url", urlString);
                intent.putExtra("download_state", state);//这里面放置的下载状态
                sendBroadcast(intent);
            }

            int downloadTaskCount = 0;
            // Scanned under the map lock because onStartCommand may add an entry on the main
            // thread while this loop runs on the worker thread.
            synchronized (mDownloadTasks) {
                Set<Map.Entry<String, DownloadFile>> set = mDownloadTasks.entrySet();
                for (Map.Entry<String, DownloadFile> entry : set) {
                    if(entry.getValue() !=null && entry.getValue().getState() == 4) {
                        downloadTaskCount++;
                        break;
                    }
                }
            }

            return downloadTaskCount;
        }



        @Override
        protected void onPostExecute(Integer result
        ) {

            if(result.intValue() == 5) {
                Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
            }

            DownloadFile downloadFile = mDownloadTasks.get(urlString);
            if (mode == 2) {
                // States 5 and 3 raise toasts only in mode 2; callers in broadcast mode get the
                // state from the earlier broadcast.
                if (downloadFile.getState() == 5) {
                    Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                } else if (downloadFile.getState() == 3) {
                    Toast.makeText(getApplicationContext(), "无法下载", Toast.LENGTH_SHORT).show();
                }
            }
            // Failed (5) and cancelled (2) downloads leave no file behind.
            if (downloadFile.getState() == 5 || downloadFile.getState() == 2) {
                deleteDownloadFile(downloadFile.getFileName());
            }
            // stopSelf runs only when no other URL is still downloading, so a running download
            // keeps the service alive.
            if (result.intValue() == 0) {
                stopSelf();
            }
        }
    }

    /**
     * Deletes the file at fullPath if it exists; a missing file is ignored.
     */
    private void deleteDownloadFile(String fullPath) {
        File file = new File(fullPath);
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }
    }



    /**
     * Builds the progress notification. Its cancel button sends an action_code 100 intent for this
     * url back to the service, and tapping the body fires an empty activity intent. Request code 0
     * with FLAG_UPDATE_CURRENT means every notification built here shares one cancel
     * PendingIntent, and each call replaces its url extra.
     */
    private void showNotifyView(int percent, int notifyId, String url) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action_code", 100).putExtra("url", url);
        PendingIntent cancelIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentAppCtation = new Intent();
        PendingIntent emptyPI = PendingIntent.getActivity(this, 0,intentAppCtation, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.update_notify_view);
        mRemoteViews.setProgressBar(R.id.download_progress, 100, percent, false);
        mRemoteViews.setTextViewText(R.id.percent_txt, String.format(getString(R.string.download_new_apk), percent + "%"));
        mRemoteViews.setOnClickPendingIntent(R.id.cancel_btn, cancelIntent);

        NotificationManager ntfManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.back_icon).setTicker(getResources().getString(R.string.start_download)).setOngoing(true).setContentIntent(emptyPI);
        Notification notification = builder.build();
        // The custom RemoteViews replaces the builder's default content, so the progress bar, the
        // percent text and the cancel button are shown.
        notification.contentView = mRemoteViews;
        // Posting again with the same notifyId updates the existing notification and does not add
        // a new one.
        ntfManager.notify(notifyId, notification);
    }
}
