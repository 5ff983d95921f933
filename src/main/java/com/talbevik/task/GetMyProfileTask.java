/*
 * Posts params to GetMyProfile with no named keys and passes the raw reply to sendMessage as code
 * 95, or 0 when it is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetMyProfileTask extends PublicAsyncTask {

	public GetMyProfileTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/GetMyProfile", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 95, result, 0, 0);
	}
}
