/*
 * Posts id to GetInformation; a null reply sends 0, otherwise the text from data goes out as 120,
 * or the whole reply as 121 when data returns null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetInformationTask extends PublicAsyncTask {

	public GetInformationTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Activity/GetInformation", map(params, "id"));
	}

	@Override
	protected void onPostExecute(String result) {
		// On success the screen reads the fields of Data itself.
		String data = data(result);
		sendMessage(result == null ? 0 : data == null ? 121 : 120, data == null ? result : data, 0, 0);
	}
}
