/*
 * Posts pageindex and pagesize to GetTodayRecommed and passes the raw reply to sendMessage under
 * code 103, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetTodayRecommedTask extends PublicAsyncTask {

	public GetTodayRecommedTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/GetTodayRecommed", map(params, "pageindex", "pagesize"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 103, result, 0, 0);
	}
}
