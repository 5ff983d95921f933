/*
 * Posts params under the activityid key to GainActivityProductCategory and calls sendMessage with
 * the raw reply, code 0 when post returns null and 444 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainActivityProductCategory extends PublicAsyncTask {

	public GainActivityProductCategory(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GainActivityProductCategory", map(params, "activityid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 444, result, 0, 0);
	}
}
