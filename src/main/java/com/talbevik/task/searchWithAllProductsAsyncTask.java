/*
 * Runs a keyword search across all products for the page given at construction and passes the raw
 * response to sendMessage. A null response sends code 0. Otherwise it sends 164 for page 1 or 166
 * for any later page, so the receiver can replace the list or append to it.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

import com.talbevik.util.HttpUtil;

import java.util.HashMap;

public class searchWithAllProductsAsyncTask extends PublicAsyncTask {

	int page;

	public searchWithAllProductsAsyncTask(Context mContext, Handler mHandler,
			int page) {
		this.mContext = mContext;
		this.mHandler = mHandler;
		this.page = page;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		try {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			// Expects the keyword as the only param; with no params, the exception is caught and
			// result stays null.
			hm.put("keyword", params[0]);
			hm.put("pageIndex", page);

			result = HttpUtil.getHttp(
					"/ProductServer/Product/SearchWithAllProducts", hm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			sendMessage(0, null, 0, 0);
		} else {
			try {
				if (page == 1)
					sendMessage(164, result, 0, 0);
				else
					sendMessage(166, result, 0,
							0);
			} catch (Exception e) {
				sendMessage(0, null, 0, 0);
			}
		}
	}

}
