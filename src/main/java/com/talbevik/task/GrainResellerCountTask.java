/*
 * Posts jgid to the Jigou GrainResellerCount endpoint and hands the raw reply to sendMessage with
 * code 437, or 0 when it is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GrainResellerCountTask extends PublicAsyncTask {

	public GrainResellerCountTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Jigou/GrainResellerCount", map(params, "jgid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 437, result, 0, 0);
	}
}
