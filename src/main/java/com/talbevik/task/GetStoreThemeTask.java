/*
 * Posts params to GetStoreTheme and lets ok alone choose the code, 45 or 46, with no separate null
 * check before sendMessage.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetStoreThemeTask extends PublicAsyncTask {

	public GetStoreThemeTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/GetStoreTheme", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(ok(result) ? 45 : 46, result, 0, 0);
	}
}
