/*
 * Sends a new pay password and reports the server's answer to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ResetPayPasswordTask extends PublicAsyncTask {

	public ResetPayPasswordTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Hedou/ResetPayPassword", map(params, "newpassword"));
	}

	@Override
	protected void onPostExecute(String result) {
		// There are three outcomes: null gives 0, ResultCode "1000" gives 413, and anything else
		// gives 414.
		sendMessage(result == null ? 0 : ok(result) ? 413 : 414, result, 0, 0);
	}
}
