/*
 * Downloads one Apk to the fixed path in Contents and reports progress through DownloadController.
 * run() announces the wait state, prepares the target file, and streams the HTTP response into it.
 * On a complete download it records the size, version and file path in DownloadSharedPreferences
 * and, if "shownotify" is set, launches the installer. Its finally block always removes the URL
 * from DownloadExcutor's in-progress table, so the URL can be queued again.
 */
package com.talbevik.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbevik.util.Apk;
import com.talbevik.util.Contents;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * 下载线程
 */
public class DownloadThread implements Runnable {
    Apk apk = null;
    private boolean download = false;
    private File apkFile;
    private DownloadSharedPreferences dsp = null;
    private RandomAccessFile randomAccessFile;
    private Context mAppContext = null;

    public DownloadThread(Apk apk, Context appContext) {
	this.apk = apk;
	dsp = DownloadSharedPreferences.getInstance(appContext);
	this.mAppContext = appContext.getApplicationContext();
    }

    @Override
    public void run() {
	System.out.println("DownloadThread run");
	DownloadController.getController().notifyController(apk,
		DownloadStatus.WAIT_DOWNLOAD,mAppContext);
	try {
	    // Locking on the Apk stops two threads that share the same Apk object from writing the
	    // file at the same time.
	    synchronized (apk) {
		Boolean isEndFile = this.createRandomAccessFile();
		// createRandomAccessFile returns false whenever it does not throw, so the download always
		// runs once the file is open.
		if (!isEndFile) {
		    download(randomAccessFile);
		    close(randomAccessFile);
		}
		// Set only by download(), when the byte count matches apk.size exactly.
		if (download) {
		    DownloadSharedPreferences.getInstance(mAppContext)
			    .putStringValue("downloadedsize",
				    String.valueOf(this.apk.size));
		    DownloadSharedPreferences.getInstance(mAppContext)
			    .putStringValue("downloadedversion", this.apk.vcode);
    		    DownloadSharedPreferences.getInstance(mAppContext)
    			    .putStringValue("installurl", this.apkFile.getPath());
    		    if (DownloadSharedPreferences.getInstance(mAppContext).getBooleanValue("shownotify")){
    		    	this.installAPK();
    		    }	
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    this.close(randomAccessFile);
	    //执行完下载，从队列中删除
	    DownloadExcutor.getInstance().removeDownloadingList(apk.url);
	}
    }

    Boolean createRandomAccessFile() throws FileNotFoundException,
	    IOException {
	// Deletes any earlier file at this path, recreates it empty, and resets the recorded size and
	// version to "0" until this download succeeds.
	apkFile = new File(Contents.apkpath);
	File filedownload = new File(Contents.apkdir);
	if (!filedownload.exists()) {
		filedownload.mkdirs();
	}
	
	if (apkFile.exists()) {
		apkFile.delete();
		apkFile.createNewFile();
	} 
	// In "rwd" mode every write to the file's content is flushed synchronously to the storage
	// device.
	randomAccessFile = new RandomAccessFile(apkFile, "rwd");
	setPermission();
	
	randomAccessFile.seek(this.apk.offset);
	DownloadSharedPreferences.getInstance(mAppContext).putStringValue("downloadedsize",
		"0");
	DownloadSharedPreferences.getInstance(mAppContext).putStringValue("downloadedversion",
		"0");
	return false;
    }

    HttpURLConnection createConnection(Apk apk) throws IOException,
	    ProtocolException {
	URL url = new URL(apk.url);
	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	// Waits up to 30 s to connect and 10 s for each read; a timeout throws and is reported as
	// DOWNLOAD_FAILED.
	conn.setConnectTimeout(30000);
	conn.setReadTimeout(10000);
	conn.setRequestMethod("GET");

	conn.setDoInput(true);
	conn.connect();
	return conn;
    }

    void download(RandomAccessFile randomAccessFile) {
	HttpURLConnection conn = null;
	InputStream ins = null;
	try {
	    conn = createConnection(apk);
	    conn.getResponseCode();
	    ins = conn.getInputStream();
	    byte[] buffer = new byte[10 * 1024];
	    long sum = 0;
	    int len = -1;
	    
	    while ((len = ins.read(buffer)) != -1) {	 	
		randomAccessFile.write(buffer, 0, len);// 写到我们SD卡的文件
		
		//统计目前下了多少数据
		sum += len;
		apk.addOffset(len);
		// One DOWNLOADING notification is raised per read, so at most once per 10 KB buffer.
		DownloadController.getController().notifyController(apk,
			DownloadStatus.DOWNLOADING,mAppContext);
	    }
	    // Completeness is judged only by length: a size of 1,048,576 needs exactly that many
	    // bytes, and a shorter or longer body is reported as failed.
	    if(sum == (long)apk.size){
		    this.download = true;
		    DownloadController.getController().notifyController(apk,
			DownloadStatus.DOWNLOAD_VALID,mAppContext);
	    } else {
		DownloadController.getController().notifyController(apk,
			DownloadStatus.DOWNLOAD_FAILED,mAppContext);
	    }
	    System.out.println("download size="+sum);
	    System.out.println("apk size="+(long)apk.size);
	} catch (Exception e) {
	    DownloadController.getController().notifyController(apk,
		    DownloadStatus.DOWNLOAD_FAILED,mAppContext);
	    e.printStackTrace();
	} finally {
	    if (conn != null) {
		conn.disconnect();
	    }
	    close(ins);
	   
	}
    }

    private void close(Closeable closeble) {
	if (closeble != null) {
	    try {
		closeble.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * 安装APK
     */
    private void installAPK() {
	try {
	    Uri curUri = Uri.parse("file://" + apkFile.getPath());
	    Intent curIntent = new Intent(Intent.ACTION_VIEW);
	    curIntent.setDataAndType(curUri,
		    "application/vnd.android.package-archive");
	    // The activity is started from the application context, which Android allows only with
	    // FLAG_ACTIVITY_NEW_TASK.
	    curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    mAppContext.startActivity(curIntent);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 动态设置权限
     */
    private void setPermission() {
	try {
	    // Octal 0644 gives the owner read and write and everyone else read only. The mode is
	    // applied through reflection on android.os.FileUtils, and any failure is printed while the
	    // download carries on.
	    int filePermissions = 0644;// 设置文件读写权限
	    Class<?> fileUtilsClass = Class.forName("android.os.FileUtils");
	    Object fileUtils = fileUtilsClass.newInstance();
	    Method[] methods = fileUtilsClass.getDeclaredMethods();
	
	    for (int i = 0; i < methods.length; i++) {
		if (methods[i].getName().equals("setPermissions")) {
		    methods[i].invoke(fileUtils, apkFile.getPath(),
			    filePermissions, -1, -1);
		}
	    }
	    

        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
