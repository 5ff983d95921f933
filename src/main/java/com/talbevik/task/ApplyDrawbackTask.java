/*
 * Posts a drawback request under the single key drawback. Any reply that is not null is reported
 * as 295, and a null reply as 0.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ApplyDrawbackTask extends PublicAsyncTask {

	public ApplyDrawbackTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/ApplyDrawback", map(params, "drawback"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 295, result, 0, 0);
	}
}
