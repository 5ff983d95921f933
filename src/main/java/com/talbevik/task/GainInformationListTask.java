/*
 * Posts params to GainInformationList without named keys and reports the raw reply with code 228,
 * falling back to 0 when it is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainInformationListTask extends PublicAsyncTask {

	public GainInformationListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GainInformationList", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 228, result, 0, 0);
	}
}
