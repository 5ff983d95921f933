package com.talbevik.onekeyshare;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.sharesdk.framework.Platform;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分享平台选择页：底部弹出 MySharePlatformView，点击平台后按 reqData 分享
 */
public class MyPlatformListPage extends Dialog {
	private HashMap<String, Object> reqData;
	private ShareContentCustomizeCallback customizeCallback;

	public MyPlatformListPage(Context context, MySharePlatformView view, HashMap<String, Object> reqData,
			ShareContentCustomizeCallback customizeCallback) {
		super(context);
		this.reqData = reqData;
		this.customizeCallback = customizeCallback;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view.setParent(this);
		setContentView(view);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setCanceledOnTouchOutside(true);
	}

	public void finish() {
		dismiss();
	}

	public void onPlatformIconClick(View v, ArrayList<Object> platforms) {
		for (Object obj : platforms) {
			Platform platform = (Platform) obj;
			Platform.ShareParams sp = new Platform.ShareParams(new HashMap<String, Object>(reqData));
			if (customizeCallback != null) {
				customizeCallback.onShare(platform, sp);
			}
			platform.share(sp);
		}
		finish();
	}
}
