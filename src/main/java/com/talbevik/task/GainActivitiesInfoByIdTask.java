/*
 * Fetches the details of one activity by its activityid. Any reply that is not null is reported as
 * 450, and a null reply as 0, for the handler to parse.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainActivitiesInfoByIdTask extends PublicAsyncTask {

	public GainActivitiesInfoByIdTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GainActivitiesInfoById", map(params, "activityid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 450, result, 0, 0);
	}
}
