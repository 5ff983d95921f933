/*
 * Posts params to the Address GetAreaList endpoint and sends the raw reply under code 443, or 0
 * when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetAreaListTask extends PublicAsyncTask {

	public GetAreaListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Address/GetAreaList", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 443, result, 0, 0);
	}
}
