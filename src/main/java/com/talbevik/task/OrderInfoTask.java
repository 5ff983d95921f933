/*
 * Looks up one order by its number and forwards the reply text to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class OrderInfoTask extends PublicAsyncTask {

	public OrderInfoTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/OrderInfo", map(params, "orderno"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 235, even one with a failing ResultCode.
		sendMessage(result == null ? 0 : 235, result, 0, 0);
	}
}
