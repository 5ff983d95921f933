/*
 * Posts a jgid to the UnfavoriteJigou action and forwards the reply text to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class UnfavoriteJigouTask extends PublicAsyncTask {

	public UnfavoriteJigouTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Jigou/UnfavoriteJigou", map(params, "jgid"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 432, whatever its ResultCode.
		sendMessage(result == null ? 0 : 432, result, 0, 0);
	}
}
