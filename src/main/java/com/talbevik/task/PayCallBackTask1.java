package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class PayCallBackTask1 extends PayCallBackTask {

	public PayCallBackTask1(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected void onPostExecute(String result) {
		// The reply is not read; only a missing one is reported, as a timeout.
		if (result == null)
			sendMessage(0, null, 0, 0);
	}
}
