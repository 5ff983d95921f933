/*
 * Starts recovery of the login password, posting a type and a mobile number. Any reply that is not
 * null is reported as 41, and a null reply as 0.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ForgetPwdTask extends PublicAsyncTask {

	public ForgetPwdTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/ForgetPwd", map(params, "type", "mobile"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 41, result, 0, 0);
	}
}
