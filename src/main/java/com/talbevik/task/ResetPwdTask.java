/*
 * Resets the store password from verify code, new password and mobile, and forwards the reply text
 * to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ResetPwdTask extends PublicAsyncTask {

	public ResetPwdTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/ResetPwd", map(params, "verifycode", "password", "mobile"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 42; a null one goes as 0.
		sendMessage(result == null ? 0 : 42, result, 0, 0);
	}
}
