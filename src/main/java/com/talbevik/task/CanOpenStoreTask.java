/*
 * Asks whether a store can be opened. Only the keyless base map is posted, and a reply that is not
 * null is reported as 434.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class CanOpenStoreTask extends PublicAsyncTask {

	public CanOpenStoreTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/CanOpenStore", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 434, result, 0, 0);
	}
}
