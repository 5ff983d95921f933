/*
 * Posts params to InitApp and always sends code 222 with the reply, so a null reply arrives under
 * the same code as any other.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class InitAppTask extends PublicAsyncTask {

	public InitAppTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/App/InitApp", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(222, result, 0, 0);
	}
}
