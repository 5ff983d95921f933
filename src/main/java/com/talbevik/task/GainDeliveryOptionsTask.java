/*
 * Posts citycode and goods to GainDeliveryOptions and hands the raw reply to sendMessage with code
 * 452, or 0 when post returns null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainDeliveryOptionsTask extends PublicAsyncTask {

	public GainDeliveryOptionsTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/GainDeliveryOptions", map(params, "citycode", "goods"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 452, result, 0, 0);
	}
}
