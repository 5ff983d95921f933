/*
 * Fetches the activity list for a parentid and a city. Any reply that is not null is reported as
 * 227, and a null reply as 0, for the handler to parse.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainActivitiesListTask extends PublicAsyncTask {

	public GainActivitiesListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GainActivitiesList", map(params, "parentid", "city"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 227, result, 0, 0);
	}
}
