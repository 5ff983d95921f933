/*
 * Posts an ExpeditePay request for the order given by orderno. Any reply that is not null is
 * reported as 302, and a null reply as 0.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ExpeditePayTask extends PublicAsyncTask {

	public ExpeditePayTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/ExpeditePay", map(params, "orderno"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 302, result, 0, 0);
	}
}
