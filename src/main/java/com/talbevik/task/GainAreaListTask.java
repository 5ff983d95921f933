/*
 * Posts params with no named keys to the Address GainAreaList endpoint; the reply is sent with
 * code 0 when it is null, 194 when ok accepts it, 195 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainAreaListTask extends PublicAsyncTask {

	public GainAreaListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Address/GainAreaList", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 194 : 195, result, 0, 0);
	}
}
