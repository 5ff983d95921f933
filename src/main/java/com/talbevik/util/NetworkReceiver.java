/*
 * Reacts to a broadcast by checking Wi-Fi state. When Wi-Fi is missing or unavailable, it shuts
 * down the shared DownloadExcutor.
 */
package com.talbevik.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talbevik.download.DownloadExcutor;

//继承自BroadcastReceiver的广播接收器
public class NetworkReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		//系统的网络服务
		ConnectivityManager connectMgr = 
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		//获取当前移动网络的连接情况
		connectMgr.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE); //TYPE_MOBILE 移动数据连接
		//获取当前wifi的连接情况
		NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI);// TYPE_WIFI   WIFI连接
		// getNetworkInfo returns null when the device has no Wi-Fi network type, and that case
		// also stops downloads.
		if(wifiNetInfo == null || !wifiNetInfo.isAvailable()){
			DownloadExcutor.getInstance().shutdown();
		}
	}
}
