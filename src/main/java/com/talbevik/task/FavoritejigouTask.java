/*
 * Marks the given jgid as a favourite. Any reply that is not null is reported as 431, and a null
 * reply as 0.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class FavoritejigouTask extends PublicAsyncTask {

	public FavoritejigouTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Jigou/Favoritejigou", map(params, "jgid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 431, result, 0, 0);
	}
}
