/*
 * Posts params with no named keys to GainHomePageButtonControl; sendMessage receives the reply
 * with code 451, or 0 when post returns null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainHomePageButtonControlTask extends PublicAsyncTask {

	public GainHomePageButtonControlTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GainHomePageButtonControl", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 451, result, 0, 0);
	}
}
