/*
 * Posts params to GetNews and sends only what data extracts: code 25 with that text, or 0 when
 * data returns null, so the full reply is never passed on.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetNewsAsyncTask extends PublicAsyncTask {

	public GetNewsAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GetNews", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		// On success the screen reads the fields of Data itself.
		String data = data(result);
		sendMessage(data == null ? 0 : 25, data, 0, 0);
	}
}
