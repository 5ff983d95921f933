/*
 * Posts mobile, verify code and the password pair to VerifyPassword and forwards the reply text to
 * the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class VerifyPasswordTask extends PublicAsyncTask {

	public VerifyPasswordTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/VerifyPassword", map(params, "mobile", "verifycode", "password", "repassword"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 1; a null one goes as 0.
		sendMessage(result == null ? 0 : 1, result, 0, 0);
	}
}
