/*
 * Asks whether IVR can be used, posting only the keyless base map. It reports 447 for any reply
 * that is not null, and 0 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class CanUseIvrTask extends PublicAsyncTask {

	public CanUseIvrTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/CanUseIvr", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 447, result, 0, 0);
	}
}
