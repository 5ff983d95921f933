/*
 * Builds and runs a dialog for choosing how many points to attach to a product share, then submits
 * that choice as a background task. parseIntegral turns the server's JSON list into parallel
 * static arrays of ids, points, rebates and display texts. showCreditSettingDialog fills a
 * six-option CreditDialog from those texts. On confirm, goAddShare sends the store id, product id
 * and the chosen entry's id to AddProductShareAsyncTask. Selection, product, store and handler are
 * static, so the latest constructor call and the latest parse apply to every instance, and a
 * constructor must load the display strings before parseIntegral runs.
 */
package com.talbevik.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.AddProductShareAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareCreditSettingHelper {
	
	
	/**
	 * Index into the parsed arrays of the chosen entry, where -1 means nothing is chosen or
	 * parsing failed; goAddShare reads it to pick the id and the list adapter reads it to
	 * highlight a row.
	 */
	public static int integralIndex = -1;//当前选中
	/**
	 * These arrays are parallel: slot k of each describes the same server entry, after the
	 * reordering done in parseIntegral.
	 */
	public static String[] integral_id = null;//后台信息
	public static String[] integral_integral = null;//期望积分
	public static String[] integral_description = null;//描述
	public static String[] rebates = null;//对应的上文计算的积分也就是返利
	//商品id
	public static String productid = null;
	/**
	 * Shared by all instances and handed to the upload task; each constructor call overwrites it,
	 * so results go to the caller that constructed last.
	 */
	public static Handler handler = null;
	private Context context = null;
	private AddProductShareAsyncTask addtask = null;
	public static int storeId = 0;
	/**
	 * Percentage text from the last parseIntegral call, multiplied into each entry's points to get
	 * its rebate.
	 */
	private static  String rebate = null;
	
	/**
	 * Resource texts cached for the life of the process; each is loaded only while still null, so
	 * the first Context that constructs a helper supplies them.
	 */
	public static String STRING_CREDIT = null;
	public static String STRING_LEFT = null;
	public static String STRING_RIGHT = null;
	public static String STRING_1 = null;
	public static String STRING_DEFAULT = null;
	
	
	
	public static String[] getRebates() {
		return rebates;
	}

	public static int getIntegralIndex() {
		return integralIndex;
	}

	public static String[] getIntegral_description() {
		return integral_description;
	}

	public ShareCreditSettingHelper(){
		if(context == null){
			return;
		}
		if(STRING_RIGHT == null){
			STRING_RIGHT = context.getString(R.string.ShareCreditSettingHelper_credit_right_info);
		}
		if(STRING_LEFT == null){
			STRING_LEFT = context.getString(R.string.ShareCreditSettingHelper_credit_left_info);
		}
		if(STRING_CREDIT == null){
			STRING_CREDIT = context.getString(R.string.ShareCreditSettingHelper_credit);
		}
		if(STRING_1 == null){
			STRING_1 = context.getString(R.string.ShareCreditSettingHelper_credit_start);
		}
		if(STRING_DEFAULT == null){
			STRING_DEFAULT = context.getString(R.string.ShareCreditSettingHelper_credit_default);
		}
	}
	
	
	
	
	/**
	 * 
	 * @param productid 
	 * @param storeid 当前店铺id
	 * @param context 
	 * @param hand 
	 */
	public ShareCreditSettingHelper(String productid,int storeid,Context context,Handler hand) {
		ShareCreditSettingHelper.productid = productid;
		this.context = context;
		ShareCreditSettingHelper.handler = hand;
		ShareCreditSettingHelper.storeId = storeid;
		if(STRING_RIGHT == null){
			STRING_RIGHT = context.getString(R.string.ShareCreditSettingHelper_credit_right_info);
		}
			
		if(STRING_LEFT == null){
			STRING_LEFT = context.getString(R.string.ShareCreditSettingHelper_credit_left_info);
		}
		if(STRING_CREDIT == null){
			STRING_CREDIT = context.getString(R.string.ShareCreditSettingHelper_credit);
		}
		if(STRING_1 == null){
			STRING_1 = context.getString(R.string.ShareCreditSettingHelper_credit_start);
		}
		if(STRING_DEFAULT == null){
			STRING_DEFAULT = context.getString(R.string.ShareCreditSettingHelper_credit_default);
		}
	}





	


	/**
	 * Expects {"Data":[{id, integral, description}, ...]} and sizes every array to the entry
	 * count; a missing field throws. On success the selection becomes 0. On any failure, including
	 * a non-numeric integral or rebate, the id, integral and description arrays become null and
	 * the selection becomes -1.
	 */
	public static void parseIntegral(String str,String rebate){
		try {
			ShareCreditSettingHelper.rebate = rebate;
			JSONObject jsonObject = new JSONObject(str);
			JSONArray ja = jsonObject.getJSONArray("Data");
			List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>(); 
			HashMap<String, String>	mHashMap = new HashMap<String, String>();	
			integral_id = new String[ja.length()];
			integral_integral = new String[ja.length()];
			integral_description = new String[ja.length()];
			rebates = new String[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				// 第一项放到最后
				int j = i == 0 ? ja.length() - 1 : i - 1;
				integral_id[j] = jo.getString("id");
				String integral = jo.getString("integral");
				integral_integral[j] = integral;
				String description = jo.getString("description");
			    String subrebate = integral;//需要分成的积分
			    Log.i("devlog", "subrebate:"+subrebate);
			    Log.i("devlog", "rebate:"+ShareCreditSettingHelper.rebate);
			    // Rebate = points × percentage / 100, truncated toward zero by the int cast; e.g.
			    // "250" with "12" gives 3000/100 = 30, while "99" with "5" gives 4.95, stored as
			    // 4.
			    int  rebatenum = (int)(Double.parseDouble(subrebate)*Double.parseDouble(ShareCreditSettingHelper.rebate)/100);
			    rebates[j] = String.valueOf(rebatenum);
			    // Only the exact text "0" gets the default label; "0.0" takes the left + number +
			    // right form with a rebate of 0.
			    if (subrebate.equals("0")) {
			    	integral_description[j] = STRING_DEFAULT;
			    }else{
			    	integral_description[j] = STRING_LEFT + rebatenum +STRING_RIGHT;
			    }
			}
			integralIndex = 0;
		} catch (Exception e) {
			integral_id = null;//后台信息
			integral_integral = null;//期望积分
			integral_description = null;//描述
			ShareCreditSettingHelper.integralIndex = -1;
			e.printStackTrace();
		}
	}
	
	
	
	
	
	//自定义AlertDialog
	public void showCreditSettingDialog(String str,final String rebate){
		try {
			parseIntegral(str, rebate);
			final CreditDialog mDialog = new CreditDialog(context);
			mDialog.setPositiveBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copies the dialog's own choice into the shared static so goAddShare uses the
					// entry the user tapped; -1 shows an error toast and leaves the dialog open.
					ShareCreditSettingHelper.integralIndex = mDialog.index;
					if(integralIndex == -1){
						Toast.makeText(context, context.getString(R.string.ShareCreditSettingHelper_credit_error), Toast.LENGTH_SHORT).show();
					}else{
						//执行请求任务
						goAddShare();
						System.out.println("goAddShare integralIndex="+integralIndex);
						mDialog.cancel();
					}
				}
			});
			mDialog.setNegativeBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.cancel();
				}
			});
			mDialog.setNeutralBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 showIntegrlaDes();
				}
			});
			
			  // The six setters read slots 0..5 without checks. Fewer than six entries, or null
			  // arrays after a parse failure, throw into the outer catch, which shows the error
			  // toast instead of the dialog. Because of the rotation in parseIntegral, setZeroText
			  // shows the first server entry.
			  mDialog.setTwentyText(integral_description[0]);//$rebates[0]积分		
			  mDialog.setFortyText(integral_description[1]); //$rebates[1]积分   
			  mDialog.setSixtyText(integral_description[2]);//$rebates[2]积分 
			  mDialog.setEightyText(integral_description[3]); //$rebates[3]积分 
			  mDialog.setHundredText(integral_description[4]);//$rebates[4]积分
			  mDialog.setZeroText(integral_description[5]);
			 
			// Clears the 0 set by parseIntegral so the shared selection reads as empty while the
			// dialog is open; confirming overwrites it from the dialog.
			ShareCreditSettingHelper.integralIndex = -1;
			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.MyShopActivity_task_error), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * A headerless tip with one button that only closes it, showing the points explanation text.
	 */
	public void showIntegrlaDes(){
		final CommonTipDialog mDialog = new CommonTipDialog(context);
	    mDialog.setButtonNum(1);
	    mDialog.setContainHeadVisi(View.GONE);
	    mDialog.setOneContentViewVisi(View.VISIBLE);
	    mDialog.setOneContentViewGravity(Gravity.LEFT);
	    mDialog.setOneContentViewText(context.getString(R.string.MyShopActivity_dialog_integralmsg));
	    mDialog.setPositiveBtnListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	mDialog.cancel();
	             }
	        });
	     mDialog.show();
}
	
	
	
	
	
	
	//执行请求
	private void goAddShare(){
		try {
			// Only the first confirm on a helper starts a task, since addtask is not cleared in
			// this class; later confirms on the same instance get the "task exists" toast.
			if (addtask == null) {
				ProgressDialogOperate.showProgressDialog(context);
				addtask = new AddProductShareAsyncTask(context,handler);
				android.util.Log.i("", "goAddShare-productid="+productid);
				// Task arguments in order are the store id as text, the product id and the chosen
				// entry's id; a selection outside the array throws and ends in the catch's toast.
				String[] par = {String.valueOf(ShareCreditSettingHelper.storeId),
						ShareCreditSettingHelper.productid,
						ShareCreditSettingHelper.integral_id[ShareCreditSettingHelper.integralIndex]
						};
				addtask.execute(par);
			}else{
				Toast.makeText(context, context.getString(R.string.MyShopActivity_task_exist), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.MyShopActivity_task_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Adapter over a string array for a single-choice list; the row whose position equals the
	 * shared selection is tinted red, and the others use the description colour.
	 */
	private class DialogListAdapter extends BaseAdapter{
		
		LayoutInflater layoutInflater;
		String value[];
		
		public DialogListAdapter(Context context,
				String[] singleChoiceItems) {
			layoutInflater = LayoutInflater.from(context);
			this.value = singleChoiceItems;
		}
		
		@Override
		public int getCount() {
			return value.length;
		}

	    @Override
		public Object getItem(int position) {
	    	String string = null;
			try {
				string = value[position];
			} catch (Exception e) {
				e.printStackTrace();
				string = null;
			}
	    	return string;
		}

	    @Override
		public long getItemId(int position) {
			return position;
		}

	    public class ItemView{
	    	TextView tv_text;
	    }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView  itemView;
	    	// Rows are recycled: a view is inflated only when none is passed in, and the TextView
	    	// holder rides in the view's tag so reuse skips findViewById.
	    	if (convertView == null) {
				itemView = new ItemView();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_integral_one,null);
				itemView.tv_text = (TextView)convertView.findViewById(R.id.tv_text);
				convertView.setTag(itemView);
			}else {
				itemView = (ItemView)convertView.getTag();
			}
			try {
				itemView.tv_text.setText(value[position]);
				if (integralIndex == position) {
					itemView.tv_text.setTextColor(context.getResources().getColor(R.color.default_color_red));
				}else{
					itemView.tv_text.setTextColor(context.getResources().getColor(R.color.default_text_description));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}}
		
	
	}
