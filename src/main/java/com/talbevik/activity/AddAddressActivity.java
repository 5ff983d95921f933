/*
 * Screen for adding a shipping address or editing an existing one, depending on the "isEdit"
 * intent extra. onCreate copies the address fields from the intent, builds the views, and then
 * either fills the form with the copied values or takes the payer phone from preferences. The
 * province, city and county come from a ChoiseAreaDialog, which stores both their names and their
 * codes in fields. On save, the form is validated and fourteen values are passed to an
 * EditBookTask on a two-thread pool. The task reports back through editHandler, which closes the
 * progress dialog, shows a toast and, on success, finishes with RESULT_OK.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.EditBookTask;
import com.talbevik.task.ReportDebugTask;
import com.talbevik.util.ChoiseAreaDialog;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加收货地址
 */
public class AddAddressActivity extends Activity implements OnClickListener {
	
	private Context mContext = null;
	private TextView tv_consignee_info = null;
	private EditText et_consignee_name = null;
	private EditText et_consignee_phone = null;
	private TextView tv_address = null;
	private EditText et_consignee_address = null;
	private EditText et_consignee_zip = null;
	private Button btn_save = null;
	private CheckBox cb_defult = null;
	private LinearLayout viewTop = null;
	private LinearLayout ll_back = null;
	private TextView tv_top_title = null;
	private EditBookTask editBookTask = null;  
	private LinearLayout ll_right_title = null;
	private TextView tv_right_title = null;
	private SharedPreferencesHelper helper;
	/**
	 * Runs the EditBookTask and ReportDebugTask; it is shut down in onDestroy, so no task can be
	 * started on it after that.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);
	
	 private Intent editIntent=null;
	 private String pageFrom=null;//来源页面
	 private String provice=null;//省
	 private String city=null;//市
	 private String county=null;//县
	 
	 private String proviceCode=null;//省
	 private String cityCode=null;//市
	 private String countyCode=null;//县
	 
	 private String pay_username=null;
	 private String pay_usertel=null;
	 private boolean isEdit=false;
	 private String consignee_id=null;
	 
     private String receiveUserName=null;//收货人姓名 
	 private String receiveUserTel=null;//收货人电话   	  
	 private String deliveryAddress=null;//收获地址
	 private String deliveryZip=null;//收获人对其的邮编
	 /**
	  * Seeded from the "isdefult" extra so initView can set the checkbox, then overwritten from
	  * the checkbox on each save.
	  */
	 private int isdefult=0;
	 
	 private static final int RESULT_ADD_AREA = 1;
	 //当前能输入的最大字符数量
	 private static final int MAX_CHARACTER_COUNT = 200; 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_address);
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper=SharedPreferencesHelper.getInstance(mContext);
	
		// Every extra is read before initView, because initView sets the default checkbox from
		// isdefult and setControlValue copies these fields into the views.
		editIntent=getIntent();
		pageFrom=editIntent.getStringExtra("page_from");
		consignee_id=editIntent.getStringExtra("consignee_id");
		isEdit=editIntent.getBooleanExtra("isEdit", false);
		receiveUserName=editIntent.getStringExtra("receiveUserName");
		receiveUserTel=editIntent.getStringExtra("receiveUserTel");
		provice=editIntent.getStringExtra("provice");
		
		proviceCode=editIntent.getStringExtra("provicecode");
		city=editIntent.getStringExtra("city");
		
		cityCode=editIntent.getStringExtra("citycode");
		county=editIntent.getStringExtra("deliveryArea");
		
		countyCode=editIntent.getStringExtra("deliveryAreacode");
		
		deliveryAddress=editIntent.getStringExtra("deliveryAddress");
		deliveryZip=editIntent.getStringExtra("deliveryZip");
		pay_usertel=editIntent.getStringExtra("pay_usertel");
        isdefult=editIntent.getIntExtra("isdefult",0);
        
		// initView must run first: setControlValue and initValue rely on the view fields it
		// assigns.
		initView();
		if(isEdit){
			setControlValue();
		}else{
			initValue();
		}
		getStoreName();
	}
	
	/**
	 * Only called in edit mode; copies the intent values into the form.
	 */
	private void setControlValue(){
		//编辑的情况下，需要给各控制控件赋值
		 et_consignee_name.setText(receiveUserName);
		 
		 //将焦点移至编辑框的末尾，方便编辑
		 CharSequence text = et_consignee_name.getText();
		 // Text set through setText on an EditText is normally Spannable, so the cursor is moved
		 // to the end of the name.
		 if (text instanceof Spannable) {
			 Spannable spanText = (Spannable)text;
			 Selection.setSelection(spanText, text.length());
		 }
		 
		 et_consignee_phone.setText(receiveUserTel);
		 // The area label is built in the same "province city county" form that the dialog's OK
		 // button writes, so the two paths show the same format.
		 tv_address.setText(provice+" "+city+" "+county);
		 
		 et_consignee_address.setText(deliveryAddress);
		 et_consignee_zip.setText(deliveryZip);
	}
	
	/**
	 * Fills pay_username from the "storeName" field of the JSON held under "myshop". If that value
	 * is the empty string or cannot be parsed, pay_username keeps its previous value, which is
	 * null unless set elsewhere.
	 */
	private void getStoreName(){
		String storeinfo=SharedPreferencesHelper.getInstance(mContext).getStringValue("myshop");
		if(!"".equals(storeinfo)){
			try {
				JSONObject object=new JSONObject(storeinfo);
				pay_username=object.getString("storeName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 初始化数据
	 */
	private void initValue() {
	   // Only reached when adding; in edit mode pay_usertel comes from the intent instead.
	   pay_usertel=helper.getStringValue(" username");
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		viewTop = (LinearLayout) findViewById(R.id.view_top);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setVisibility(View.VISIBLE);
		ll_back.setOnClickListener(this);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(getString(R.string.my_consignee_address));
		ll_right_title = (LinearLayout) findViewById(R.id.ll_right_title);
		cb_defult = (CheckBox) findViewById(R.id.cb_set_defult);
		// The checked state is set before the listener is attached, so loading the saved state
		// does not record a click event.
		if(isdefult==0){
		   cb_defult.setChecked(false);
		}else{
		   cb_defult.setChecked(true);
		}
		cb_defult
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						// Fires on every user change of the box, checked or unchecked, with the
						// same description.
						inserCodeOnClick(getString(R.string.my_consignee_address), "设置默认地址");
					}
				});
		
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		tv_consignee_info = (TextView) findViewById(R.id.tv_consignee_info);
		et_consignee_name = (EditText) findViewById(R.id.et_consignee_name);
		et_consignee_phone = (EditText) findViewById(R.id.et_consignee_phone);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_address.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current names are passed so the dialog can open on the selection made
				// earlier.
				final ChoiseAreaDialog mDialog = new ChoiseAreaDialog(mContext,provice,city,county,true);
				mDialog.setCancelBtnListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mDialog != null) {
							mDialog.cancel();
						}
					}
				});
				mDialog.setOkBtnListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Partial selections are rejected with a toast and the dialog stays open,
						// so the name and code fields are only replaced by a complete province,
						// city and county.
						if(!mDialog.isFullArea()){
							Toast.makeText(mContext, getString(R.string.choise_full_area),Toast.LENGTH_LONG).show();
						}else{
							provice = mDialog.getProvince();
							city = mDialog.getCity();
							county = mDialog.getCounty();
							
							// The codes are kept apart from the label and are only sent with the
							// save request in doAddBook.
							proviceCode = mDialog.getProvinceCode();
							cityCode = mDialog.getCityCode();
							countyCode = mDialog.getCountyCode();
							
							String area = provice;
							area+= " "+city;
							area+= " "+county;
							getArea(area);
							
							if(mDialog != null) {
								mDialog.cancel();
							}
						}
					}
				});
				mDialog.show();
			}
		});
		et_consignee_address = (EditText) findViewById(R.id.et_consignee_address);
		et_consignee_zip = (EditText) findViewById(R.id.et_consignee_zip);
		//地址明细输入框的内容改变的监听器
		et_consignee_address.addTextChangedListener(new TextWatcher() {
			// One toast is created lazily and then reused, so repeated edits at the limit show it
			// again instead of stacking new toasts.
			Toast mToast = null;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The selection is read before any deletion, because the deletion range is based
				// on it.
				int nSelStart = et_consignee_address.getSelectionStart();
		        int nSelEnd = et_consignee_address.getSelectionEnd();
		        
		      //改变后的文字超出200个字符
		        boolean nOverMaxLength = s.length() > MAX_CHARACTER_COUNT;
				
		        if (nOverMaxLength) {
		        	// Long press is turned off at or above the limit, which also blocks the
		        	// context menu used for pasting.
		        	et_consignee_address.setLongClickable(false);
		        	if (mToast == null) {
		        		mToast = Toast.makeText(mContext, getResources().getText(
								R.string.AddWishActivity_character_count_overflow).toString(),
								Toast.LENGTH_SHORT);
					}
					mToast.show();

	                // Removes the text just before the cursor. For example, typing a 201st
	                // character at position 201 gives delete(200, 201), which brings the length
	                // back to 200. Editing s inside afterTextChanged calls this watcher again, and
	                // the new call then takes the equal-to-limit branch.
	                s.delete(nSelStart - 1, nSelEnd);
	                // setTextKeepState puts the text back while keeping the current selection.
	                et_consignee_address.setTextKeepState(s);
		        }
		        else if (s.length() == MAX_CHARACTER_COUNT) {
		        	et_consignee_address.setLongClickable(false);
		        	if (mToast == null) {
		        		mToast = Toast.makeText(mContext, getResources().getText(
								R.string.AddWishActivity_character_count_overflow).toString(), 
								android.widget.Toast.LENGTH_SHORT);
					}
					mToast.show();
		        }
		        //如果没有超过最大字符数，则恢复长按
		        else {
		        	// Below the limit, long press comes back after an earlier overflow.
		        	et_consignee_address.setLongClickable(true);
		        }
			}
		});
		
		TextView tv_set_defult=(TextView) findViewById(R.id.tv_set_default);
		// The same asset font is applied to the labels and every input.
		FontManager.setFont(tv_set_defult, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_consignee_info, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(et_consignee_name, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(et_consignee_phone, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_address, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(et_consignee_address, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(et_consignee_zip, mContext, "fonts/xiyuan.ttf");

	}
	
	//插码方法
	private void inserCodeOnClick(String pageName,String descript){
		//插码 customer
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		//插码   page  方法
		InsertCodeUtil.insertCodePageOnClick(pageName, descript);
	}
	private void getArea(String area){
		tv_address.setText(area);
	}

	@Override
	protected void onDestroy() {
		VpAux.destroyView(this);
		// Stops the pool from accepting new tasks; a task that is already running is not
		// interrupted.
		threadPool.shutdown();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;
		case R.id.btn_save:
			doAddBook();
			break;
		default:
			break;
		}
	}

	/**
	 * 数据添加是否满足条件
	 * 
	 * @return
	 */
	private boolean isSatisfyCondition() {

		// Fields are checked from top to bottom and the first empty one stops the check, so only
		// one toast is shown at a time. A duration of 0 is Toast.LENGTH_SHORT.
		if (et_consignee_name.getText().toString().trim().length() <= 0) {
			Toast.makeText(mContext, getString(R.string.consignee_name_not_null), 0)
					.show();
			et_consignee_name.setFocusable(true);
			return false;
		}

		if (et_consignee_phone.getText().toString().trim().length() <= 0) {
			Toast.makeText(mContext, getString(R.string.consignee_phone_not_null), 0)
					.show();
			et_consignee_phone.setFocusable(true);
		
			return false;
		}
		// The area is checked through its label text, which is only set from the intent or by a
		// full selection in the dialog.
		if (tv_address.getText().toString().trim().length() <= 0) {
			Toast.makeText(mContext, getString(R.string.choise_address_not_null), 0).show();
			return false;
		}
		if (et_consignee_address.getText().toString().trim().length() <= 0) {
			Toast.makeText(mContext, getString(R.string.consignee_address_not_null), 0)
					.show();
			et_consignee_address.setFocusable(true);
			return false;
		}
		if (et_consignee_zip.getText().toString().trim().length() <= 0) {
			Toast.makeText(mContext, getString(R.string.consignee_zip_not_null), 0).show();
			et_consignee_zip.setFocusable(true);
			return false;
		}
		return true;
	}

	/**
	 * 执行添加或更新收货地址的操作
	 */
	private void doAddBook() {
		// An empty id marks a new address; in edit mode the id from the intent is sent so the
		// existing record is updated.
		String consigneeId="";
		if(isEdit){
		   consigneeId=consignee_id;
		}else{
		  consigneeId="";
		}
		//isdefult 1或0 1表示为默认地址
		if(cb_defult.isChecked()){
			isdefult=1;
		}else{
			isdefult=0;
		}
		// The default flag is taken from the checkbox before validation, so it is updated even
		// when validation fails.
		if (isSatisfyCondition()) {
			// The order of these fourteen values is the order EditBookTask receives them in: id,
			// store name, payer phone, default flag, name, phone, then province, city and county
			// each followed by its code, then the detailed address and the zip code.
			String[] par = { consigneeId, pay_username, pay_usertel,isdefult+"",et_consignee_name.getText().toString(), 
					et_consignee_phone.getText().toString(),provice,proviceCode,city,cityCode,county,countyCode, et_consignee_address.getText().toString(), et_consignee_zip.getText().toString() };
			runEditBookTask(par);
		}
	}

	Handler editHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonObject=null;
			try {
				 // When obj is present it is parsed before the switch; a parse error goes to the
				 // catch block, which treats it like a timeout.
				 if (msg.obj != null) {
					jsonObject=new JSONObject(msg.obj.toString());
				 }
				// 0 is a timeout, 192 success and 193 failure; other codes are ignored apart from
				// the parse above.
				switch (msg.what) {
				case 0://超时
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							0).show();
					stopAllTask();
					break;
					
				case 192:
					ProgressDialogOperate.dismissProgressDialog();
					// Clearing the task reference lets the next save start a new EditBookTask.
					editBookTask = null;
					if (isEdit) {
						Toast.makeText(mContext,
								getString(R.string.book_edit_success), 0)
								.show();
					} else {
						Toast.makeText(mContext,
								getString(R.string.book_add_succuss), 0)
								.show();
					}
				
					 // Needs "Data.consignee_id" in the response; if it is missing, a
					 // JSONException skips finish and the catch block reports a network timeout.
					 inserCodeOnClick(getString(R.string.my_consignee_address), "address-"+jsonObject.getJSONObject("Data").getString("consignee_id"));
					 Intent intent=new Intent();
					 setResult(Activity.RESULT_OK,intent);
					
					 if("CommitOrder".equals(editIntent.getStringExtra("page_from"))){
						 // The extra goes onto the same Intent object that was passed to
						 // setResult, before finish delivers the result.
						 intent.putExtra("address",jsonObject.toString());
					 }
					  finish();
					 break;
				case 193:
					ProgressDialogOperate.dismissProgressDialog();
					editBookTask = null;
					if (isEdit) {
						Toast.makeText(mContext,
								getString(R.string.book_edit_fail), 0).show();
					} else {
						Toast.makeText(mContext, getString(R.string.book_add_fail), 0).show();
					}
					break;
					
			     }
			}catch (Exception e) {
				e.printStackTrace();
				ProgressDialogOperate.dismissProgressDialog();
				Toast.makeText(mContext,getString(R.string.common_network_timeout),0).show();
				stopAllTask();
			   }
			};
	};

	private ReportDebugTask reportDebugTask =null;
	private void runEditBookTask(String[] par) {
		// The progress dialog is shown even when a task is still running; only one EditBookTask
		// runs at a time because the reference stays set until 192, 193 or stopAllTask clears it.
		ProgressDialogOperate.showProgressDialog(mContext, editHandler);
		if (editBookTask == null) {
			editBookTask = new EditBookTask(mContext, editHandler);
			editBookTask.executeOnExecutor(threadPool, par);
		}
	}
	
	@SuppressWarnings("unused")
	private void runReportDebugTask(String bookInfoId, String ret){
		// Shares editHandler, so its replies go through the same what codes as the save task.
		ProgressDialogOperate.showProgressDialog(mContext, editHandler);
		if(reportDebugTask == null){
			reportDebugTask = new ReportDebugTask(mContext, editHandler);
			String[] par = {bookInfoId, ret};
			reportDebugTask.executeOnExecutor(threadPool, par);
		}
	}

	// 停止所有task
	private void stopAllTask() {
		if (editBookTask != null) {
			// Cancels with interrupt allowed and drops the reference so a later save can start a
			// new task.
			editBookTask.cancel(true);
			editBookTask = null;
		}
	}
	
	@Override
	protected void onPause() {
		//百度加入
		StatService.onPause(mContext);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		//百度加入
		StatService.onResume(mContext);
		super.onResume();
	}
	
}
