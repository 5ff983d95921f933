/*
 * Posts productids to the Coupon GrainCard endpoint and calls sendMessage with the raw reply as
 * code 225, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GrainCardAsyncTask extends PublicAsyncTask {

	public GrainCardAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Coupon/GrainCard", map(params, "productids"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 225, result, 0, 0);
	}
}
