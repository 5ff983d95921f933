/*
 * Requests the constructor's page from GrainTransRecord, turned into a string and sent as
 * pageindex with params ignored, then reports code 428, or 0 for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GrainTransRecordTask extends PublicAsyncTask {

	int page;

	public GrainTransRecordTask(Context context, Handler handler, int page) {
		mContext = context;
		mHandler = handler;
		this.page = page;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/GrainTransRecord", map(new String[] { "" + page }, "pageindex"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 428, result, 0, 0);
	}
}
