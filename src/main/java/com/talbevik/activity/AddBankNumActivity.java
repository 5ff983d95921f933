/*
 * Shows a form for binding or changing a bank card: holder name, bank, branch, the card number
 * typed twice, and a province, city and county region. On start it runs MyProfitAsyncTask, whose
 * reply fills in the form. A confirm dialog leads to chgBankAccount, which validates the fields
 * and runs BandbankaccountTask. Both tasks report through the shared handler, which dismisses the
 * progress dialog, checks ResultCode and clears the finished task's field so it can run again. The
 * addbank extra, read first in initTopBar, decides the title, whether back or skip is offered and
 * where a successful save leads.
 */
package com.talbevik.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.BandbankaccountTask;
import com.talbevik.task.MyProfitAsyncTask;
import com.talbevik.util.ChoiseAreaDialog;
import com.talbevik.util.CommonTipDialog;
import com.talbevik.util.FileUtils;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.talbevik.util.ZteUtil;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener only for the bank spinner, whose callbacks below are empty;
 * the bank actually submitted is the text of account_bank_view.
 */
public class AddBankNumActivity extends FragmentActivity implements OnItemSelectedListener{

	/**
	 * 增加银行卡信息界面提交
	 */
	private TextView tv_save_info;

	/**
	 * 跳过
	 */
	private TextView tv_skip;
	/**
	 * Back arrow, hidden in bind mode so that only save or skip leave the screen.
	 */
	LinearLayout ll_back = null;
	/**
	 * 本activity对应的对象
	 */
	Context mContext = this;

	/**
	 * “增加银行卡”标题
	 */
	private TextView tvTopTitle = null;

	/**
	 * 姓名
	 */
	private EditText et_person_name;

	/**
	 * 开户银行和支行
	 */
	private Spinner spinner_account_open_bank;
	
	/**
	 * Tappable text that opens the bank popup; its text is what chgBankAccount submits, and the
	 * placeholder string counts as no bank chosen.
	 */
	private TextView account_bank_view;
	
	/**
	 * 银行卡号
	 */
	private EditText et_bank_num;
	/** 再次输入银行卡号 */
	private EditText et_bank_num_retype;
	
	/**
	 * 支行
	 */
	private EditText et_bank_branch;
	
	/**
	 * 提示
	 */
	private TextView tv_tips;
	/**
	 * Region picked in ChoiseAreaDialog or loaded from the profit reply; handed to the dialog when
	 * it opens and sent as the last three task parameters.
	 */
	private String province = "";
	private String city = "";
	private String area = "";
	
	private TextView tv_address;

	/**
	 * Set from the "addbank" intent extra: true hides back, shows skip and sends a successful save
	 * to MainActivity; false closes the screen after saving.
	 */
	private boolean addbank = false;
	private SharedPreferencesHelper helper; // sharedPreferences

	/**
	 * Filled from the profit reply's Data object; bankname is split at its first space into bank
	 * name and bank_branch.
	 */
	private String bankaccount=null;
	private String bankname=null;
	private String masterName=null;
	private String bank_branch=null;
	/**
	 * Same string array as the spinner adapter, indexed by popup row position, so the popup rows
	 * and this array share one order.
	 */
	private String[] banks = null;
	private PopupWindow pop = null;
	
	/**
	 * Non-null while a request is outstanding; each task is started only when its field is null,
	 * and the handler or stopAllTask sets it back to null.
	 */
	private BandbankaccountTask bandbankaccountTask = null;
	private MyProfitAsyncTask myProfitTask = null;
	/**
	 * 按钮点击事件
	 */
	OnClickListener myOnClickListener = new OnClickListener() {
		// Saving asks for confirmation first; skip opens MainActivity and finishes, so this screen
		// is not left on the back stack.
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.account_bank_view:
				showBankPop();
				break;
			case R.id.tv_save_info:
				inserCodeOnClick("修改银行卡","绑定");
				chgBankAccountDialog();
				break;
			case R.id.tv_skip:
				intent = new Intent(AddBankNumActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.ll_back:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	private Dialog mDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: helper must exist before any click is logged, and initTopBar reads
		// addbank, which initView needs to lay out the skip button.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bank);
		WebtrendsConfigurator.ConfigureDC(this);
		helper = SharedPreferencesHelper.getInstance(this);
		initTopBar();
		initView();
		initValue();

	}

	private void initTopBar(){
		addbank=getIntent().getBooleanExtra("addbank", false);//true 的话表示是绑定银行卡，否则为修改银行卡
		Log.i("", "haveBeenBind="+addbank);
		tvTopTitle = (TextView) this.findViewById(R.id.tv_top_title);
		FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(myOnClickListener);
		ll_back.setVisibility(View.VISIBLE);
		
		if(addbank){//是绑定
			tvTopTitle.setText(R.string.AddBankNum_add_bank);
			// Back is also ignored by onBackPressed in bind mode.
			ll_back.setVisibility(View.GONE);
		}else{//修改
			tvTopTitle.setText(R.string.AddBankNum_chg_bank);
			ll_back.setVisibility(View.VISIBLE);
		}
	}
	
	private void initView() {
		FontManager.changeFonts((ScrollView) findViewById(R.id.lay_bankinfo), this,"fonts/xiyuan.ttf");
		et_person_name = (EditText) findViewById(R.id.et_person_name);
		spinner_account_open_bank=(Spinner)findViewById(R.id.spinner_account_open_bank);
		et_bank_num = (EditText) findViewById(R.id.et_bank_num);
		et_bank_num_retype = (EditText) findViewById(R.id.et_bank_num_retype);
		et_bank_branch = (EditText) findViewById(R.id.et_bank_branch);
		tv_save_info = (TextView) findViewById(R.id.tv_save_info);
		tv_skip = (TextView) findViewById(R.id.tv_skip) ;
		account_bank_view=(TextView)findViewById(R.id.account_bank_view);
		account_bank_view.setOnClickListener(myOnClickListener);
		tv_save_info.setOnClickListener(myOnClickListener);
		FontManager.setFont(tv_save_info, this, "fonts/zhunyuan.ttf");
		
		tv_skip.setOnClickListener(myOnClickListener);
		
		tv_tips=(TextView) findViewById(R.id.tv_tips);
		tv_address=(TextView) findViewById(R.id.tv_address);
		et_person_name.addTextChangedListener(mynameTextWatcher);	
		et_bank_branch.addTextChangedListener(mybranchTextWatcher);	
		FontManager.setFont(tv_skip, this, "fonts/zhunyuan.ttf");
		// In bind mode the button row is set to 250 dp wide and the skip button is shown next to
		// save.
		if(addbank){
		    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		    p.width=ZteUtil.dip2px(AddBankNumActivity.this, 250);
		    LinearLayout lladdnum=(LinearLayout) this.findViewById(R.id.ll_bank_num_but);
		    	lladdnum.setLayoutParams(p);
		    	tv_skip.setVisibility(View.VISIBLE);
		}
		
		tv_address.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				
				// The dialog receives the region currently held in province, city and area.
				ChoiseAreaDialog mDialog = new ChoiseAreaDialog(mContext, province,city,area,true);
				mDialog.setCancelBtnListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if(mDialog != null)
						{
							mDialog.cancel();
						}
					}
				});
				mDialog.setOkBtnListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// OK is accepted only when a full province, city and county is chosen;
						// otherwise a toast is shown, the dialog stays open and the held region is
						// unchanged.
						if(!(mDialog.isFullArea()))
						{
							Toast.makeText(mContext, getString(R.string.choise_full_area), Toast.LENGTH_LONG).show();
						}
						else
						{
							province = mDialog.getProvince();
							city = mDialog.getCity();
							area = mDialog.getCounty();
							// The shown text joins the parts with spaces; chgBankAccount only
							// checks that it is non-empty, while the separate fields are what get
							// sent.
							tv_address.setText(mDialog.getProvince() + " " + mDialog.getCity() + " " + mDialog.getCounty());
							if(mDialog != null)
							{
								mDialog.cancel();
							}
						}
					}
				});
				mDialog.show();
			}
		});

		//更改字体
		FontManager.setFont(et_person_name, this, "fonts/xiyuan.ttf");
		FontManager.setFont(et_bank_num, this, "fonts/xiyuan.ttf");
		FontManager.setFont(et_bank_num_retype, this, "fonts/xiyuan.ttf");
		FontManager.setFont(et_bank_branch, this, "fonts/xiyuan.ttf");
		FontManager.setFont(account_bank_view, this, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_tips, this, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_skip, this, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_save_info, this, "fonts/zhunyuan.ttf");
	}
	
	/**
	 * Logs a click for the given page and operation, tagged with the user name read from
	 * preferences.
	 */
	private void inserCodeOnClick(String page,String opr_id){
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(page, opr_id);
	}
	
	private void initValue() {
		// The progress dialog stays up until the handler gets a message, since handleMessage
		// dismisses it on every message.
		ProgressDialogOperate.showProgressDialog(this, handler);
		startMyProfitTask();
		Resources res =getResources();
		ArrayAdapter<String> apModeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, res.getStringArray(R.array.banks));
		apModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_account_open_bank.setAdapter(apModeAdapter);
		spinner_account_open_bank.setOnItemSelectedListener(this);

		banks=res.getStringArray(R.array.banks);	
		
	}

	private void startMyProfitTask() {
		if (myProfitTask == null) {
			myProfitTask = new MyProfitAsyncTask(mContext, handler);
			myProfitTask.execute();
		}
		
	}
	
	private void showBankPop(){
		try{
			
			// The keyboard is hidden first, and the popup is built and shown 300 ms later from a
			// posted Runnable.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(account_bank_view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					
					View view = LayoutInflater.from(AddBankNumActivity.this).inflate(R.layout.menu_bank, null);
					ListView listview = (ListView) view.findViewById(R.id.listview);
					listview.setAdapter(new ListAdapter(AddBankNumActivity.this));
					listview.setOnItemClickListener(new OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView parent, View itemView, int postion, long id) {
							// Row position indexes banks directly; the chosen name turns red, and
							// the popup is dismissed and dropped.
							account_bank_view.setText(banks[postion]);
							account_bank_view.setTextColor(getResources().getColor(R.color.top_background_red));
							
							if (pop != null) {
								pop.dismiss();
								pop = null;
							}
						}
					
					});
	
					
					pop = new PopupWindow();
					pop.setFocusable(true);
					pop.setOutsideTouchable(true);
					pop.setContentView(view);
					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					int width = wm.getDefaultDisplay().getWidth();
					int height = (int) wm.getDefaultDisplay().getHeight();
					// Width starts as the screen width but is then replaced by the bank field's
					// width; height is three fifths of the screen, e.g. 1920 px gives 1152.
					pop.setWidth(width);
					pop.setHeight(height * 3 / 5);
					// A background drawable is set so the focusable, outside-touchable popup can
					// be closed by touching outside it.
					pop.setBackgroundDrawable(new BitmapDrawable());
					pop.setAnimationStyle(R.style.activityAnimation);
					pop.setWidth(account_bank_view.getWidth());
					pop.showAsDropDown(account_bank_view, 0,0);
				}
			}, 300);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void setMyBankName(){
		// A non-empty loaded bank name is shown in the normal text color; otherwise the
		// placeholder is shown, which chgBankAccount reads as no bank.
		if(bankname!=null&&!bankname.equals("")){
			account_bank_view.setText(bankname);
			account_bank_view.setTextColor(getResources().getColor(R.color.default_text_content));
		}else{
			account_bank_view.setText(getString(R.string.AddBankNum_china_bank));
		}
		
	}

	
	
	
	
	/**
	 * 进行银行卡信息修改
	 */
	public void chgBankAccount() {
		String name = et_person_name.getText().toString();
		String bank_num = et_bank_num.getText().toString();
		String bank_num_retype = et_bank_num_retype.getText().toString();
		String bank_branch = et_bank_branch.getText().toString();
		String bank_open = account_bank_view.getText().toString();
		String address = tv_address.getText().toString();
		// The placeholder text is treated as an empty bank, so the user must pick one from the
		// popup.
		if(bank_open.equalsIgnoreCase(getString(R.string.AddBankNum_china_bank))){
			bank_open="";
		}

		// All fields must be non-empty, both card entries equal and the number at least 8
		// characters: "1234567" fails, "12345678" passes.
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(bank_open)&& !TextUtils.isEmpty(bank_num) 
					&& !TextUtils.isEmpty(bank_branch)&& !TextUtils.isEmpty(bank_num_retype) 
					&& !TextUtils.isEmpty(address)
					&& bank_num.equals(bank_num_retype) && bank_num.length() > 7) {
			
				// Bank and branch are joined with one space; the profit reply is split at its
				// first space, which is how both fields are restored.
				String openBankAndBranch = bank_open + " " + bank_branch;
				// While a save is pending, further submits are ignored until the reply clears the
				// field.
				if(bandbankaccountTask==null){
					ProgressDialogOperate.showProgressDialog(mContext, handler);
					bandbankaccountTask=new BandbankaccountTask(this, handler);
					// Parameter order: name, card number, bank with branch, then province, city
					// and county.
					String[] params = {name,bank_num,openBankAndBranch,province,city,area};
					bandbankaccountTask.execute(params);
				}	
		} else {
			// Only the first failed rule is reported, checked in this order; a missing branch and
			// a missing region share one message.
			if(TextUtils.isEmpty(name)){//姓名
				Toast.makeText(this, getString(R.string.AddBankNum_input_bank_owner), Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(bank_open)){//开户银行和支行
				Toast.makeText(this, getString(R.string.AddBankNum_china_bank), Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(bank_branch)||TextUtils.isEmpty(address)){
			     Toast.makeText(this,getString(R.string.layout_activityaddbank_branch), Toast.LENGTH_SHORT).show() ;
			}else if(TextUtils.isEmpty(bank_num)){//银行卡号
				Toast.makeText(this, getString(R.string.AddBankNum_input_card_id), Toast.LENGTH_SHORT).show();
			}else if(!bank_num.equals(bank_num_retype)){//再次输入银行卡号不相同
				Toast.makeText(this, getString(R.string.AddBankNum_input_card_id_dif), Toast.LENGTH_SHORT).show();
			}else if(bank_num.length()<8){//银行卡号至少8位
				Toast.makeText(this, getString(R.string.AddBankNum_conform_card_id), Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * Cancel only closes the dialog; confirm closes it and then runs chgBankAccount, so any
	 * validation toast appears after the dialog is gone.
	 */
	public void chgBankAccountDialog(){
		CommonTipDialog mDialog = new CommonTipDialog(AddBankNumActivity.this);
		mDialog.setContainHeadVisi(View.GONE);
		mDialog.setOneContentViewVisi(View.VISIBLE);
		mDialog.setOneContentViewText(getString(R.string.AddBankNum_conform_modify_card_info));
		mDialog.setNegativeBtnListener(new View.OnClickListener()
		   		 {
					@Override
					public void onClick(View v) 
					{
						if(mDialog != null)
						{
							mDialog.cancel();
						}
					}
				});mDialog.setPositiveBtnListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mDialog != null)
						{
							mDialog.cancel();
						}
						chgBankAccount();
					}
				});
		mDialog.show();
	}
	
	/**
	 * Removes the characters that FileUtils.stringFilter rejects from the holder name as it is
	 * typed, keeping the cursor near the edit.
	 */
	TextWatcher mynameTextWatcher =new TextWatcher() {
		private int cou= 0;
		int selectionEnd=0;
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {		
				// setText re-enters this watcher, and the recursion ends only once stringFilter
				// returns its input unchanged. After filtering, the cursor goes to start. On a
				// insertion or replacement inside the text, the cursor is placed after the new
				// characters: typing 2 characters at 3 puts it at 5.
				String editable = et_person_name.getText().toString();
				String str = FileUtils.stringFilter(editable);
				if(!editable.equals(str)){
					et_person_name.setText(str);
					//设置新的光标所在位置
					et_person_name.setSelection(start);
				}else if(start < editable.length()){
					et_person_name.setSelection(start + count);
				}else{
					et_person_name.setSelection(start);
				}
				
			cou=et_person_name.length();
		}				
		

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {			
		}
	};
	/**
	 * Works like the name watcher, for the branch field; filling in loaded data with setText in
	 * the handler also passes through it.
	 */
	TextWatcher mybranchTextWatcher =new TextWatcher() {
		private int cou= 0;
		int selectionEnd=0;
		@Override
		
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String editable = et_bank_branch.getText().toString();
			String str = FileUtils.stringFilter(editable);
			if(!editable.equals(str)){
				et_bank_branch.setText(str);
				//设置新的光标所在位置
				et_bank_branch.setSelection(start);
			}else if(start < editable.length()){
				et_bank_branch.setSelection(start + count);
			}else{
				et_bank_branch.setSelection(start);
			}
			cou =et_bank_branch.length();
		}				
		

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {			
		}
	};
	
	/**
	 * Receives replies from both tasks. If msg.obj holds JSON whose ResultCode is not 1000, its
	 * Message is toasted and the method returns, clearing bandbankaccountTask when what is 35 so
	 * the save can be retried.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			ProgressDialogOperate.dismissProgressDialog();
			super.handleMessage(msg);
			try{
			    JSONObject json =null;
			    if(msg.obj != null)
			    {
				json = new JSONObject(msg.obj.toString());
				if (json.getInt("ResultCode") != 1000) 
				{
				    Toast.makeText(AddBankNumActivity.this, json.getString("Message"),0).show();
				    if (msg.what == 35)
				    {
					bandbankaccountTask = null;
				    }
				    return;
				}
			    }
				// Reached only with no obj or with ResultCode 1000; 0 toasts a timeout and stops
				// both tasks, 155 stops them without a toast.
				switch(msg.what)
				{
					case 0://请求失败
						Toast.makeText(AddBankNumActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
						stopAllTask();
						break;
					case 155:
						stopAllTask();
						break;
					case 35:
						// On success, bind mode opens MainActivity and finishes, while change mode
						// finishes through onBackPressed; the success toast is shown in both
						// cases.
						bandbankaccountTask=null;
						if (json.getInt("ResultCode") == 1000) 
						{
							if(addbank){
								 
								Intent intent = new Intent(AddBankNumActivity.this, MainActivity.class);
								startActivity(intent);
								finish();
							}else{
								onBackPressed();	
							}		
							
							Toast.makeText(AddBankNumActivity.this, getString(R.string.AddBankNum_save_success), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(AddBankNumActivity.this, json.getString("Message"),Toast.LENGTH_SHORT).show();
						}
						
						break;	
					case 28:
						// Every key read here must be present, since getString throws
						// JSONException on a missing key and control goes to the catch below.
						myProfitTask=null;
						JSONObject jsondata = json.getJSONObject("Data");
			    		bankaccount=jsondata.getString("bankaccount").trim();
			   			bankname=jsondata.getString("bankname").trim();
			    		masterName=jsondata.getString("masterName").trim();
			    		province = jsondata.getString("bank_province").trim();
			    		city = jsondata.getString("bank_city").trim();
			    		area = jsondata.getString("bank_area").trim();
			    		
			    		// E.g. "BankA Sub 1" gives bankname "BankA" and bank_branch "Sub 1"; with
			    		// no space, bankname stays whole and bank_branch keeps its earlier value.
			    		int len=bankname.indexOf(" ");
			    		Log.i("", "len="+len);
			    		if(len>0){
			    			bank_branch=bankname.substring(len+1,bankname.length());
			    			bankname=bankname.substring(0, len);
			    		}
			    		Log.i("", "bank_branch="+bank_branch);
			    		Log.i("", "bankname="+bankname);
			    		et_person_name.setText(masterName);	
			    		et_bank_branch.setText(bank_branch);
			    		setMyBankName();
			    		// The title follows the loaded data, not addbank: a stored card number
			    		// means change, none means add.
			    		if(!TextUtils.isEmpty(bankaccount)){
			    			tvTopTitle.setText(R.string.AddBankNum_chg_bank);
			    			et_bank_num.setText(bankaccount);//银行卡号
			    		}else{
			    			tvTopTitle.setText(R.string.AddBankNum_add_bank);
			    			et_bank_num.setText(bankaccount);//银行卡号
			    		}
			    		// The region line is filled in unless all three parts are empty.
			    		if(!(TextUtils.isEmpty(province) 
								&& TextUtils.isEmpty(city) 
								&& TextUtils.isEmpty(area)) )
						{
							tv_address.setText(province 
									+ " " + city 
									+ " " + area);	
						}

						break;
					default:
						break;
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				Toast.makeText(AddBankNumActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			}

		}

	};
  
    /**
     * Feeds the popup list from banks; the click handler indexes banks by position instead of
     * calling getItem.
     */
    public class ListAdapter extends BaseAdapter{

		LayoutInflater layoutInflater;

		public ListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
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
			ItemView itemView;
			// Reused rows keep their TextView in the tag, so only the text is reset.
			if (convertView == null) {
				itemView = new ItemView();
				convertView = layoutInflater.inflate(R.layout.item_integral_one, null);
				itemView.tv_text =(TextView) convertView.findViewById(R.id.tv_text);
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			} 
			itemView.tv_text.setText(banks[position]);
			return convertView;
		}
		class ItemView {
			TextView tv_text;
	
		}
	
	}
	
	/**
	 * Cancels and drops whichever tasks are still held, so later requests can start fresh ones.
	 */
	private void stopAllTask(){
		if(bandbankaccountTask!=null){
			bandbankaccountTask.cancel(true);
			bandbankaccountTask=null;
		}
		if(myProfitTask !=null){
			myProfitTask.cancel(true);
			myProfitTask = null;
		}
	}

	@Override 
	protected void onDestroy()
	{
		// View resources are released first, then after super.onDestroy any tasks still running
		// are cancelled.
		destoryImageBackGround();
		super.onDestroy();
		stopAllTask();
	}
	private void destoryImageBackGround()
	{
		VpAux.destroyView(this);
		VpAux.destroyView(findViewById(R.id.ll_add_back));
		VpAux.destroyView(findViewById(R.id.et_person_name));
	}
	
	 /**
	  * Spinner selection is ignored; the bank that gets sent comes from account_bank_view.
	  */
	 @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public void onBackPressed() {
		// Closes the screen only in change mode, where the handler also calls it after a
		// successful save; in bind mode back does nothing.
		if(!addbank){
			finish();	
		}
		
	}
	
	@Override
	protected void onPause() 
	{
		// Baidu statistics are told of each pause and resume alongside the lifecycle calls.
		StatService.onPause(mContext);
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		StatService.onResume(mContext);
		super.onResume();
	}

}
