/*
 * Uploads one image's bytes plus two form fields off the main thread. It then passes the reply
 * text to the handler, with a code that says whether the reply parsed as JSON.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

import com.talbevik.util.HttpUtil;

import org.json.JSONObject;

public class UploadImageTask extends PublicAsyncTask {

	String image;
	byte[] filebyte;

	public UploadImageTask(Context context, Handler handler, String image, byte[] filebyte) {
		mContext = context;
		mHandler = handler;
		this.image = image;
		this.filebyte = filebyte;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// Sends only the name after the last slash: "/a/b.jpg" gives "b.jpg", and a name with
			// no slash is sent whole.
			return HttpUtil.getHttpUpload("/common/VPFileUpload.ashx", map(params, "isThumbnail", "imgtype"),
					image.substring(image.lastIndexOf('/') + 1), filebyte);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The upload answers plain text on failure; only a JSON reply counts as done.
		int what = 221;
		try {
			new JSONObject(result);
			what = 17;
		} catch (Exception e) {
		}
		sendMessage(what, result, 0, 0);
	}
}
