/*
 * Posts params to the Product GetBusiness endpoint and calls sendMessage with the raw reply as
 * code 70, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetBusinessTask extends PublicAsyncTask {

	public GetBusinessTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/GetBusiness", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 70, result, 0, 0);
	}
}
