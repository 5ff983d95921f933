/*
 * Posts storeid to the Store GetRebate endpoint and calls sendMessage with the raw reply as code
 * 448, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetRebate extends PublicAsyncTask {

	public GetRebate(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/GetRebate", map(params, "storeid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 448, result, 0, 0);
	}
}
