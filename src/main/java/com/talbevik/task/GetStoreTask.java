/*
 * Posts params to GetStore; when ok accepts the reply, each key of its Data object is written into
 * the JSON kept under "myshop" before the message goes out, so a handler that reloads myshop sees
 * the new values.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

import com.talbevik.util.SharedPreferencesHelper;

import java.util.Iterator;

import org.json.JSONObject;

public class GetStoreTask extends PublicAsyncTask {

	public GetStoreTask(Handler handler, Context context) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/GetStore", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		// The shop screens reload the store from "myshop": Data is merged into it, other keys kept.
		if (ok(result))
			try {
				SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(mContext);
				JSONObject shop = new JSONObject(helper.getStringValue("myshop"));
				JSONObject data = new JSONObject(result).getJSONObject("Data");
				for (Iterator<String> it = data.keys(); it.hasNext();) {
					String key = it.next();
					shop.put(key, data.get(key));
				}
				helper.putStringValue("myshop", shop.toString());
			} catch (Exception e) {
			}
		// Sent even when the merge failed; codes are 0 for a null reply, 15 when ok accepts it,
		// 1015 otherwise.
		sendMessage(result == null ? 0 : ok(result) ? 15 : 1015, result, 0, 0);
	}
}
