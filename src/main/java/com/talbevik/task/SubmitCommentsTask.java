/*
 * Posts a product comment with its speed, quality, attitude and images fields, then forwards the
 * reply text to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class SubmitCommentsTask extends PublicAsyncTask {

	public SubmitCommentsTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Comment/SubmitComments", map(params, "productid", "content", "speed", "quality", "attitude", "images"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 160; a null one goes as 0.
		sendMessage(result == null ? 0 : 160, result, 0, 0);
	}
}
