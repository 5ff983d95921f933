/*
 * Posts params to GetAdvertisementImage with no named keys; sendMessage gets 0 for a null reply,
 * 175 when ok accepts it, 176 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetAdvertisementImageTask extends PublicAsyncTask {

	public GetAdvertisementImageTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GetAdvertisementImage", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 175 : 176, result, 0, 0);
	}
}
