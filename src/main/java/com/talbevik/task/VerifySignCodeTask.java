/*
 * Checks a verify code for a mobile at VerifySignCode and forwards the reply text to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class VerifySignCodeTask extends PublicAsyncTask {

	public VerifySignCodeTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/VerifySignCode", map(params, "verifycode", "mobile"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 7; a null one goes as 0.
		sendMessage(result == null ? 0 : 7, result, 0, 0);
	}
}
