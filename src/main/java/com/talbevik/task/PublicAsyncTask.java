/*
 * Base for the request tasks: doInBackground sends a field map built by map through post on the
 * worker thread, and onPostExecute reports to mHandler through sendMessage. post, ok and data
 * return null or false on any exception.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talbevik.util.HttpUtil;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class PublicAsyncTask extends AsyncTask<String, Void, String> {
	protected Context mContext;
	protected Handler mHandler;

	/**
	 * Needs mHandler to be set, as the subclass constructors do; the message is handled on the
	 * Handler's thread.
	 */
	protected void sendMessage(int what, String obj, int arg1, int arg2) {
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		mHandler.sendMessage(msg);
	}

	// Positional params become named request fields; a missing one is sent empty.
	protected static HashMap<String, Object> map(String[] params, String... keys) {
		// The keys set the map's size: params {"a","b","c"} with keys x and y give {x=a, y=b}, and
		// "c" is dropped.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		for (int i = 0; i < keys.length; i++)
			hm.put(keys[i], i < params.length ? params[i] : null);
		return hm;
	}

	protected static String post(String action, HashMap<String, Object> hm) {
		try {
			return HttpUtil.getHttp(action, hm);
		} catch (Exception e) {
			return null;
		}
	}

	protected static boolean ok(String result) {
		try {
			return new JSONObject(result).getString("ResultCode").equals("1000");
		} catch (Exception e) {
			return false;
		}
	}

	/** The reply's Data on success (the screens that read its fields themselves), else null. */
	protected static String data(String result) {
		try {
			return ok(result) ? new JSONObject(result).getString("Data") : null;
		} catch (Exception e) {
			return null;
		}
	}
}
