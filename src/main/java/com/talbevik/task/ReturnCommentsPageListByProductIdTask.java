package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ReturnCommentsPageListByProductIdTask extends PublicAsyncTask {

	public ReturnCommentsPageListByProductIdTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Comment/ReturnCommentsPageListByProductId", map(params, "productid", "pageindex", "pagesize"));
	}

	@Override
	protected void onPostExecute(String result) {
		// The screen parses obj for every code, so a missing reply goes as an empty object.
		sendMessage(ok(result) ? 1001 : 1002, result == null ? "{}" : result, 0, 0);
	}
}
