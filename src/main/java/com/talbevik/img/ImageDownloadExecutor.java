/*
 * Singleton that runs image downloads on a fixed pool of five threads. It keeps a list of URLs in
 * flight so the same URL is not queued twice. The URL-based execute overloads skip a URL already
 * in the list; otherwise they queue an ImageDownloadThread and record the URL. That thread calls
 * removefromDownloadingList when it ends.
 */
package com.talbevik.img;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloadExecutor {
	private static ImageDownloadExecutor excutor = new ImageDownloadExecutor();

    private final int THREAD_POOL_FIX = 5;

    private ExecutorService exec = Executors.newFixedThreadPool(THREAD_POOL_FIX);

    private final String LOG_TAG = "ImageCallback";

    private List<String> downloadingList = new LinkedList<String>();

    private ImageDownloadExecutor() {

    }

    public static ImageDownloadExecutor getInstance() {
        return excutor;
    }

    public synchronized void execute(Runnable r) {
        exec.execute(r);
    }

    public synchronized void shutdown() {
        exec.shutdown();
    }

    public synchronized void submit(Runnable r) {
        exec.submit(r);
    }

    /*
     * 执行下载线程
     */
    public synchronized void execute(String imageUrl) {
        // 检查是否正在下载
        if (downloadingList.indexOf(imageUrl) != -1)
            return;// 正在下载，返回
        ImageDownloadThread imageDownloadThread = new ImageDownloadThread(imageUrl);
        execute(imageDownloadThread);
        // The URL is added after queueing, yet a fast task cannot remove it first.
        // removefromDownloadingList needs this instance's lock, which is held until this method
        // returns.
        downloadingList.add(imageUrl);
    }

    /*
     * 执行下载线程(指定大小)
     */
    public synchronized void execute(String imageUrl, int with, int height) {
        // 检查是否正在下载
        if (downloadingList.indexOf(imageUrl) != -1) {
            Log.i(LOG_TAG, "ImageDownloadExecutor imageUrl=" + imageUrl);
            return;// 正在下载，返回
        }
        // with and height become the thread's size limits for subsampling.
        ImageDownloadThread imageDownloadThread = new ImageDownloadThread(imageUrl, with, height);
        execute(imageDownloadThread);
        downloadingList.add(imageUrl);
    }

    /*
     * 删除
     */
    public synchronized void removefromDownloadingList(String imageUrl) {
        downloadingList.remove(imageUrl);
    }
}
