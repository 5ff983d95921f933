/*
 * Shows one customer's details and purchase totals. On creation it sets up the top bar and views,
 * shows a progress dialog and starts GetCustomerTask with the integer extra "customerid" as a
 * string. The task answers through the shared handler, whose message code decides whether to fill
 * the name, phone, address, remark and sales views from a JSON reply, show a toast, or cancel the
 * task. The phone number kept from a successful reply is what the call and SMS icons use.
 * onDestroy releases view backgrounds, then cancels any running task.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.GetCustomerTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.VpAux;
import com.talbevik.util.ZteUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户信息页面
 */
public class CustomerInfoActivity extends FragmentActivity implements OnClickListener {
    private ListView listview; //展示列表
    
    private TextView tv_name;
    private TextView tv_phoneNumber;
    private TextView tv_address;
    private EditText et_add_remark;
    private TextView tv_sales;
    private ImageView img_call;
    private ImageView img_sms;
    
    /**
     * These fields are assigned only in the handler's code 13 branch; until then they stay null.
     */
    private String customer = null;
    private String phonenumber = null;
    private String address = null;
    private String buyerremark = null;
    private String total = null;
    private String totalprice = null;
    
    /**
     * Non-null while a request is in flight, which stops runGetCustomerTask from starting a second
     * one; it is cleared when the reply arrives or by stopAllTask.
     */
    private GetCustomerTask getCustomerTask = null;

    @Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_customer_info);
		initTopBar();
		initView();
        initValue();
	}

	private void initTopBar() {
		TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(R.string.fragment_mysales_customer);
		FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

    private void initView() {
    	listview = (ListView) findViewById(R.id.customer_info_listview);
    	
    	tv_name = (TextView) findViewById(R.id.tv_name);
    	tv_phoneNumber = (TextView) findViewById(R.id.tv_phoneNumber);
    	tv_address = (TextView) findViewById(R.id.tv_address);
    	et_add_remark = (EditText) findViewById(R.id.et_add_remark);
    	tv_sales = (TextView) findViewById(R.id.tv_sales);
    	
    	img_call = (ImageView) findViewById(R.id.img_call);
    	img_sms = (ImageView) findViewById(R.id.img_sms);
    	
    	img_call.setOnClickListener(mListener);
    	img_sms.setOnClickListener(mListener);
    	
    	changeFont();
	}

	private void changeFont() {
	    FontManager.setFont(tv_name, this, "fonts/zhunyuan.ttf");
	    FontManager.setFont(tv_phoneNumber, this, "fonts/zhunyuan.ttf");
	    FontManager.setFont((TextView)findViewById(R.id.tv_activitycustomerinfo_info), this, "fonts/zhunyuan.ttf");
	    FontManager.setFont(tv_address, this, "fonts/xiyuan.ttf");
	    FontManager.setFont((TextView)findViewById(R.id.tv_customer_info_remarktitle), this, "fonts/xiyuan.ttf");
	    FontManager.setFont(et_add_remark, this, "fonts/xiyuan.ttf");
	    FontManager.setFont(tv_phoneNumber, this, "fonts/zhunyuan.ttf");
	    FontManager.setFont((TextView)findViewById(R.id.tv_client_manage_title), this, "fonts/xiyuan.ttf");
        FontManager.changeFonts((LinearLayout)findViewById(R.id.ll_integral_buy), this, "fonts/zhunyuan.ttf");
    }

    private void initValue() {
        listview.setAdapter(new MyListAdapter(this));
        listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });

        // Every message the handler receives dismisses this dialog first, whichever code it
        // carries.
        ProgressDialogOperate.showProgressDialog(this, handler);
        runGetCustomerTask();
        
    }
    
    private void runGetCustomerTask() {
        if (getCustomerTask == null) {
        	getCustomerTask = new GetCustomerTask(this, handler);
            // Bundle.getInt gives 0 when the key is absent; a customer id of 42 becomes the single
            // parameter "42".
            String customerId = getIntent().getExtras().getInt("customerid") + "";
            String[] params = { customerId };
            getCustomerTask.execute(params);
		}
	}

	/**
	 * Created on the main thread while the activity is being built, so it uses the main looper and
	 * handleMessage can update views directly.
	 */
	Handler handler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            ProgressDialogOperate.dismissProgressDialog();
                 switch (msg.what) {
                 // A timeout toast is shown and the task is cancelled, so the views keep their
                 // layout text.
                 case 0: // network timeout
                     Toast.makeText(CustomerInfoActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                     stopAllTask();
                     break;

                 case 13: // customer data loaded
                 	// The task has finished by now; clearing the reference lets a later
                 	// runGetCustomerTask start a fresh one.
                 	getCustomerTask = null;
                 	try {
                 		// msg.obj is read as JSON text; only ResultCode 1000 counts as success,
                 		// any other code shows the reply's Message text instead.
                 		JSONObject jsonObject1 = new JSONObject(msg.obj.toString());
                 		if (jsonObject1.getInt("ResultCode") == 1000) {
                 			JSONObject jsonObject =  jsonObject1.getJSONObject("Data");
                 			// getString throws JSONException on a missing key, so fields assigned
                 			// before the missing one keep their values while no view is updated.
                 			customer = jsonObject.getString("consignee");
                 			phonenumber = jsonObject.getString("phoneNumber");
                 			address = jsonObject.getString("deliveryAddress");
                 			buyerremark = jsonObject.getString("buyerRemark");
                 			total = jsonObject.getString("totalBuyAmount");
                 			totalprice = jsonObject.getString("totalBuyMoney");

                 			// When ZteUtil.isEmpty reports a total as empty it is shown as "0", so
                 			// the sales line always has a number on both sides.
                 			if (ZteUtil.isEmpty(total)) {
                 				total = "0";
                 			}
                 			if (ZteUtil.isEmpty(totalprice)) {
                 				totalprice = "0";
                 			}

                 			tv_name.setText(customer);
                 			tv_phoneNumber.setText(phonenumber);
                 			tv_address.setText(address);

                 			et_add_remark.setText(buyerremark);
                 			// With total "3" and totalprice "120" this shows "3", the sales unit,
                 			// four spaces, the money unit and "120".
                 			tv_sales.setText(total + getString(R.string.layout_activitycustomerinfo_sales_unit) + "    " + getString(R.string.common_money_unit) + totalprice);

                 		} else {
                 			Toast.makeText(CustomerInfoActivity.this, jsonObject1.getString("Message"), Toast.LENGTH_SHORT).show();
                 		}
             		} catch (JSONException e) {
             			e.printStackTrace();
                         Toast.makeText(CustomerInfoActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                         stopAllTask();
 					}
                 	
                 	break;
                 	
                 // Only the task is cancelled here; the user sees no message beyond the dialog
                 // closing.
                 case 155: // request failed
                 	stopAllTask();
                 	break;
                 default:
                     break;
                 }
             }
    };
    
    public class MyListAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;

        public MyListAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return 0;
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
            // View holder pattern: a new row inflates item_customer_info, caches its four
            // TextViews in an ItemView stored as the tag and sets fonts once; a recycled row just
            // reads the tag back.
            ItemView itemView;
            if (null == convertView) {
                itemView = new ItemView();
                convertView = layoutInflater.inflate(R.layout.item_customer_info, null);
                itemView.tv_goodsname = (TextView) convertView.findViewById(R.id.tv_goodsname);
                itemView.tv_ordernumber = (TextView) convertView.findViewById(R.id.tv_ordernumber);
                itemView.tv_deliver_time = (TextView) convertView.findViewById(R.id.tv_deliver_time);
                itemView.tv_deliver_state = (TextView) convertView.findViewById(R.id.tv_deliver_state);
                
                FontManager.setFont(itemView.tv_goodsname, CustomerInfoActivity.this, "fonts/zhunyuan.ttf");
                FontManager.setFont(itemView.tv_ordernumber, CustomerInfoActivity.this, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tv_deliver_time, CustomerInfoActivity.this, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tv_deliver_state, CustomerInfoActivity.this, "fonts/xiyuan.ttf");
                FontManager.changeFonts((LinearLayout)convertView.findViewById(R.id.ll_goods_price), CustomerInfoActivity.this, "fonts/xiyuan.ttf");
                convertView.setTag(itemView);
            } else {
                itemView = (ItemView) convertView.getTag();
            }

            return convertView;
        }

        class ItemView {
            TextView tv_goodsname;
            TextView tv_ordernumber;
            TextView tv_deliver_time;
            TextView tv_deliver_state;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Backgrounds are released while findViewById can still reach the icons, before
        // super.onDestroy runs.
        destoryImageBackGround();
        // Any request still in flight is cancelled so it does not report to this activity after it
        // is gone.
        stopAllTask();
        super.onDestroy();
    }

    private void destoryImageBackGround() {
        VpAux.destroyView(this);
        VpAux.destroyView(findViewById(R.id.img_call));
        VpAux.destroyView(findViewById(R.id.img_sms));
    }
    
    @Override
    public void onClick(View v) {
        // Only ll_back is registered with this listener in initTopBar; the call and SMS icons use
        // mListener.
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;

        }
    }
    
    /**
     * The null check makes repeat calls harmless, for example onDestroy after the handler has
     * already cleared the task.
     */
    private void stopAllTask() {
		if (getCustomerTask != null) {
			getCustomerTask.cancel(true);
			getCustomerTask = null;
		}
	}
    
    /**
     * The call icon opens the dialer with the number filled in via ACTION_DIAL, which does not
     * place the call itself; the SMS icon opens a compose screen addressed through an smsto: URI.
     * Both use the phone number exactly as the server sent it.
     */
    private OnClickListener mListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.img_call:
					Intent intentDial = new Intent();
					intentDial.setAction("android.intent.action.DIAL");
					intentDial.setData(Uri.parse("tel:" + phonenumber));
					startActivity(intentDial);
					break;
				case R.id.img_sms:
					Uri smsToUri = Uri.parse("smsto:" + phonenumber);
					Intent intent2 = new Intent(Intent.ACTION_SENDTO, smsToUri);
					startActivity(intent2);
					break;
				default:
					break;
			}
		}
    	
    };

	@Override
	protected void onPause() {
		// StatService pause and resume are paired with the activity lifecycle, each called before
		// the matching super method.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
}
