/*
 * Posts pageindex and month to GetProfitDetails and reports 0 for a null reply, 101 when ok
 * accepts it and 102 when it does not.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetProfitDetailsAsyncTask extends PublicAsyncTask {

	public GetProfitDetailsAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/GetProfitDetails", map(params, "pageindex", "month"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 101 : 102, result, 0, 0);
	}
}
