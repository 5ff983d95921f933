/*
 * Changes the bound phone number by posting the new mobile with its verifycode. Any reply that is
 * not null is reported as 97.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ChangePhoneNumTask extends PublicAsyncTask {

	public ChangePhoneNumTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/ChangePhoneNum", map(params, "mobile", "verifycode"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 97, result, 0, 0);
	}
}
