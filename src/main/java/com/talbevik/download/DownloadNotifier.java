/*
 * Shows download progress as status-bar notifications for one Apk by implementing the four
 * DownloadStatus callbacks. Each callback builds a notification titled with the Apk name, with a 0
 * to 100 progress bar and a green blinking light. All four use the same tag (the app package name)
 * and id 0, so every update replaces the previous notification instead of stacking. Only the
 * completion notification carries a content intent, which opens the file at Contents.apkpath in
 * the package installer. DownloadController swaps in the current Apk before each callback, so the
 * progress reflects its latest offset.
 */
package com.talbevik.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talbevik.R;
import com.talbevik.util.Apk;
import com.talbevik.util.Contents;

import java.io.File;

@SuppressLint("NewApi")
public class DownloadNotifier implements DownloadStatus.DownloadHandler {

	Context appContext = null;
	Apk apk = null;

	public DownloadNotifier(Apk apk, Context appContext) {
		this.apk = apk;
		// Keeps the application context rather than the caller's, so a notifier held in the
		// controller's map does not hold on to an Activity.
		this.appContext = appContext.getApplicationContext();
	}

	public void setApk(Apk apk) {
		this.apk = apk;
	}

	@Override
	public void handleDownLoadValid() {
		// 声明NotificationManager
		NotificationManager mNotification = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(appContext)
				.setProgress(100, 100, false)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(getPendingIntallIntent(appContext))
				.setTicker(apk.name)
				.setContentText(
						appContext
								.getString(R.string.DownloadNotifier_download_finish))
				.setContentTitle(apk.name).setWhen(0L).getNotification();

		// Green light, 300 ms on and 1000 ms off; FLAG_SHOW_LIGHTS is needed for these fields to
		// take effect.
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		mNotification.notify(appContext.getPackageName(), 0, notification);

	}

	@Override
	public void handleDownloading() {
		// 声明NotificationManager
		NotificationManager mNotification = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		//计算下载进度
		 int completesize = (int) (apk.offset *100L / apk.size);
		 
		 //判断完成进度显示文字
		 String progressTitle = appContext.getString(R.string.DownloadNotifier_downloading)+completesize+"%)" ;

		Notification notification = new Notification.Builder(appContext)
				.setProgress(100, completesize, false)
				.setSmallIcon(R.drawable.ic_launcher).setTicker(apk.name)
				.setContentText( progressTitle)
				.setContentTitle(apk.name).setWhen(0L).getNotification();

		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		mNotification.notify(appContext.getPackageName(), 0, notification);

	}

	@Override
	public void handleWaitDownload() {
		NotificationManager mNotification = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		//等待下载显示文字
		 String progressTitle = appContext.getString(R.string.DownloadNotifier_download_pre);
		Notification notification = new Notification.Builder(appContext)
		.setProgress(100, 0, false)
		.setSmallIcon(R.drawable.ic_launcher).setTicker(apk.name)
		.setContentText(progressTitle)
		.setContentTitle(apk.name).setWhen(0L).getNotification();

notification.ledARGB = 0xff00ff00;
notification.ledOnMS = 300;
notification.ledOffMS = 1000;
notification.flags |= Notification.FLAG_SHOW_LIGHTS;

mNotification.notify(appContext.getPackageName(), 0, notification);

	}

	@Override
	public void handleDownloadFailed() {
		NotificationManager mNotification = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		//计算下载进度
		 int completesize = (int) (apk.offset *100L / apk.size);
		 
		 
		Notification notification = new Notification.Builder(appContext)
				.setProgress(100,  completesize, false)
				.setSmallIcon(R.drawable.ic_launcher).setTicker(apk.name)
				.setContentText(
						appContext
								.getString(R.string.DownloadNotifier_download_fail))
				.setContentTitle(apk.name).setWhen(0L).getNotification();

		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		mNotification.notify(appContext.getPackageName(), 0, notification);

	}

	private static Bitmap getResBitmap(Context context, int id) {
		return null;
	}

	private PendingIntent getPendingIntallIntent(Context context) {
		// Points at the fixed download location, not at anything stored in this notifier's Apk.
		File apkfile = new File(Contents.apkpath);
		
		Uri curUri = Uri.parse("file://" + apkfile.getPath());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(curUri, "application/vnd.android.package-archive");
		// NEW_TASK lets the installer activity start from a PendingIntent fired outside any
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		return pendingIntent;
	}

}
