/*
 * Posts an activity check with activityid, mobile and products, then reports the reply through
 * sendMessage with a code for its outcome.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ActivityCheckTask extends PublicAsyncTask {

	public ActivityCheckTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/ActivityCheck", map(params, "activityid", "mobile", "products"));
	}

	@Override
	protected void onPostExecute(String result) {
		// A null reply gives 0; otherwise ok picks 218 or 219.
		sendMessage(result == null ? 0 : ok(result) ? 218 : 219, result, 0, 0);
	}
}
