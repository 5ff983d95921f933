/*
 * Asks whether the given jgid is already a favourite. Any reply that is not null is reported as
 * 438 for the handler to read.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ExistsFavoriteJigouTask extends PublicAsyncTask {

	public ExistsFavoriteJigouTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Jigou/ExistsFavoriteJigou", map(params, "jgid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 438, result, 0, 0);
	}
}
