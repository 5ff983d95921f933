/*
 * Posts only a product id to the SubmitJudgeComments action and forwards the reply text to the
 * handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class SubmitJudgeCommentsTask extends PublicAsyncTask {

	public SubmitJudgeCommentsTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Comment/SubmitJudgeComments", map(params, "productid"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 442; a null one goes as 0.
		sendMessage(result == null ? 0 : 442, result, 0, 0);
	}
}
