/*
 * Registers a store from mobile, verify code, password, repeated password and invite code, and
 * forwards the reply text to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class RegisterStoreTask extends PublicAsyncTask {

	public RegisterStoreTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/RegisterStore", map(params, "mobile", "verifycode", "password", "repassword", "invitecode"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 216; a null one goes as 0.
		sendMessage(result == null ? 0 : 216, result, 0, 0);
	}
}
