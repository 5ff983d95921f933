/*
 * Loads one page of the product library in the background, then reports to the handler whether it
 * succeeded. The page number is saved during the request so the result can tell the first page
 * from later ones: 74 or 75 for the first page, 76 or 77 for later pages. The JSON ResultCode
 * decides success.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talbevik.util.HttpUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class getProductLibraryTask extends AsyncTask<String, Void, String> {
	Context context = null;
	Handler handler = null;
	String page = null;
	public getProductLibraryTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

	}
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		try {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("storeid", params[0]);
			hm.put("pageindex", params[1]);
			page = params[1];
			if(params[2] != null)
				hm.put("jgid", params[2]);
			else
				hm.put("jgid", "0");
			if(params[3] != null)
				hm.put("catalogueid", params[3]);
			else
				hm.put("catalogueid", "0");
			if(params[4] != null)
				hm.put("keywords", params[4]);
			else
				hm.put("keywords", "");
			// Sort defaults to "0" when the sixth param is absent or null.
			if(params.length > 5 && params[5] != null)
				hm.put("sort", params[5]);
			else
				hm.put("sort", "0");
			// Sequence is sent only when exactly seven params are given, and is omitted entirely
			// if it is null.
			if(params.length == 7)
			{
				if(params[6] != null)
					hm.put("sequence", params[6]);
			}
			result = HttpUtil.getHttp("/ProductServer/Product/GetProductLibrary", hm);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return result;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Message msg = handler.obtainMessage();
		if (result == null) {
			// A null page counts as the first page, so it reports 75 instead of 77.
			if(page == null || page.equals("1"))
				msg.what = 75;
			else
				msg.what = 77;
		} else {
			try
			{
				JSONObject json = new JSONObject(result);
				String ResultCode = json.getString("ResultCode");
				// A ResultCode other than "1000" sets neither success code, so msg.what keeps its
				// value from obtainMessage.
				if(ResultCode.equals("1000"))
				{
					if(page == null || page.equals("1"))
						msg.what = 74;
					else
						msg.what = 76;
				}
			}
			catch (Exception e){
				// Unparseable JSON or a missing ResultCode is reported the same way as a null
				// result.
				if(page == null || page.equals("1"))
					msg.what = 75;
				else
					msg.what = 77;
			}
		}
		msg.obj = result;
		msg.arg1 = 0; // 未使用
		msg.arg2 = 0; // 未使用
		handler.sendMessageDelayed(msg, 0);
	}

}
