/*
 * Runs APK downloads on a fixed pool of three threads and keeps a URL-keyed table of downloads in
 * progress, so a URL is not queued again while its entry exists. Entries are added by execute(Apk,
 * Context) and removed by DownloadThread when it ends or by DownloadController on a final status.
 */
package com.talbevik.download;

import android.content.Context;

import com.talbevik.util.Apk;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**APK下载线程池
 */
public class DownloadExcutor  {
    
    private static DownloadExcutor excutor = new DownloadExcutor();
    private ExecutorService exec = null;
    private final int THREAD_POOL_FIX = 3;
    private Hashtable<String, DownloadThread> downloadingList = new Hashtable<String, DownloadThread>();
    
    private String LOG_TAG = "DownloadExcutor";
    
    private DownloadExcutor() {
	exec = Executors.newFixedThreadPool(THREAD_POOL_FIX);
    }
    
    public synchronized static DownloadExcutor getInstance() {
	return excutor;
    }
    
    public synchronized void execute(Runnable runable) {
	// Recreates the pool if shutdown() was called; submit() has no such check and is rejected by a
	// shut-down pool.
	if (exec.isShutdown()) {
	    exec = Executors.newFixedThreadPool(THREAD_POOL_FIX);
	}
	exec.execute(runable);
    }
    
    public synchronized void shutdown() {
    	exec.shutdown();
        }

    public synchronized void submit(Runnable runable) {
    	exec.submit(runable);
    }
    public synchronized boolean hasTask(Apk apk) {
    	return downloadingList.containsKey(apk.url);
    }
    public synchronized boolean hasThread() {
    	return downloadingList.size() > 0;
    }
   
    /**
     * 根据传入的APK信息，
     * 生成Runnable,放入线程池，
     * 使线程池执行线程
     * 
     * @param apk
     */
    public synchronized boolean execute(Apk apk, Context context) {
	if(downloadingList.containsKey(apk.url)) {
	   	return false;
	}
	DownloadThread	downloadThread = new DownloadThread(apk,context);
	execute(downloadThread);
        // The entry is added after the task is queued, but the thread's own removal needs this
        // same lock, so it cannot run before this put.
        downloadingList.put(apk.url, downloadThread);
	return true;
    }
    
    public synchronized void removeDownloadingList(String url) {
		downloadingList.remove(url);
	}
    
}
