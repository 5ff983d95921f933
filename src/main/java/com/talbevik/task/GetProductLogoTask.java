/*
 * Posts jgid to the Jigou GetProductLogo endpoint and hands the raw reply to sendMessage with code
 * 439, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetProductLogoTask extends PublicAsyncTask {

	public GetProductLogoTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Jigou/GetProductLogo", map(params, "jgid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 439, result, 0, 0);
	}
}
