/*
 * Sends the app's version code to UpdateVersion and reports the result to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class UpdateVersionAsyncTask extends PublicAsyncTask {

	int versionCode;

	public UpdateVersionAsyncTask(Context context, Handler handler, int versionCode) {
		mContext = context;
		mHandler = handler;
		this.versionCode = versionCode;
	}

	@Override
	protected String doInBackground(String... params) {
		// versionCode from the constructor is the only field sent; params are ignored.
		return post("/StoreServer/App/UpdateVersion", map(new String[] { "" + versionCode }, "versioncode"));
	}

	@Override
	protected void onPostExecute(String result) {
		// A null reply fails ok as well, so it also gives 0.
		sendMessage(ok(result) ? 64 : 0, result, 0, 0);
	}
}
