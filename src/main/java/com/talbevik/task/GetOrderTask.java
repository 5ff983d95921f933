/*
 * Posts orderno to GetOrder and calls sendMessage with the raw reply as code 26, or 0 when post
 * returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetOrderTask extends PublicAsyncTask {

	public GetOrderTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/GetOrder", map(params, "orderno"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 26, result, 0, 0);
	}
}
