/*
 * Changes the login password by posting the old and new passwords. Any reply that is not null is
 * passed on as 43, and a null reply as 0.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ChangePwdTask extends PublicAsyncTask {

	public ChangePwdTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/ChangePwd", map(params, "oldpassword", "newpassword"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 43, result, 0, 0);
	}
}
