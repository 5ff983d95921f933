/*
 * Posts a type, a mobile and an isvoice flag to VerifyPhoneNumber and forwards the reply text to
 * the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class VerifyPhoneNumberTask extends PublicAsyncTask {

	public VerifyPhoneNumberTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/VerifyPhoneNumber", map(params, "type", "mobile", "isvoice"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 5; a null one goes as 0.
		sendMessage(result == null ? 0 : 5, result, 0, 0);
	}
}
