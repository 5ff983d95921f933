/*
 * Posts an Expedite request for the order given by orderno. Any reply that is not null is reported
 * as 304, and a null reply as 0.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ExpediteTask extends PublicAsyncTask {

	public ExpediteTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/Expedite", map(params, "orderno"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 304, result, 0, 0);
	}
}
