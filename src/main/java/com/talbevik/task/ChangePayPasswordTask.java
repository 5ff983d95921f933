/*
 * Changes the Hedou pay password from the old one to the new one. It reports 406 or 407 depending
 * on ok, and 0 when the reply is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ChangePayPasswordTask extends PublicAsyncTask {

	public ChangePayPasswordTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Hedou/ChangePayPassword", map(params, "oldpassword", "newpassword"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 406 : 407, result, 0, 0);
	}
}
