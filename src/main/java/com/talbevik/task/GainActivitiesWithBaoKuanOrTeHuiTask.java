/*
 * Fetches the BaoKuan or TeHui activities, posting only the keyless base map. Any reply that is
 * not null is reported as 169, and a null reply as 0.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainActivitiesWithBaoKuanOrTeHuiTask extends PublicAsyncTask {

	public GainActivitiesWithBaoKuanOrTeHuiTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GainActivitiesWithBaoKuanOrTeHui", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 169, result, 0, 0);
	}
}
