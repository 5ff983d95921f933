/*
 * Shows a logged-in user's sales rebate totals, fetching profit data through a background task and
 * caching sales and profit JSON in shared preferences. Visibility drives the lifecycle:
 * setUserVisibleHint loads values when the page is shown and cancels tasks when it is hidden. Each
 * task reports back as a Message to the handler, which dismisses the progress dialog, parses the
 * reply and refreshes the two rebate text views. Task fields are non-null only while a request is
 * pending, which lets myProfitTasktask and the exchange path avoid starting duplicates;
 * stopAllTask cancels and clears both.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.ExchangeRebateToHeDouTask;
import com.talbevik.task.MyProfitAsyncTask;
import com.talbevik.util.ExchargeSuccessDialog;
import com.talbevik.util.FontManager;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.MUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySalesFragment extends Fragment{

	private TextView tv_total_profit_detail,tv_use_profit_detail;
	private TextView tv_total_profit_num,tv_use_profit_num;
	private Context mContext = null;
	/**
	 * Sales info from a code 36 reply with two keys removed, or re-read from the "sales_json"
	 * preference on each show.
	 */
	private JSONObject SALES_JSON = null;
	/**
	 * The "Data" object of a successful code 28 reply; while it is null, initValue starts a fetch.
	 */
	private JSONObject PROFIT_JSON = null;
	/**
	 * Holds the rank text without "%" or a one-decimal percentage, depending on which refresh ran
	 * last.
	 */
	private String ordernum = "0.0";
	private String now = null;
	SharedPreferencesHelper sharedPreferencesHelper = null;
	/**
	 * Non-null only while a profit request is pending, so repeated calls do not start a second
	 * one.
	 */
	private MyProfitAsyncTask myProfitAsyncTask = null;
	private ExchangeRebateToHeDouTask exchangeRebateToHeDouTask = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mysales_new, container, false);
		
		mContext = getActivity();
		initView(v);
		
		return v;
	}
	
	/**
	 * Records that the page was shown, so destroyValue runs only on a hide that follows a show,
	 * not on repeated false hints.
	 */
	private boolean TAG_VISIBLE = false;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if(isVisibleToUser){
			TAG_VISIBLE = true;
			initValue();
		}else{
			if(TAG_VISIBLE){
				TAG_VISIBLE = false;
				destroyValue();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Only the two detail labels get the click listener; the two number views are display-only.
	 */
	private void initView(View v){
		tv_total_profit_detail = (TextView)v.findViewById(R.id.tv_total_profit_detail);
		tv_use_profit_detail = (TextView)v.findViewById(R.id.tv_use_profit_detail);
		tv_total_profit_num = (TextView)v.findViewById(R.id.tv_total_profit_num);
		tv_use_profit_num = (TextView)v.findViewById(R.id.tv_use_profit_num);
		
		tv_total_profit_detail.setOnClickListener(clickListener);
		tv_use_profit_detail.setOnClickListener(clickListener);
		
		FontManager.setFont(tv_total_profit_detail, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_use_profit_detail, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_total_profit_num, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_use_profit_num, mContext, "fonts/zhunyuan.ttf");
	}
	
	/**
	 * Logged in: fetch profit if none is held yet, then reparse the cached sales info. Logged out:
	 * drop both JSON objects, zero the totals and prompt for login, but only once the views exist.
	 */
	public void initValue(){
		if(LoginLogoutAction.isLoginSuccess()){
			try {
				/**
				 * 加载缓存的销售信息
				 */
				sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);

				// Profit is fetched only once per fragment instance, so later shows reuse the
				// first successful reply; the handler dismisses this dialog on any message.
				if (PROFIT_JSON == null) {
					ProgressDialogOperate.showProgressDialog(mContext, handler);
					myProfitTasktask();
				}

				// Reads the sales info cached by handler case 36; if it cannot be parsed, the
				// catch skips the sales order refresh for this show.
				SALES_JSON = new JSONObject(sharedPreferencesHelper.getStringValue("sales_json"));
				
				reflashSalesOrderForNewData();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			SALES_JSON = null;
			PROFIT_JSON = null;
			if (tv_total_profit_num != null) {
				tv_total_profit_num.setText("0.0");
				tv_use_profit_num.setText("0.0");
				LoginLogoutAction.showLoginDialog(mContext);
			}
		}
	}
	
	/**
	 * Taps do nothing unless logged in; if PROFIT_JSON is still null, toString throws and the
	 * empty catch swallows it, so the total-detail tap opens nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				if (LoginLogoutAction.isLoginSuccess()) {
					Intent intent = null;
					switch (v.getId()) {
					case R.id.tv_total_profit_detail:
						intent = new Intent(mContext, ProfitActivity.class);
						intent.putExtra("sales_json", PROFIT_JSON.toString());
						startActivity(intent);
						break;
					case R.id.tv_use_profit_detail:
						intent = new Intent(mContext, CanUseProfitDetailActivity.class);
						startActivity(intent);
						break;
					case R.id.tv_charge_ruler:
						intent = new Intent(mContext, ExchargeRulerActivity.class);
						startActivity(intent);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Runs first for every message code, so the dialog closes whether the reply succeeded
			// or failed.
			ProgressDialogOperate.dismissProgressDialog();

			try{
				switch (msg.what) {
				case 0:// 超时
					myProfitAsyncTask = null;
					Toast.makeText(mContext,getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				// The two keys are stripped before caching, so the stored copy and later reads
				// never contain them.
				case 36:
					myProfitAsyncTask = null;
					Toast.makeText(mContext,getString(R.string.common_network_data_success),Toast.LENGTH_SHORT).show();
					SALES_JSON = new JSONObject(msg.obj.toString());
					SALES_JSON.remove("countOrderList");
					SALES_JSON.remove("totalSales");
					/**
					 * 缓存销售信息
					 */
					sharedPreferencesHelper.putStringValue("sales_json",SALES_JSON.toString());
					reflashSalesProfit();
					reflashSalesOrderForNewData();
					break;
				case 1036:// 获取数据失败
					Toast.makeText(mContext,getString(R.string.common_network_data_fail),Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				// Clearing the tasks after the profit reply frees myProfitAsyncTask so a later
				// refetch can start.
				case 28:
					handlerSalesProfit(msg.obj.toString());
					stopAllTask();
					break;
				
				// The field is cleared before handling so a further exchange can be started.
				case 429:
					exchangeRebateToHeDouTask = null;
					exchangeRebateToHeDouSuccess(new JSONObject(msg.obj.toString()));
					break;
				case 155:
					stopAllTask();
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	};
	
	/**
	 * Rejects an empty or negative amount, and any amount above availableTotalRebate; otherwise
	 * starts one exchange task unless one is already pending.
	 */
	private void onExchargeHedou(){
		String num="0";
		if(num == null || num.equals("")){
			Toast.makeText(mContext, getString(R.string.Mysales_input_num), Toast.LENGTH_SHORT).show();
		}else{
			double hedouNumber = Double.parseDouble(num);
			if(hedouNumber < 0){
				Toast.makeText(mContext, getString(R.string.Mysales_input_num), Toast.LENGTH_SHORT).show();
			}else{
				try{
					double eachHedou = Double.parseDouble(PROFIT_JSON.getString("availableTotalRebate"));
					if(hedouNumber > eachHedou){
						Toast.makeText(mContext, getString(R.string.Mysales_excharge_limit), Toast.LENGTH_SHORT).show();
						
						return;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (exchangeRebateToHeDouTask == null) {
					exchangeRebateToHeDouTask = new ExchangeRebateToHeDouTask(mContext, handler);
					exchangeRebateToHeDouTask.execute(num);
					
				}
			}
		}
	}
	
	/**
	 * Any ResultCode other than "1000" shows the server's Message; otherwise profit is refetched
	 * so the totals reflect the exchange, and the success dialog appears.
	 */
	private void exchangeRebateToHeDouSuccess(JSONObject value) throws JSONException{
		if (!value.getString("ResultCode").equals("1000")) {
			Toast.makeText(mContext,value.getString("Message"),Toast.LENGTH_SHORT).show();
		}else{
			myProfitTasktask();
			showExchageSuccessDailog();
		}
	}
		
	/**
	 * The positive button closes the dialog and opens MyhedouActivity; the negative one only
	 * closes it.
	 */
	private void showExchageSuccessDailog(){
		try {
			final ExchargeSuccessDialog mDialog = new ExchargeSuccessDialog(
					mContext);
			// 确定按钮监听器
			mDialog.setPositiveBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.cancel();
					Intent intentmyhedou = new Intent(mContext, MyhedouActivity.class);
					startActivity(intentmyhedou);
				}
			});
			// 取消按钮监听器
			mDialog.setNegativeBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.cancel();
				}
			});
			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Strips everything from the first "%" on, e.g. "12.5 %" gives index 5 and "12.5"; ordernum is
	 * set before Double.valueOf, so a non-numeric rate is still stored before the exception is
	 * logged.
	 */
	private void reflashSalesOrderForNewData(){
		try{
			String strMyRate = SALES_JSON.getString("myorderrate");
			Log.i("sales_debug", "strMyRate="+strMyRate);
			String myrate="";
			if(strMyRate.contains("%"))
			{
				int posi = strMyRate.indexOf("%");
				myrate=strMyRate.substring(0, posi).trim();
			}
			else
			{
				myrate=strMyRate.trim();
			}
			ordernum = myrate;
			double myi = Double.valueOf(myrate);
			
			Drawable ground =getResources().getDrawable(R.drawable.ic_sales_ground_color);
		}catch(JSONException e){
			e.printStackTrace();
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
	}



	/**
	 * Turns a rank into the share of stores at or below it: rank 3 of 10 gives (10 - 2) / 10 * 100
	 * = 80.0. Rank 0 or a zero store count leaves 0.
	 */
	private void reflashSalesOrder(){
		try {
			double totalPerson = 1;//计算时的分母
			int myOrder = 1;
			// getString throws rather than returning null for a missing key, so an absent myOrder
			// lands in the catch.
			if(SALES_JSON.getString("myOrder") != null){
				myOrder = Integer.parseInt(SALES_JSON.getString("myOrder"));
			}
			double percent = 0;//计算结果
			
			String totalSales = SALES_JSON.getString("storesNumber");
			
			if(totalSales != null && !"".equals(totalSales)){
				totalPerson = Double.valueOf(totalSales);
			}
			
			if(totalPerson != 0){
				if(myOrder == 0){
					percent = 0;
				}else{
					percent = ((totalPerson - (myOrder-1))/totalPerson)*100;
				}
			}

			String s = String.format("%.1f", percent);

			// False only when both values are already "0.0", where assigning would change nothing.
			if (!ordernum.equals(s) || !s.equals("0.0")) {
				ordernum = s;

				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * On ResultCode "1000" the Data object replaces PROFIT_JSON, is shown, then cached under
	 * "profit_json"; otherwise the server Message is shown. Parse errors are only logged.
	 */
	private void handlerSalesProfit(String value){
		try {
			JSONObject jo = new JSONObject(value);
			if (!jo.getString("ResultCode").equals("1000")) {
				Toast.makeText(mContext,jo.getString("Message"),Toast.LENGTH_SHORT).show();
			}else{
				PROFIT_JSON = jo.getJSONObject("Data");
				reflashSalesProfit();
				/**
				 * 缓存信息
				 */
				sharedPreferencesHelper.putStringValue("profit_json",PROFIT_JSON.toString());
			} 
		} catch (Exception e) {
			e.printStackTrace();
				
		}
	}

	private void reflashSalesProfit() {
		try {

			// 总收益和可用总收益
			tv_total_profit_num.setText(PROFIT_JSON.getString("salesTotalRebate"));
			tv_use_profit_num.setText(PROFIT_JSON.getString("availableTotalRebate"));
			
			// 月份数据，月份补零为两位
			JSONArray ja = new JSONArray(PROFIT_JSON.getString("monthSummary"));
			JSONArray value = new JSONArray();
			now = MUtil.getStringMonth();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject j = ja.getJSONObject(i);
				String month = j.getString("month");
				// Pads a one-digit month after the fifth character, e.g. "YYYY-M" becomes
				// "YYYY-0M"; a string shorter than five characters throws into the catch.
				if(month.length() < 7){
					month = month.substring(0, 5) +"0"+ month.substring(5);
					j.remove("month");
					j.put("month", month);
				}
				value.put(i, j);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, getString(R.string.common_network_timeout),Toast.LENGTH_SHORT).show();
			stopAllTask();
		}
	}
	
	/**
	 * Starts a fetch only when none is pending; the handler or stopAllTask clears the field
	 * afterwards.
	 */
	private void myProfitTasktask() {
		if (myProfitAsyncTask == null) {
			myProfitAsyncTask = new MyProfitAsyncTask(mContext, handler);
			myProfitAsyncTask.execute();
		}
	}
	
	/**
	 * Returns a copy cut to a pie wedge: a white sector is drawn from fromDegree, sweeping
	 * toDegree degrees clockwise from three o'clock, then SRC_IN keeps bitmap pixels only inside
	 * it. For example, 0 and 90 keep the lower-right quarter.
	 */
	public Bitmap getSector(Bitmap bitmap,float fromDegree,float toDegree)
	{
		Paint paint=new Paint();
		Bitmap output=Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(output);
		RectF rectf=new RectF(0,0,bitmap.getWidth(),bitmap.getHeight());
		Rect rect=new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
		// Starts fully transparent so pixels outside the wedge stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xffffffff);
		canvas.drawArc(rectf,fromDegree,toDegree,true, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		return output;

	}
	
	/**
	 * Nulling each field after cancel lets the null guards start fresh tasks.
	 */
	private void stopAllTask(){
		
		if(myProfitAsyncTask != null){
			myProfitAsyncTask.cancel(true);
			myProfitAsyncTask = null;
		}
		
		if(exchangeRebateToHeDouTask != null){
			exchangeRebateToHeDouTask.cancel(true);
			exchangeRebateToHeDouTask = null;
		}
	}
	
	private void destroyValue(){
		try {
			stopAllTask();
			getResources().flushLayoutCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Detaches the background drawable's callback and clears the background so the view no longer
	 * references it.
	 */
	private void destroyView(View v) {
		if (v != null) {
			try {

				Drawable d = v.getBackground();
				if (d != null) {
					d.setCallback(null);

					v.destroyDrawingCache();

					v.setBackgroundDrawable(null);
					v.setBackgroundResource(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
