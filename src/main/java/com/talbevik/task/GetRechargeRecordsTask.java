/*
 * Posts type, pageindex and pagesize to GetRechargeRecords; a null reply gives 0, one ok rejects
 * gives 410, else 411 when params[1] is "1" and 412 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetRechargeRecordsTask extends PublicAsyncTask {

	boolean first;

	public GetRechargeRecordsTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		first = "1".equals(params[1]);
		return post("/StoreServer/Hedou/GetRechargeRecords", map(params, "type", "pageindex", "pagesize"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : !ok(result) ? 410 : first ? 411 : 412, result, 0, 0);
	}
}
