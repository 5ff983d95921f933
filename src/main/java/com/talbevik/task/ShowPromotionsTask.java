/*
 * Fetches the promotions for one id and reports the outcome to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ShowPromotionsTask extends PublicAsyncTask {

	public ShowPromotionsTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/ShowPromotions", map(params, "id"));
	}

	@Override
	protected void onPostExecute(String result) {
		// null gives 0, ResultCode "1000" gives 118, and any other reply gives 119.
		sendMessage(result == null ? 0 : ok(result) ? 118 : 119, result, 0, 0);
	}
}
