/*
 * Posts pageindex and pagesize to GainFavoriteJigouList and passes the raw reply to sendMessage
 * under code 433, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainFavoriteJigouListTask extends PublicAsyncTask {

	public GainFavoriteJigouListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Jigou/GainFavoriteJigouList", map(params, "pageindex", "pagesize"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 433, result, 0, 0);
	}
}
