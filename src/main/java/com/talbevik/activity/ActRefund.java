/*
 * Collects a refund request for an order and sends it with any attached pictures. The area dialog
 * fills the province, city and county fields, a popup list fills the bank name, and the launching
 * intent's JSON pre-fills the order number and phone. On submit, selected images are uploaded
 * first and their returned paths are joined into a comma list; then onSubmitRefund validates the
 * form and runs ApplyDrawbackTask. Results come back through the shared handler, which hands
 * replies to onJsonProcessing and clears mDrawbackTask through stopAllTask so a later submit can
 * start a new task.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.image.select.BaseSelectActivity;
import com.talbevik.task.ApplyDrawbackTask;
import com.talbevik.task.UploadImageTask2;
import com.talbevik.typeface.TypefaceHelper;
import com.talbevik.util.ChoiseAreaDialog;
import com.talbevik.util.CommonTipDialog;
import com.talbevik.util.HttpUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.SignCookie;
import com.talbevik.util.UiUtils;
import com.talbevik.util.UploadImagesUtils;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：申请退款页面
 */
@SuppressLint("HandlerLeak")
public class ActRefund extends BaseSelectActivity {
	private EditText editReasons;//退款原因说明
	private EditText editOdd;//订单号
	private EditText editExpressno;//快递单号
	private EditText editPhone;//手机号
	private EditText editUser;//用户名
	
	private EditText editPay;//开户行信息
	private LinearLayout mBackBtn;
	private TextView mTopTitle;
	private Button mRefundAddress;//退款地址

	private Button mSubmitBtn;

	/**
	 * Only one refund task may exist at a time: onSubmitRefund starts one only while this is null,
	 * and stopAllTask sets it back to null.
	 */
	private ApplyDrawbackTask mDrawbackTask = null;
	/**
	 * Order data parsed from the launching intent; it stays null if the extra is absent or
	 * unparseable, and then the click statistics are skipped.
	 */
	private JSONObject orders;
	private UploadImagesUtils uploadImagesUtils;
	private UploadImageTask2 uploadImageTask;
	/**
	 * The three area parts stay empty until the area dialog is confirmed with a full area, and
	 * onSubmitRefund rejects the form while any of them is empty.
	 */
	private String provice = "";
	private String city = "";
	private String county = "";

	String camera_file = "";
	private TextView tv_bank_card;
	private Spinner spinner_account_open_bank;
	private EditText et_bank_no;
	/**
	 * Filled from the same string array as the spinner; the popup adapter and its click handler
	 * both index into it by list position.
	 */
	private String[] banks = null;
	/**
	 * Kept so the item click handler can dismiss the open bank popup and drop the reference.
	 */
	private PopupWindow pop = null;
	
	/**
	 * Receives messages from the upload helper and the refund task, both of which are given this
	 * handler; any exception while handling a message also stops the refund task.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// Message 295 carries a JSON reply that is handed to onJsonProcessing; the task is
				// then released so the form can be submitted again.
				case 295: {
					JSONObject object = JSON.parseObject(msg.obj.toString());
					onJsonProcessing(object);
					
					stopAllTask();
				}
            	break;
            	case 0:
            		Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
            		stopAllTask();
            		break;
            	case 155:
            		stopAllTask();
            		break;
            	// Dismisses the progress dialog, clears the upload helper, and then either submits
            	// or asks the user what to do, depending on which uploads succeeded.
            	case 303:
        			ProgressDialogOperate.dismissProgressDialog();
        			
        			uploadImagesUtils.clean();
        			onFinishUploadImagesPatch(msg.obj.toString());
        			break;			
				}
			} catch (Exception e) {
				e.printStackTrace();
				stopAllTask();
			}
		}
	};


	private int executeCount = 0;
	private SharedPreferencesHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(TypefaceHelper.getInstance(). setTypeface(this,R.layout.layout_refund,
				TypefaceHelper.FONT_NORMAL));
		
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		initSelect((GridView) findViewById(R.id.select_grid));
		mRefundAddress=(Button)findViewById(R.id.bank_regional);
		mRefundAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog opens preset to the area chosen last time, so reopening it keeps the
				// previous selection.
				final ChoiseAreaDialog mDialog=new ChoiseAreaDialog(mContext,provice,city,county,true);
				mDialog.setCancelBtnListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mDialog!=null) {
							mDialog.cancel();
						}
						
					}
				});
				mDialog.setOkBtnListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A partial selection is refused with a toast and the dialog stays open;
						// only a full area is stored and shown, e.g. "Province City County" joined
						// by single spaces.
						if (!mDialog.isFullArea()) {
							Toast.makeText(mContext, getString(R.string.choise_full_area), Toast.LENGTH_LONG).show();
						}else {
							provice=mDialog.getProvince();
							city=mDialog.getCity();
							county=mDialog.getCounty();
							String area=provice;
							area+=" "+city;
							area+=" "+county;
							mRefundAddress.setText(area);
							if (mDialog!=null) {
								mDialog.cancel();
							}
						}
						
					}
				});
				mDialog.show();
			}
		});
		// initTitleBar must run before initValue, because it binds spinner_account_open_bank,
		// which initValue needs to attach the adapter.
		initTitleBar();
		
		//初始化下拉列表内容
		initValue();
		
		
	}
	
	/**
	 * 初始化下拉列表内容
	 */
	private void initValue() {
		//初始化下拉菜单的值
		Resources res = getResources();
        // The spinner and the banks field are both filled from R.array.banks, so spinner positions
        // and popup positions refer to the same entries.
        ArrayAdapter<String> apModeAdapter = new ArrayAdapter<String>
            (this, 
             android.R.layout.simple_spinner_item,
             res.getStringArray(R.array.banks));
        apModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_account_open_bank.setAdapter(apModeAdapter);
        
		banks = res.getStringArray(R.array.banks);
       
	}

	private void initTitleBar() {

		// Element
		editReasons = (EditText) findViewById(R.id.reasons);
		editOdd = (EditText) findViewById(R.id.commodity_odd);
		editPhone = (EditText) findViewById(R.id.user_phone);
		editUser = (EditText) findViewById(R.id.user_name);
		tv_bank_card = (TextView) findViewById(R.id.bank_card);
		editPay=(EditText)findViewById(R.id.pay_info);
		et_bank_no = (EditText) findViewById(R.id.et_bank_no);
		spinner_account_open_bank = (Spinner) findViewById(R.id.spinner_account_open_bank);
		editExpressno = (EditText) findViewById(R.id.expressno);;
		mTopTitle = (TextView) findViewById(R.id.tv_top_title);
		mBackBtn = (LinearLayout) findViewById(R.id.ll_back);
		mBackBtn.setVisibility(View.VISIBLE);
		mTopTitle.setVisibility(View.VISIBLE);
		mTopTitle.setText(getString(R.string.arefund_btn));

		mBackBtn.setOnClickListener(this);
		tv_bank_card.setOnClickListener(this);
		
		initView();

		try {
			// Only orderNo and phoneNumber are copied into the form; a parse error is ignored and
			// leaves both fields for the user to fill.
			String json = getIntent().getStringExtra("weidain_xml");
			orders = JSON.parseObject(json);
			if (orders != null) {
				editOdd.setText(orders.getString("orderNo"));
				editPhone.setText(orders.getString("phoneNumber"));

			}
		} catch (Exception e) {
		}

	}


	private void initView() {
		// Element
		mSubmitBtn = (Button) findViewById(R.id.submit_btn);
		mSubmitBtn.setOnClickListener(this);
	}

	private void inserCodeOnClick(String title,String decrip){
		// Records the customer from the stored preference value and then logs the click with its
		// title and description.
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.submit_btn:
			
			// The statistics event includes the order number, so it is sent only when the intent
			// supplied order data.
			if(orders!=null){
				//统计点击事件
				inserCodeOnClick(getString(R.string.arefund_btn), "提交退款-"+orders.getString("orderNo"));
			}
			Log.e("onClick", "mItems================"+mItems);
			// The progress dialog is shown before either path; the validation failure in
			// onSubmitRefund and the upload-finish handler both dismiss it.
			if (HttpUtil.isWiFiActive(this)) {//判断是否有网络
				ProgressDialogOperate.showProgressDialog(mContext);
				// With pictures selected, submission waits for the upload batch to finish; without
				// them, the refund is sent at once with an empty picture list.
				if (mItems.size()>0&&mItems!=null) {
					onUploadImages(mItems);//上传图片
				}else {
					onSubmitRefund("");//提交退款
				}
				
			}else {
				UiUtils.ToastMessage(mContext, mContext.getString(R.string.common_network_timeout));
			}
			break;
		case R.id.bank_card:
			//显示银行列表PopupWindow
			showBankPop();
			break;
		case R.id.ll_back:
			finishWithAnim();
			break;

		default:
			break;
		}
	}
	private void showBankPop(){
		try {
			
			// The soft keyboard is hidden first, and the popup is built 300 ms later on a new
			// handler.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// 关闭软键盘
			imm.hideSoftInputFromWindow(tv_bank_card.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					View view = LayoutInflater.from(ActRefund.this).inflate(R.layout.menu_bank, (ViewGroup)null);
					ListView listview = (ListView)view.findViewById(R.id.listview);
					listview.setAdapter(new ListAdapter(ActRefund.this));
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
						@Override
						public void onItemClick(AdapterView parent, View view,
								int position, long id) {
							
							// The list position indexes banks directly, because the adapter's
							// getItem returns null.
							tv_bank_card.setText(banks[position]);
							tv_bank_card.setTextColor(getResources().getColor(R.color.black));
							
							if(pop != null){
								pop.dismiss();
								pop = null;
							}
						}
					});
					pop = new PopupWindow();	
					pop.setFocusable(true);  //设置焦点点击才出现
					pop.setOutsideTouchable(true);
					pop.setContentView(view);
					
					//得到手机屏幕宽高度
					WindowManager wm=(WindowManager) ActRefund.this.getSystemService(Context.WINDOW_SERVICE);  
					int width = wm.getDefaultDisplay().getWidth(); 
					int height = wm.getDefaultDisplay().getHeight();
					// Width is set to 3/5 of the screen here, but the later setWidth replaces it
					// with the bank field's width; the height stays at 2/5 of the screen, e.g.
					// 1920 * 2 / 5 = 768 pixels.
					pop.setWidth(width*3/5);
					pop.setHeight(height*2/5);
					// On older platform versions, a popup needs a background drawable before
					// outside touches and the back key can dismiss it.
					pop.setBackgroundDrawable(new BitmapDrawable());
					pop.setAnimationStyle(R.style.activityAnimation);
					pop.setWidth(tv_bank_card.getWidth());
					pop.showAsDropDown(tv_bank_card, 0, 0);
				}
			}, 300);
					
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void onUploadImages(List<String> items){
		// The helper reports each image through this listener and also receives the handler, which
		// the code handles under message 303.
		uploadImagesUtils = new UploadImagesUtils(mContext, handler, items, new UploadImagesUtils.UploadImageListener() {
			
			@Override
			public void onUploadSuccess(int index, String result) {
				JSONObject jo = JSON.parseObject(result);
				// A reply counts as a success only when status is exactly "1"; its path is
				// appended with a trailing comma, and any other status goes to onUploadFail, which
				// only logs.
				if(jo.getString("status").equals("1")){
					Log.i("uploadImages", "=========================上传文件成功");
					String url = jo.getString("path");
			    	buffer.append(url+",");
				}else{
					onUploadFail(index,result);
				}
			}
			
			@Override
			public void onUploadFail(int index, String result) {
				Log.i("uploadImages", "=========================上传文件失败");
			}
		});
		
		uploadImagesUtils.beginUploadImages();
		
	}
	
	/**
	 * Accumulates the uploaded paths as "path," entries across one upload batch.
	 */
	private StringBuffer buffer =new StringBuffer();

	protected void onFinishUploadImagesPatch(String failJson) {
        // An empty buffer means no upload succeeded, so the user chooses between cancelling and
        // submitting with no pictures.
        if(buffer.length()==0){
        	
        	final CommonTipDialog lmDialog = new CommonTipDialog(mContext);
    		lmDialog.setSecondLineContentVisi(View.GONE);
    		lmDialog.setFirstLineContent("部分图片上传失败，是否继续?");
    		lmDialog.setNegativeBtnListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				lmDialog.dismiss();
    			}
    		});
    		lmDialog.setPositiveBtnListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				onSubmitRefund("");
    				lmDialog.dismiss();
    			}
    		});
    		lmDialog.show();
        }else{
        	// The trailing comma is removed, e.g. "a.jpg,b.jpg," becomes "a.jpg,b.jpg", and the
        	// buffer is then replaced so a retry starts with no paths.
        	String sb = buffer.deleteCharAt(buffer.length() - 1).toString();
        	
        	onSubmitRefund(sb);
    		buffer= null;
    		buffer = new StringBuffer();
        }
	}
	
	
	private void onSubmitRefund(String fileList) {
			
			String odd = editOdd.getText().toString().trim();
			String phone = editPhone.getText().toString().trim();
			String user = editUser.getText().toString().trim();
			String card = tv_bank_card.getText().toString().trim();
			String pay = editPay.getText().toString().trim();
			String bankNo = et_bank_no.getText().toString().trim();
			String expressno = editExpressno.getText().toString().trim();
			String reasons = editReasons.getText().toString().trim();

			
			// Every field, plus all three area parts, must be non-empty after trimming; otherwise
			// the progress dialog is closed and a toast asks the user to complete the form.
			if (TextUtils.isEmpty(provice)||TextUtils.isEmpty(city)||TextUtils.isEmpty(county)||TextUtils.isEmpty(pay)||TextUtils.isEmpty(card)||TextUtils.isEmpty(bankNo)||TextUtils.isEmpty(user)||TextUtils.isEmpty(phone)||TextUtils.isEmpty(odd)||TextUtils.isEmpty(expressno)||TextUtils.isEmpty(reasons)) {
				ProgressDialogOperate.dismissProgressDialog();
				UiUtils.ToastMessage(this,"亲，信息填写不完整，请正确填写哦~");
				
			}else {
				// While a task is still running, another submit does nothing; stopAllTask clears
				// this so a later submit can run.
				if(mDrawbackTask == null){
					ProgressDialogOperate.showProgressDialog(mContext,handler);
					mDrawbackTask = new ApplyDrawbackTask(this, handler);
					String[] params;
					try {
						// The server field names are fixed here; goodsPic holds the comma-joined
						// image paths, or an empty string when there are none.
						Map<String,Object> map=new HashMap<String,Object>();
						map.put("orderno", odd);
						map.put("mobile", phone);
						map.put("username", user);
						map.put("bankname", card);
						map.put("bank_branch", pay);
						map.put("bankaccount", bankNo);
						map.put("province", provice);
						map.put("city", city);
						map.put("area", county);
						map.put("expressno", expressno);
						map.put("goodsPic", fileList);
						map.put("drawback_reason", reasons);
						// The second argument asks fastjson for pretty-formatted output; the whole
						// form travels as the single task parameter.
						String json = com.alibaba.fastjson.JSON.toJSONString(map,true);
						params=new String[]{json};
						mDrawbackTask.execute(params);
					} catch (JSONException e) {
						Log.e("JSONException", "JSONException"+e.getMessage());
						e.printStackTrace();
						stopAllTask();
					}
		 
				}
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handles request code 8 only when the result is RESULT_OK (-1); the returned list
		// replaces mItems and is also added to the grid adapter.
		if (requestCode == 8 && resultCode == -1) {
		    mItems= data.getStringArrayListExtra("select_result");
		    mAdapter.add(mItems);
		    StringBuilder sb = new StringBuilder();
			for (String item : mItems
					) {
				sb.append(item).append("\n");
			}
		    Log.e("onActivityResult", "StringBuilder===  "+sb.toString());
		}
		
	}

	private void onJsonProcessing(JSONObject obj) {
		try {
			String resultcode = obj.getString("ResultCode");
			String message = obj.getString("Message");
			// On "1000" the saved temporary image list is cleared, the page closes, and the
			// purchase list is flagged to refresh; any other code shows the message followed by
			// the code, e.g. "message" plus "1001".
			if (TextUtils.equals(resultcode, "1000")) {
					SignCookie.removeSharedPreferences(mContext, "pref_temp_images");
					UiUtils.ToastMessage(mContext, message);
					finishWithAnim();
					
					MyBuyFragment.needRefresh=true;
			}else {
				UiUtils.ToastMessage(mContext, message+resultcode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Cancels the running refund task, allowing interruption, and nulls it so onSubmitRefund will
	 * create a fresh one.
	 */
	private void stopAllTask() {
		if (mDrawbackTask != null) {
			mDrawbackTask.cancel(true);
			mDrawbackTask = null;
		}
	}

	@Override
	protected void onResume() {
		StatService.onResume(mContext);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(mContext);
		super.onPause();
	}
	
	/**
	 * Supplies the popup's bank list with one text row per banks entry, reusing row views through
	 * the tag holder.
	 */
	public class ListAdapter extends BaseAdapter{
		LayoutInflater layoutInflater;
		
		public ListAdapter(Context context){
			this.layoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Row count follows banks, which initValue fills during onCreate, before the bank
			// field can be tapped.
			return banks.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView itemView = null;
			// A new row is inflated only when there is no recycled view; a recycled row reuses the
			// holder stored in its tag.
			if(convertView == null){
				itemView = new ItemView();
				convertView =  layoutInflater.inflate(R.layout.item_integral_one, null);
				itemView.tv_text = (TextView)convertView.findViewById(R.id.tv_text);
				convertView.setTag(itemView);
			}else{
				itemView = (ItemView)convertView.getTag();
			}
			
			itemView.tv_text.setText(banks[position]);
			return convertView;
		}
		
		class ItemView{
			TextView tv_text;
		}
	}

}
