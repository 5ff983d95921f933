/*
 * Routes download status changes to per-URL notifiers. Callers register a DownloadNotifier under
 * one or more URL keys, and the download thread reports each status through notifyController,
 * which looks the notifier up by the Apk's URL. The failed and complete statuses drop the
 * registration and the executor's in-progress entry before the notification is shown, so a later
 * download of the same URL starts fresh. Every notification is gated on the "shownotify"
 * preference, which reads as false when it was never set.
 */
package com.talbevik.download;

import android.content.Context;
import android.util.Log;

import com.talbevik.util.Apk;
import com.talbevik.util.GSApplication;

import java.io.File;
import java.util.Hashtable;

public class DownloadController {
    /**
     * Created eagerly and held as the single instance; the constructor is private, so
     * getController() is the only way in.
     */
    private static DownloadController controller = new DownloadController();
    private final Hashtable<String, DownloadNotifier> controllerkMap = new Hashtable<String, DownloadNotifier>();
    private String LOG_TAG = "DownloadDatabaseHelper";

    private DownloadController() {
    }
    
    /** get download handle */
    public static DownloadController getController() {
	return controller;
    }

    /**
     * regist new handle,remove previous binding.
     */
    public synchronized void registController(
	    DownloadNotifier handler, String... keys) {
	// A null or empty key list is ignored; an existing key is overwritten, so the last notifier
	// registered for a URL wins.
	if (keys == null || keys.length == 0) {
	    return;
	}
	for (String key : keys) {
	    controllerkMap.put(key, handler);
    }

    }

    public synchronized void removeController(String... key) {
	if (key == null || key.length == 0) {
	    return;
	}
	for (String k : key) {
	    controllerkMap.remove(k);
	}
    }
    
    public DownloadNotifier getController(String key) {
	return controllerkMap.get(key);
    }

    /**
     * 
     * notify handle. status
     */
    public synchronized void notifyController(Apk apk,  DownloadStatus status, Context mAppContext) {
	
 	// With no notifier registered for this URL the whole call does nothing, including the cleanup
 	// of the executor's list.
 	DownloadNotifier notifier = getController(apk.url);
	if (notifier != null) {
	    notifier.setApk(apk);
	    if (status == DownloadStatus.WAIT_DOWNLOAD) {//等待下载
		    System.out.println("notifyController WAIT_DOWNLOAD");
		    //是否显示通知栏
		    if(DownloadSharedPreferences.getInstance(mAppContext).getBooleanValue("shownotify")){
		    	 notifier.handleWaitDownload();
		    }		
	    }
	    else if (status == DownloadStatus.DOWNLOADING) {//下载中
	        //是否显示通知栏
		    if(DownloadSharedPreferences.getInstance(mAppContext).getBooleanValue("shownotify")){
		    	notifier.handleDownloading();
		    }
		   
	    }
	    else if (status == DownloadStatus.DOWNLOAD_FAILED) {//下载失败
		    System.out.println("notifyController DOWNLOAD_FAILED");
		    // Calls removeController on this same singleton while its lock is already held; Java
		    // monitors are reentrant, so this does not block.
		    DownloadController.getController().removeController(apk.url);
			DownloadExcutor.getInstance().removeDownloadingList(apk.url);
		    
			//是否显示通知栏
		    if(DownloadSharedPreferences.getInstance(mAppContext).getBooleanValue("shownotify")){
		    	notifier.handleDownloadFailed();
		    }
		    
	    }
	    else if (status == DownloadStatus.DOWNLOAD_VALID) {//下载完成
		    System.out.println("notifyController DOWNLOAD_VALID");
		    DownloadController.getController().removeController(apk.url);
		    DownloadExcutor.getInstance().removeDownloadingList(apk.url);
		    //是否显示通知栏
		    if(DownloadSharedPreferences.getInstance(mAppContext).getBooleanValue("shownotify")){
		    	notifier.handleDownLoadValid();
		    }
	    }
	}
    }
    /**
     * 删除下载文件
     * @param packageName
     */
    private void removeDownloadFile(String packageName) {
    	try {
    		 
    	    File file = GSApplication.getInstance().getFileStreamPath(packageName+".apk");
    	    if (file.exists()) {
    	        Log.i(LOG_TAG,"removeDownloadFile path="+file.getPath());
    	        file.delete();
    	    }
    	    
    	}catch(Exception e) {
    		Log.e(LOG_TAG,"removeDownloadFile e="+e);
    	}
    }
}
