/*
 * Posts pageindex, pagesize and type to GainMyOrder; a null reply gives code 0, one that ok
 * accepts gives 258, any other 259, matching GainBuyerOrderTask.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainMyOrderTask extends PublicAsyncTask {

	public GainMyOrderTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/GainMyOrder", map(params, "pageindex", "pagesize", "type"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 258 : 259, result, 0, 0);
	}
}
