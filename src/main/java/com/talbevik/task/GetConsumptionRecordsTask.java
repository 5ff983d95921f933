/*
 * Posts type, pageindex and pagesize to GetConsumptionRecords and reports 0 for a null reply, 407
 * when ok rejects it, then 408 or 409.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetConsumptionRecordsTask extends PublicAsyncTask {

	boolean first;

	public GetConsumptionRecordsTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		// Read before posting so onPostExecute can send 408 when params[1] is "1" and 409 for any
		// other value; params needs at least two entries.
		first = "1".equals(params[1]);
		return post("/StoreServer/Hedou/GetConsumptionRecords", map(params, "type", "pageindex", "pagesize"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : !ok(result) ? 407 : first ? 408 : 409, result, 0, 0);
	}
}
