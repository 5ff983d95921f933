/*
 * Closes the order given by orderno. It reports 226 when ok accepts the reply and 0 in every other
 * case, with no separate code for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class CloseOrderTask extends PublicAsyncTask {

	public CloseOrderTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/CloseOrder", map(params, "orderno"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(ok(result) ? 226 : 0, result, 0, 0);
	}
}
