/*
 * Keeps the app's login state in SharedPreferencesHelper and drives the screens around logging in,
 * logging out and quitting. The login paths save the server's "Data" object, user name, password
 * and token, then either start MainActivity or refresh its fragments, and finally finish the
 * calling Activity. The dialog methods build a CommonTipDialog whose confirm button logs out,
 * kills the process or opens LoginActivity. Every public entry except isLoginSuccess and
 * gainUserName stores its Context in a shared static field that later callbacks and helpers read.
 * isLoginSuccess and gainUserName read preferences through whatever Context an earlier call
 * stored.
 */
package com.talbevik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.activity.AddBankNumActivity;
import com.talbevik.activity.H5WebActivity;
import com.talbevik.activity.LoginActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.RegActivity;
import com.talbevik.activity.RegActivity2;
import com.talbevik.download.DownloadExcutor;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLogoutAction {
	/**
	 * The Context from the most recent public entry call; it is cast to Activity for transitions
	 * and finish(), so callers must pass an Activity.
	 */
	private static Context mContext = null;
	private static String banner_url;
	private static TelephonyManager tm;
	private static String deviceId = "";

	/**
	 * 登录成功后
	 * @throws JSONException
	 */
	public static void onLoginSuccessFromLoginActivity(Context ctx, JSONObject value, String username, String password) throws JSONException{
		//清除之前的缓存信息，保留H5缓存
		SharedPreferencesHelper db= SharedPreferencesHelper.getInstance(mContext);
		// Both H5 cache entries are read before the wipe so they survive it; hot_time_share is
		// restored only if present, while today_recomend_good is written back whatever was read.
		String hotTimeShare = db.getStringValue("hot_time_share");//H5缓存
		String todayRecommend = db.getStringValue("today_recomend_good");//H5缓存
		db.clearPreference();
		// netRemind and oneint are set back to true after every clear, here and on logout.
		db.putBooleanValue("netRemind", true);
		db.putBooleanValue("oneint", true);
		db.putStringValue("today_recomend_good", todayRecommend);
		if(hotTimeShare!=null)
			db.putStringValue("hot_time_share", hotTimeShare);
		// Passing true lets onLoginSuccess reuse a live MainActivity instead of starting a new
		// one.
		onLoginSuccess(ctx,value,username,password,true);
	}
	
	/**
	 * 登录成功后
	 * @throws JSONException
	 */
	public static void onLoginSuccess(Context ctx, JSONObject value
			,String username, String password,boolean isFromLoginActivity) throws JSONException{
		//记录用户信息
		mContext = ctx;
		SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper
				.getInstance(mContext);
		// These keys begin with a space; the logout handler, isLoginSuccess and gainUserName read
		// the same spaced keys, so all must change together.
		sharedPreferencesHelper.putStringValue(" username", username);
		sharedPreferencesHelper.putStringValue(" password", password);
		
		//保存店铺信息
		JSONObject jsonObject=value.getJSONObject("Data");//得到data的jsonobject
		// The "Data" object must hold id, storeMasterId, jpushid, jpushgroupid, myOrder,
		// storesNumber and token; a missing one throws JSONException before navigation, leaving
		// the values already written in place.
		sharedPreferencesHelper.putStringValue("myshop", jsonObject.toString());
		sharedPreferencesHelper.putStringValue("storeid", jsonObject.getString("id"));//保存店id字符串
		sharedPreferencesHelper.putStringValue("storeMasterId", jsonObject.getString("storeMasterId"));//保存主id字符串
		sharedPreferencesHelper.putStringValue("jpushid", jsonObject.getString("jpushid"));//保存推送id字符串
		sharedPreferencesHelper.putStringValue("jpushgroupid", jsonObject.getString("jpushgroupid"));//保存推送组id字符串
		JSONObject j = new JSONObject();
		j.put("myOrder", jsonObject.getString("myOrder"));
		j.put("storesNumber", jsonObject.getString("storesNumber"));
		sharedPreferencesHelper.putStringValue("sales_json", jsonObject.toString());
		//保存token字段
		sharedPreferencesHelper.putStringValue("token", jsonObject.getString("token"));
		// The token is kept in memory as well as persisted; startGainPrize appends Contents.TOKEN
		// to the prize URL.
		Contents.TOKEN= jsonObject.getString("token");
		
		// With isFromLoginActivity false a new MainActivity always starts; with true it starts
		// only when none exists or the existing one is finishing.
		if(!isFromLoginActivity||MainActivity.getInstance()==null||MainActivity.getInstance().isFinishing()){//不是从登录页面进入或主界面已关闭，打开主界面
			Intent intent=new Intent(mContext,MainActivity.class);
			mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
		}else{
				// Refreshing in place shows the new account without rebuilding the main screen.
				MainActivity.getInstance().menuleft.refreshShopInfo();//左侧我的页面
				MainActivity.getInstance().myCartFragment.refreshValue(true);//购物车页面
				MainActivity.getInstance().myinfoFragment.refreshValue();//我的页面
				MainActivity.getInstance().recommendFragment.runGainAreaListTask();//首页，显示各种区域
				MainActivity.getInstance().recommendFragment.reflashMyShop();//首页，显示我的服务站
		}
		//用户注册完成后，打开领奖页面
		if(RegActivity2.IsRegister){
			// The flag is cleared before opening the prize page, so one registration opens it
			// once.
			RegActivity2.IsRegister=false;
			startGainPrize();
		}
		((Activity) mContext).finish();		
	}
	
	private static void startGainPrize(){
		tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();

		if(RegActivity2.GetPrizeUrl==null)
			return;
				// The match ignores letter case on both sides, so "urltype=register" or
				// "URLTYPE=REGISTER" both open the H5 page with device_id and token appended.
				if(RegActivity2.GetPrizeUrl.toLowerCase().contains("UrlType=Register".toLowerCase())){
					banner_url = RegActivity2.GetPrizeUrl+"&device_id=" + deviceId+"&token="+Contents.TOKEN;
					Intent intent = new Intent(mContext, H5WebActivity.class);
			    	intent.putExtra("url", banner_url);
			    	mContext.startActivity(intent);
				}
	
	}
	
	/** 跳转到 添加银行卡页面 */
	private static void startAddBankNumActivity() {
		Intent intent=new Intent(mContext,AddBankNumActivity.class);
		// The addbank extra is set to true; this screen then finishes, like startAddShopActivity,
		// after its slide transition.
		intent.putExtra("addbank", true);
		mContext.startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
		((Activity) mContext).finish();
	}

	
	/** 跳转到 添加商店界面 */
	private static void startAddShopActivity() {
		Intent intent=new Intent(mContext,RegActivity.class);
		// TAG 1 is passed to RegActivity.
		intent.putExtra("TAG",1);
		mContext.startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
		((Activity) mContext).finish();
	}
	
	/**
	 * 显示退出tip框
	 */
	public static void showExitDialog(final Context ctx) {
		mContext = ctx;
		final CommonTipDialog mDialog = new CommonTipDialog(mContext);
		mDialog.setFirstLineContent(mContext.getString(R.string.common_exit_tip));
		mDialog.setNegativeBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.setPositiveBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDialog != null){
					// Download threads are shut down before the process ends.
					if(DownloadExcutor.getInstance().hasThread()){
						DownloadExcutor.getInstance().shutdown();
					}
					// killProcess ends the app at once, without running the normal Activity finish
					// path.
					android.os.Process.killProcess(android.os.Process.myPid());   //结束当前进程
				}
			}
		});
		mDialog.show();
	}

	/**
	 * 显示注销tip框
	 */
	public static void showLogoutDialog(final Context ctx) {
		mContext = ctx;
		final CommonTipDialog lmDialog = new CommonTipDialog(mContext);
		lmDialog.setNegativeBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lmDialog.dismiss();
			}
		});
		lmDialog.setPositiveBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(lmDialog != null){
					lmDialog.dismiss();

					//注销，返回
					SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper
							.getInstance(mContext);
					// Only the user name is carried over, so after logout isLoginSuccess returns
					// false while gainUserName still returns the last name.
					String userName=sharedPreferencesHelper.getStringValue(" username");
					String hotTimeShare = sharedPreferencesHelper.getStringValue("hot_time_share");//H5缓存
					String todayRecommend = sharedPreferencesHelper.getStringValue("today_recomend_good");//H5缓存
					sharedPreferencesHelper.clearPreference();
					sharedPreferencesHelper.putStringValue(" username", userName);
					sharedPreferencesHelper.putBooleanValue("netRemind", true);
					sharedPreferencesHelper.putBooleanValue("oneint", true);
					sharedPreferencesHelper.putStringValue("today_recomend_good", todayRecommend);
					if(hotTimeShare!=null)
						sharedPreferencesHelper.putStringValue("hot_time_share", hotTimeShare);
					
					//清除掉token字段
					Contents.TOKEN="";

					if(DownloadExcutor.getInstance().hasThread()){
						DownloadExcutor.getInstance().shutdown();
					}
					Toast.makeText(mContext, ((Activity)mContext).getString(R.string.common_logout_success), Toast.LENGTH_SHORT).show();
					// These calls need a live MainActivity; the cart is refreshed with false here
					// and true after login.
					MainActivity.getInstance().menuleft.refreshShopInfo();//左侧我的页面
					MainActivity.getInstance().myCartFragment.refreshValue(false);//购物车页面
					MainActivity.getInstance().myinfoFragment.refreshValue();//我的页面
					MainActivity.getInstance().recommendFragment.reflashMyShop();//首页，显示我的服务站
					MainActivity.getInstance().recommendFragment.runGainAreaListTask();//首页，显示各种区域
				}

			}
		});
		lmDialog.show();
	}
	
	/**
	 * 提示登录
	 */
	public static void showLoginDialog(final Context ctx) {
		mContext = ctx;
		final CommonTipDialog mDialog = new CommonTipDialog(mContext);
		mDialog.setFirstLineContent(mContext.getString(R.string.common_login_tip));
		mDialog.setNegativeBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.setPositiveBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDialog != null){
					mDialog.dismiss();
					// The current screen is not finished, so returning from LoginActivity lands
					// back here.
					Intent intent=new Intent(mContext,LoginActivity.class);
					mContext.startActivity(intent);
				}
			}
		});
		mDialog.show();
	}
	
	/**
	 * 判断是否成功登录
	 */
	public static boolean isLoginSuccess() {
		SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper
				.getInstance(mContext);
		String userName=sharedPreferencesHelper.getStringValue(" username");
		String pwd=sharedPreferencesHelper.getStringValue(" password");
		// Either value null or empty counts as logged out; a name with an empty password returns
		// false.
		if(userName!=null&&pwd!=null&&userName.length()>0&&pwd.length()>0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 获取用户名
	 */
	public static String gainUserName() {
		SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper
				.getInstance(mContext);
		// The name survives logout, since the logout handler writes it back after clearing.
		String userName=sharedPreferencesHelper.getStringValue(" username");
		return userName;
	}
}
