/*
 * Application class that records itself as the static instance when created. It then sets up
 * typefaces and starts the image loader unless that is already initialized.
 */
package com.talbevik.util;

import android.app.Application;

import com.talbevik.typeface.TypefaceHelper;

public class CaiyunApplication extends Application {
	private static CaiyunApplication mApplication;

	public synchronized static CaiyunApplication getInstance() {
		if (mApplication == null) {
			mApplication = new CaiyunApplication();
		}
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Overwrites any instance that getInstance created before onCreate ran.
		mApplication = this;
		TypefaceHelper.initialize(this);
		if(!UILApplication.getInitState())
			UILApplication.initImageLoader(this);
	}
}
