/*
 * Posts payorderno to the Pay HebaoPayCallBack endpoint and calls sendMessage with the reply as
 * code 446, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class HebaoPayCallBackTask extends PublicAsyncTask {

	public HebaoPayCallBackTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Pay/HebaoPayCallBack", map(params, "payorderno"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 446, result, 0, 0);
	}
}
