/*
 * Posts params to GainRebateToHeDouRecord after adding the constructor's page as pageindex, boxed
 * as an Integer rather than sent as a string, and reports code 427, or 0 for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

public class GainRebateToHeDouRecordTask extends PublicAsyncTask {

	int page;

	public GainRebateToHeDouRecordTask(Context context, Handler handler, int page) {
		mContext = context;
		mHandler = handler;
		this.page = page;
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, Object> hm = map(params);
		hm.put("pageindex", page);
		return post("/StoreServer/Store/GainRebateToHeDouRecord", hm);
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 427, result, 0, 0);
	}
}
