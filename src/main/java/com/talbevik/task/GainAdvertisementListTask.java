/*
 * Posts params under the type key to GainAdvertisementList; sendMessage receives the raw reply
 * with code 168, or 0 when post returns null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainAdvertisementListTask extends PublicAsyncTask {

	public GainAdvertisementListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GainAdvertisementList", map(params, "type"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 168, result, 0, 0);
	}
}
