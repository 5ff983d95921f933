/*
 * Binds a bank account by posting the holder name, account number, bank name, and the bank's
 * province, city and area. Any reply that is not null is reported as 35.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class BandbankaccountTask extends PublicAsyncTask {

	public BandbankaccountTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/Bandbankaccount", map(params, "masterName", "bankaccount", "bankname", "bank_province", "bank_city", "bank_area"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 35, result, 0, 0);
	}
}
