/*
 * Posts categoryid, jgid, sort and pageindex to GetRoamProuctByList and reports code 139, as
 * GetProuctByListTask does, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetRoamProuctByListTask extends PublicAsyncTask {

	public GetRoamProuctByListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/GetRoamProuctByList", map(params, "categoryid", "jgid", "sort", "pageindex"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 139, result, 0, 0);
	}
}
