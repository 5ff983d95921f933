/*
 * Holds app-wide state: a list of registered activities, a static login map and a lazily fetched
 * image cache. onCreate sets up the image loader, typefaces and crash handler, creates the storage
 * directories, and only then stores itself as the static instance. Screens register through
 * addActivity. Both exit methods finish every registered activity and cancel the app notification,
 * and the no-argument form also ends the process. Each getLoginvalue call rereads the login values
 * from shared preferences and replaces the static map.
 */
package com.talbevik.util;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.sharesdk.framework.ShareSDK;

import com.talbevik.img.ImageCache;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

	/**
	 * @Title: GSApplication.java
	 * @Description: 为应用提供一些全局变量 
	 */
	public class GSApplication extends com.talbevik.talbevik.AppMgr {
		/**
		 * Set at the end of onCreate. getInstance builds a new object only while this is still
		 * null, so callers after onCreate get the running application.
		 */
		private static GSApplication instance = null;
		public static HashMap<String, Object> loginvalue = new HashMap<String, Object>();
		private static ImageCache cache = null;
		
		public static synchronized GSApplication getInstance() {
			if (instance == null)
				instance = new GSApplication();
			return instance;
		}

		private List<Activity> mLists = new LinkedList<Activity>();

		public GSApplication() {
		}

		public void addActivity(Activity activity) {
			mLists.add(activity);
		}
		
		/**
		 * Matches the exact runtime class, so a subclass of the given class does not count. An
		 * empty list returns false.
		 */
		public boolean isActivityExist(Class<?> activity) {
			boolean isExist = false;
			Iterator<Activity> it = mLists.iterator();
			while (it.hasNext()) {
				Activity tmp = it.next();
				if (tmp.getClass().equals(activity)) {
					isExist = true;
					break;
				}
			}
			return isExist;
		}

		/**
		 * System.exit sits in finally, so the process ends even when finishing an activity or
		 * cancelling the notification throws.
		 */
		public void exit() {
			try {

				for (Activity activity : mLists) {

					if (activity != null) {
						activity.finish();
					}

				}
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(getPackageName(), 0);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				System.exit(0);
			}
		}

		/**
		 * Same steps as exit(), but it gets the notification service from the given context and
		 * leaves the process running.
		 */
		public void exit(Context context) {
			try {

				for (Activity activity : mLists) {

					if (activity != null) {
						activity.finish();
					}

				}
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(context.getPackageName(), 0);

			} catch (Exception e) {
				e.printStackTrace();
			} 
		}

		@Override
		public void onLowMemory() {
			ShareSDK.stopSDK(this);
			super.onLowMemory();
			System.gc();
		}

		@Override
		public void onCreate() {
			super.onCreate();
			UILApplication.initImageLoader(this);
			com.talbevik.typeface.TypefaceHelper.initialize(this);
			GSHandler crashHandler=GSHandler.getInstance();
			crashHandler.init(this);
			File fileapp = new File(Contents.HOME_DIR);
			Log.i("GSApplication", "-GSApplication-fileapp"+fileapp);
			File filememo = new File(Contents.imagepathmemo);
			File filedownload=new File(Contents.apkdir);
			if (!fileapp.exists()) {
				fileapp.mkdirs();
			}
			if (!filememo.exists()) {
				filememo.mkdirs();
			}
			if (!filedownload.exists()) {
				filedownload.mkdirs();
			}
			
			// Assigned last, so a getLoginvalue() call made during the steps above would still see
			// the earlier instance.
			instance = this;
		}

		public static HashMap<String, Object> getLoginvalue() {
			// Reads through the static instance, so it depends on onCreate having run. It builds a
			// fresh map from the ' username' and ' password' keys, which discards anything passed
			// to setLoginvalue.
			SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper
					.getInstance(instance);
			loginvalue = new HashMap<String, Object>();
			loginvalue.put("username",
					sharedPreferencesHelper.getStringValue(" username"));
			loginvalue.put("password",
					sharedPreferencesHelper.getStringValue(" password"));
			
			Log.i("username"+loginvalue.get("username"));
			
			return loginvalue;
		}

		public static HashMap<String, Object> getLoginvalue(Context contenxt) {
			SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper
					.getInstance(contenxt);
			loginvalue = new HashMap<String, Object>();
			loginvalue.put("username",
					sharedPreferencesHelper.getStringValue(" username"));
			loginvalue.put("password",
					sharedPreferencesHelper.getStringValue(" password"));
			Log.i("username"+loginvalue.get("username"));
			return loginvalue;
		}

		/**
		 * @Description: 更改应用启动之初的loginvalue数据。
		 * 
		 * @param: @param loginvalue
		 * @return: void
		 */
			public static void setLoginvalue(
					HashMap<String, Object> loginvalue) {
				GSApplication.loginvalue = loginvalue;
			}

			
			/**
			 * A value of 0 means the code has not been read yet or the lookup failed, so a failed
			 * lookup is retried on the next call.
			 */
			private int vsersioncode =0;
			public int getVersionCode(Context cxt) {
				if(vsersioncode != 0){
					return vsersioncode;
				}
			    int version = 0; 
			    try { 
			    	vsersioncode = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 
										PackageManager.GET_SIGNATURES).versionCode;
			        version = vsersioncode;
			    } catch (PackageManager.NameNotFoundException e) { 
			    	vsersioncode = 0;
			    	e.printStackTrace(); 
			    } 
			    return version;
			}
			
			public ImageCache getCache() {
				if(cache == null)
					cache = ImageCache.getCache();
				return cache;
			}
			
			public  String getVersionName(Context cxt) {  
			    String string = "";  
			    try {  
			        // Prefixes the version name with V, so 2.1 gives V2.1. A failed lookup gives
			        // an empty string.
			        string = "V"+cxt.getPackageManager().getPackageInfo(cxt.getPackageName(),  
			                PackageManager.GET_SIGNATURES).versionName;  
			    } catch (PackageManager.NameNotFoundException e) {  
			        string = "";
						e.printStackTrace();  
			    }   
			    return string;  
			}

	}
