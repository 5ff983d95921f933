/*
 * Posts an activity query to GainActivityById, building the body from params under activityid,
 * ishotsale, categoryid and sellprice, then adding the constructor's page as pageindex;
 * sendMessage gets 0 when post returns null, else 169.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

public class GainActivityByIdTask extends PublicAsyncTask {

	int page;

	public GainActivityByIdTask(Context context, Handler handler, int page) {
		mContext = context;
		mHandler = handler;
		this.page = page;
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, Object> hm = map(params, "activityid", "ishotsale", "categoryid", "sellprice");
		hm.put("pageindex", page);
		return post("/ProductServer/Activity/GainActivityById", hm);
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 169, result, 0, 0);
	}
}
