/*
 * Deletes one product by its productid. Any reply that is not null is passed on as 170, and a null
 * reply as 0.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class DeleteProductAsyncTask extends PublicAsyncTask {

	public DeleteProductAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/DeleteProduct", map(params, "productid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 170, result, 0, 0);
	}
}
