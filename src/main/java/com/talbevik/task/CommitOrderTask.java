/*
 * Commits an order passed under the key order. It uses the same codes as CommitOrderCyypTask, so a
 * handler cannot tell from the code which of the two sent it.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class CommitOrderTask extends PublicAsyncTask {

	public CommitOrderTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/CommitOrder", map(params, "order"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 453 : 454, result, 0, 0);
	}
}
