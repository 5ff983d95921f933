/*
 * Sends form-encoded POST requests to the app's server and returns the raw reply body as a string.
 * It also offers a multipart file upload and a network check. getHttp2, getHttpWithUrl and
 * getAreaHttp each add appkey, timestamp and digest fields to the caller's map, read the whole
 * body on HTTP 200, and return null on any other status or exception. getHttp2 and getHttpWithUrl
 * also add the token, parse the reply as JSON, and, when ResultCode is 1009 and their flag is
 * true, call loginBackground, which replaces the shared static Contents.TOKEN; they then repeat
 * the request once with the flag false. Uploads pass from getHttpUpload to UploadAttachment to
 * HttpPostUpload.
 */
package com.talbevik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talbevik.R;
import com.talbevik.activity.FirstPageActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtil {
	private static final String TAG = "HttpUtil";
	private static HashMap<String, Object> cookicsHashMap = new HashMap<String, Object>();
	private static SharedPreferencesHelper sharedPreferencesHelper;
	private static String cookieStr = null;

	/** 当前是否有已连接的网络 */
	public static boolean isWiFiActive(Context inContext) {
		 boolean flag = false;  
		    try {  
		      ConnectivityManager  
		        connectivity = (ConnectivityManager) inContext  
		          .getSystemService(Context.CONNECTIVITY_SERVICE);  
		      // getActiveNetworkInfo gives null when there is no default network, so a null result
		      // and a disconnected network both leave flag false; any network type counts, not
		      // only Wi-Fi.
		      NetworkInfo info = connectivity.getActiveNetworkInfo();  
		      if (info != null && info.isConnected()) { 
		        flag = true;  
		      }  
	     } catch (Exception e) {  
	       // Any failure, for example a context without the connectivity service, is only logged,
	       // and the method reports no network.
	       android.util.Log.e(TAG, e.toString());  
	     }  
		return flag;  
	}
	/**
	 * Checks connectivity and sends through getHttp1. If the reply contains the illegal-request
	 * string, it verifies again with the application's stored login values and sends the same
	 * request once more.
	 */
	public static String getHttpObject(String actionName,
			HashMap<String, Object> value,Context context) throws Exception {
		try {
			android.util.Log.i(TAG, "getHttpObject actionName=" + actionName);
			android.util.Log.i(TAG, "getHttpObject network=" + isWiFiActive(context));
			if (!isWiFiActive(context)) {
				// This throw is caught below, so the caller gets a GSException with this message,
				// or with the customer-list message when the action is GetCustomerList.
				throw new GSException(context.getString(R.string.HttpUtil_no_networkt));
			}
			String results = getHttp1(actionName, value);
			//判断session是否有效，无效需要重新登陆
			if ((results.contains(context.getString(R.string.HttpUtil_illegal_request))) && (!(actionName.equals("VerifyAccount")))) {
				// Cookies are cleared before verifying again; the reply of the verify call is
				// discarded, and only the body of the repeated request is returned.
				cookicsHashMap.clear();
				getHttp1("VerifyAccount", GSApplication
						.getLoginvalue(context));
				results = getHttp1(actionName, value);

			}

			return results;
		} catch (Exception e) {
			// GetCustomerList failures get a fixed resource message; every other failure, the
			// no-network case included, is rethrown as a GSException with the original message.
			if(actionName.equals("GetCustomerList")){
				throw new GSException(context.getString(R.string.layout_activitycustomer_list));
			}else{
				throw new GSException(e.getMessage());
			}
		}

	}
	
	/**
	 * Always passes the retry flag as true and turns any exception into a logged null, so callers
	 * see null both for failures and for non-200 replies.
	 */
	public static String getHttp(String actionName, HashMap<String, Object> value) throws Exception {

		try {
			return getHttp2(actionName,value,true);
			
		} catch (Exception e) {
			android.util.Log.e(TAG, e.toString());
			return null;
		}
	}
	/**
	 * 
	 * 方法名称：getHttp2 
	 * 功能描述：(利用HttpURLConnection发送POST请求，token失效时后台重新登录并重试一次)
	 *
	 */
	public static String getHttp2(String actionName,
			HashMap<String, Object> value,boolean flag) throws Exception {
		try {
			android.util.Log.i(TAG, "actionName=" + actionName);
			// actionName is joined to Contents.URL_HTTP with nothing in between.
			URL url = new URL(Contents.URL_HTTP + actionName);

			HttpURLConnection connect = (HttpURLConnection) url
					.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoOutput(true);
			connect.setUseCaches(false);
			connect.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// Uses 30-second timeouts; the other POST helpers in this class use 15 seconds.
			connect.setConnectTimeout(30000);
			connect.setReadTimeout(30000);

			String params = "";

			// These puts change the caller's own map. Afterwards it holds appkey, timestamp,
			// digest, token, v and origin, and any caller entries with those keys are overwritten.
			value.put("appkey", "YOUR_APP_KEY");
			value.put("timestamp", MUtil.getTimeStamp());
			value.put("digest", toDigest());
			value.put("token", Contents.TOKEN);
			// When no version code is cached, it is fetched through ZteUtil.GetVersionCode with
			// FirstPageActivity.instance as the context.
			if (Contents.VERSION_CODE.isEmpty()) {
				value.put("v", ZteUtil.GetVersionCode(FirstPageActivity.instance));
			}
			else{
				value.put("v", Contents.VERSION_CODE);
			}
			
			value.put("origin", "1");
	
			// HashMap iteration order is unspecified, so the order of fields in the body can vary.
			// A null value is sent as an empty field; for example, a=null becomes "a=".
			Iterator iter = value.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				String tmpValue = null;
				if (value.get(key) != null) {
					tmpValue = value.get(key).toString();
				}

				if (tmpValue != null) {

					params = params + key + "="
							+ URLEncoder.encode(tmpValue, "UTF8") + "&";
				} else {
					params = params + key + "="
							+ URLEncoder.encode("", "UTF8") + "&";
				}
			}

			// Removes the trailing '&', so "a=1&b=2&" becomes "a=1&b=2"; the map cannot be empty
			// here because six fields were just added.
			if (params.length() > 0) {
				params = params.substring(0, params.length() - 1);
			}
			// Writing to the output stream already opens the connection, so the connect() call
			// that follows has no further effect.
			PrintWriter out = new PrintWriter(connect.getOutputStream());
			out.print(params);
			out.flush();
			out.close();

			// 如果对接成功，而且服务器响应成功
			connect.connect();

			// Any status other than 200 is only logged and falls through to the null return;
			// getResponseCode is called a second time for the log.
			if (connect.getResponseCode() == 200) {
				// 得到服务器端发回的数据
				InputStream inputStream = connect.getInputStream();
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				int ch;
				// The body is read one byte at a time into memory and then decoded with the
				// platform default charset.
				while ((ch = inputStream.read()) != -1) {
					bytestream.write(ch);
				}
				inputStream.close();
				connect.disconnect();

				byte imgdata[] = bytestream.toByteArray();
				bytestream.close();
				String result = new String(imgdata);
				// The reply must be JSON with a ResultCode field; if not, the exception is caught
				// below and the method returns null.
				JSONObject json = new JSONObject(result);
				String str = json.getString("ResultCode");
				
				// The retry happens only on the first attempt (flag true), never for CommitOrder,
				// and only when loginBackground succeeds; otherwise the first body is returned.
				// Example: the first call gets 1009 and the login succeeds, so the second call
				// runs with flag false, and a second 1009 is returned unchanged.
				if (str.equals("1009") && !actionName.equals("/OrderServer/Order/CommitOrder") && flag) {
					if(loginBackground()){
						android.util.Log.i(TAG, "second actionName=" + actionName);
						//如果是OrderServer/Order/CommitOrder接口，则不再重新请求此Http请求，否则接口会请求第二次
						if(actionName.contentEquals("/OrderServer/Order/CommitOrder")){
							return null;
						}else{
							// The retry reuses the same map; its fields are put again, so the
							// request carries the token that loginBackground just stored.
							return getHttp2(actionName, value,false);
						}
					}
				} 
				return new String(imgdata);
			} else {

				android.util.Log.i(TAG, "connect.getResponseCode() = "
						+ connect.getResponseCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static String getCookie(){
		return cookieStr;
	}
	
	/**
	 * Follows getHttp2, with four differences: it posts to a base URL the caller supplies, uses
	 * 15-second timeouts, sends no v or origin fields, and skips the retry for VerifyAccount
	 * instead of CommitOrder.
	 */
	public static String getHttpWithUrl(String url,String actionName,
			HashMap<String, Object> value,boolean flag) throws Exception {
		try {
			android.util.Log.i(TAG, "actionName=" + actionName);
			URL url2;
			url2 = new URL(url + actionName);

			HttpURLConnection connect = (HttpURLConnection) url2
					.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoOutput(true);
			connect.setUseCaches(false);
			connect.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			connect.setConnectTimeout(15000);
			connect.setReadTimeout(15000);

			String params = "";

			value.put("appkey", "YOUR_APP_KEY");
			value.put("timestamp", MUtil.getTimeStamp());
			value.put("digest", toDigest());
			value.put("token", Contents.TOKEN);

			Iterator iter = value.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next().toString();

				// Unlike getHttp2, a null map value throws here; the catch then turns it into a
				// null result.
				params = params + key + "="
						+ URLEncoder.encode(value.get(key).toString(), "UTF8")
						+ "&";

			}

			if (params.length() > 0) {
				params = params.substring(0, params.length() - 1);
			}
			PrintWriter out = new PrintWriter(connect.getOutputStream());
			out.print(params);
			out.flush();
			out.close();

			// 如果对接成功，而且服务器响应成功
			connect.connect();

			if (connect.getResponseCode() == 200) {
				// 得到服务器端发回的数据
				InputStream inputStream = connect.getInputStream();
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				int ch;
				while ((ch = inputStream.read()) != -1) {
					bytestream.write(ch);
				}
				inputStream.close();
				connect.disconnect();

				byte imgdata[] = bytestream.toByteArray();
				bytestream.close();
				String result = new String(imgdata);
				JSONObject json = new JSONObject(result);
				String str = json.getString("ResultCode");
				// If the login fails, the first body is returned, the same as when no retry
				// applies.
				if (str.equals("1009") && !actionName.equals("/StoreServer/Store/VerifyAccount") && flag) {
					if(loginBackground()){
						android.util.Log.i(TAG, "second actionName=" + actionName);
						return getHttpWithUrl(url, actionName, value,false);
					}
					return new String(imgdata);
				} else {
					return new String(imgdata);
				}
			} else {
				android.util.Log.i(TAG, "result code=" + connect.getResponseCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Signs in again with credentials kept in preferences. It returns true only when the
	 * VerifyAccount reply has ResultCode 1000, after storing Data.token both in Contents.TOKEN and
	 * in preferences under "token". Any exception along the way is caught and gives false.
	 */
	public static boolean loginBackground() throws Exception {
		try {
			SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(GSApplication.getInstance());
			// The preference keys are read exactly as written, leading space included.
			String userName = sharedPreferencesHelper.getStringValue(" username");
			String password = sharedPreferencesHelper.getStringValue(" password");
			
			final String ACTION_VERIFY_ACCOUNT = "/StoreServer/Store/VerifyAccount";
			HashMap<String, Object> hm = new HashMap<String, Object>();
			
			String encodeUserName = null;
			String encodePassword = null;
			encodeUserName = Base64Util.encodeStr(userName);
			encodePassword = Base64Util.encodeStr(password);
			hm.put("username", encodeUserName);
			hm.put("password", encodePassword);
			// Passing flag false means a 1009 reply to this login request cannot start another
			// loginBackground call.
			String result = getHttp2(ACTION_VERIFY_ACCOUNT, hm,false);
			JSONObject jo = new JSONObject(result);
			String resultCode = jo.getString("ResultCode");
			if (resultCode.equals("1000")) {
				JSONObject jsonObject = jo.getJSONObject("Data");
				Contents.TOKEN = jsonObject.getString("token");
				sharedPreferencesHelper.putStringValue("token",jsonObject.getString("token"));
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Returns an empty string for every input and sends nothing.
	 */
	public static String getHttp1(String actionName,
			HashMap<String, Object> value) throws Exception {
		return "";
	}



	/**
	 * Joins "appkey", the key, "timestamp", a freshly fetched timestamp and the secret in that
	 * order, then hashes the result through ZteUtil.stringToMD5.
	 */
	public static String toDigest() {
		String timestamp = MUtil.getTimeStamp();

		String digestString = "appkey" + "YOUR_APP_KEY" + "timestamp" + timestamp
				+ "YOUR_APP_SECRET";

		return ZteUtil.stringToMD5(digestString);
	}

	/**
	 * Posts the same way as getHttp2 but adds only appkey, timestamp and digest, uses 15-second
	 * timeouts, and returns the body of a 200 reply without JSON parsing or a new login; any other
	 * status or exception gives null.
	 */
	public static String getAreaHttp(String actionName,
			HashMap<String, Object> value) throws Exception {
		try {
			android.util.Log.i(TAG, "actionName=" + actionName);
			URL url = new URL(Contents.URL_HTTP + actionName);

			HttpURLConnection connect = (HttpURLConnection) url
					.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoOutput(true);
			connect.setUseCaches(false);
			connect.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			connect.setConnectTimeout(15000);
			connect.setReadTimeout(15000);

			String params = "";

			value.put("appkey", "YOUR_APP_KEY");
			value.put("timestamp", MUtil.getTimeStamp());
			value.put("digest", toDigest());
			Iterator iter = value.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				params = params + key + "="
						+ URLEncoder.encode(value.get(key).toString(), "UTF8")
						+ "&";

			}

			if (params.length() > 0) {
				params = params.substring(0, params.length() - 1);
			}
			PrintWriter out = new PrintWriter(connect.getOutputStream());
			out.print(params);
			out.flush();
			out.close();

			// 如果对接成功，而且服务器响应成功
			connect.connect();

			if (connect.getResponseCode() == 200) {
				// 得到服务器端发回的数据
				InputStream inputStream = connect.getInputStream();
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				int ch;
				while ((ch = inputStream.read()) != -1) {
					bytestream.write(ch);
				}
				inputStream.close();
				connect.disconnect();

				byte imgdata[] = bytestream.toByteArray();
				bytestream.close();
				return new String(imgdata);

			} else {
				android.util.Log.i(TAG, "result code=" + connect.getResponseCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * 
	 * 方法名称：getHttpUpload 
	 * 功能描述：(上传文件)
	 *
	 */
	public static String getHttpUpload(String actionName,
			HashMap<String, Object> value, String filePath, byte[] fileContent)
					throws Exception {

				// Any exception is logged and becomes null.
				try {
					return UploadAttachment(actionName, value, filePath, fileContent);
				} catch (Exception e) {
					android.util.Log.e(TAG, e.toString());
					return null;
				}

	}
	
	/**
	 * The action, from and appid values are URL-encoded here because HttpPostUpload puts
	 * parameters into the query string without encoding them. The file name is encoded too before
	 * it goes into the Content-Disposition header.
	 */
	public static String UploadAttachment(String actionName,HashMap<String, Object> params,String fileName,byte[] filecontent){
		String results=null;
		try {
			params.put("action", URLEncoder.encode("UpLoadImage","utf-8"));
			params.put("from", URLEncoder.encode("1","utf-8"));
			params.put("appid", URLEncoder.encode("YOUR_APP_KEY","utf-8"));
			
			// The one-argument encode uses the platform default encoding, unlike the explicit
			// utf-8 used just above.
			fileName = URLEncoder.encode(fileName);
			
			results=HttpPostUpload(Contents.PIC_URL_HTTP+actionName, params, fileName, filecontent);
			
		} catch (Exception e) {
			android.util.Log.e(TAG, e.toString());
		}
		return results;
	}
	
	/**
	 * Sizes the buffer from available() and fills it with a single read; if the file cannot be
	 * opened, the error is printed and null is returned. The stream is closed in the finally block
	 * in every case.
	 */
	public static byte[] FileContent(String filePath) {
		FileInputStream inputStream = null;
		byte []data=null;
		try {
			inputStream = new FileInputStream(filePath);
			data = new byte[inputStream.available()];
			inputStream.read(data);
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	//HttpURLConnection的multipart POST方式上传文件，其他参数拼接在url上
	public static String HttpPostUpload(String url, HashMap<String, Object> params, String filePath,byte[] fileContent) {
		String end = "\r\n";   
		String twoHyphens = "--";   
		// The body has one part named filedata, holding the raw bytes, and ends with the closing
		// --boundary-- line.
		String boundary = "******";   
		String result="";  
		
		String urlparams=url;
		HttpURLConnection conn = null;
		try {  
			
			Boolean isFirst=true;
			if(params != null){
				Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					// Values are added to the query string as they are, for example
					// base?action=UpLoadImage&from=1, so callers must encode them first. A null
					// value throws, and the catch then returns the exception message.
					String val = entry.getValue().toString();
					if(isFirst){
						urlparams = urlparams+"?"+key+"="+val;
						isFirst=false;
					}else{
						urlparams = urlparams+"&"+key+"="+val;
					}
				}
			}

			URL url2=new URL(urlparams);      
			conn=(HttpURLConnection) url2.openConnection();
			conn.setRequestMethod("POST");   
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);   
			conn.setRequestProperty("Charset", "UTF-8");   
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);

			conn.setDoOutput(true);   
			conn.setDoInput(true);
			conn.connect();

			
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"filedata\"; filename=\"" + filePath + "\"" + end);  
			dos.writeBytes("Content-Type: application/octet-stream" + end);
			dos.writeBytes(end);   
			dos.write(fileContent);   
			dos.writeBytes(end);   
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			dos.writeBytes(end);   
			dos.flush();   
			dos.close();

			// A non-200 reply returns failure text with the status code, and an exception returns
			// its message, so the caller always gets a string and cannot tell success from failure
			// by null.
			int responseCode=conn.getResponseCode();
			if (responseCode == 200) {
				String line = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// Lines are joined without their line breaks and decoded with the default charset.
				while ((line = reader.readLine()) != null) { 
					result += line;
				}
				reader.close();
			}else{
				result="访问失败，返回码："+responseCode;
			}

		} catch (Exception e) {   
			e.printStackTrace();
			result=e.getMessage();
		} finally {
			if(conn != null){
				try {
					conn.disconnect(); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// Goes through this package's Log wrapper, so it prints only while Log.isprint is true.
		Log.i("zzzz", "result:"+result);
		return result;   

	}

	/**
	 * Works like getHttpObject but sends through getHttp, which returns null instead of throwing;
	 * a null body makes the contains call fail, and that failure reaches the caller as a
	 * GSException like any other.
	 */
	public static String getHttpObject1(String actionName,
			HashMap<String, Object> value,Context context) throws Exception {
		try {
			if (!isWiFiActive(context)) {
				throw new GSException(context.getString(R.string.HttpUtil_no_networkt));
			}
			String results = getHttp(actionName, value);
			//判断session是否有效，无效需要重新登陆
			if ((results.contains(context.getString(R.string.HttpUtil_illegal_request))) && (!(actionName.equals("VerifyAccount")))) {
				cookicsHashMap.clear();
				getHttp("VerifyAccount", GSApplication
						.getLoginvalue(context));
				results = getHttp(actionName, value);
			}
			return results;
		} catch (Exception e) {
			if(actionName.equals("GetCustomerList")){
				throw new GSException(context.getString(R.string.layout_activitycustomer_list));
			}else{
				throw new GSException(e.getMessage());
			}
		}
	}
	
}
