/*
 * Posts a comment on a wish, with its wallid, content, parentid and touserid. The code is decided
 * by ok alone.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class CommentWishTask extends PublicAsyncTask {

	public CommentWishTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Wish/CommentWish", map(params, "wallid", "content", "parentid", "touserid"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Every reply that ok does not accept, of any kind, is reported as 152.
		sendMessage(ok(result) ? 151 : 152, result, 0, 0);
	}
}
