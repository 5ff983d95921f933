/*
 * Posts categoryid, jgid, sort, pageindex, sequence and brandid to GetProuctByList and sends code
 * 139, shared with GetRoamProuctByListTask, or 0 for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetProuctByListTask extends PublicAsyncTask {

	public GetProuctByListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/GetProuctByList", map(params, "categoryid", "jgid", "sort", "pageindex", "sequence", "brandid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 139, result, 0, 0);
	}
}
