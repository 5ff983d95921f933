/*
 * Posts store name, mobile and verify code to the OpenStore action and forwards the reply text to
 * the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class OpenStoreTask extends PublicAsyncTask {

	public OpenStoreTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/OpenStore", map(params, "storename", "mobile", "verifycode"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 436; a null one goes as 0.
		sendMessage(result == null ? 0 : 436, result, 0, 0);
	}
}
