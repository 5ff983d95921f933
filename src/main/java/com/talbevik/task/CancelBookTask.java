/*
 * Cancels a saved address by its consignee_id. It reports 190 when ok accepts the reply, 191 when
 * ok rejects it, and 0 when the reply is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class CancelBookTask extends PublicAsyncTask {

	public CancelBookTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Address/CancelBook", map(params, "consignee_id"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 190 : 191, result, 0, 0);
	}
}
