/*
 * Shows a list of at most 50 products fetched by a background task, each row with name, sales
 * count, price, picture, an optional coupon mark and a buy control that opens the product detail
 * screen. onCreate builds the views and then starts the fetch through runGainProducts, which hands
 * the task this activity's handler. The handler dismisses the progress dialog, turns a response
 * message into dataJsonArray and always clears the task afterwards. The adapter reads
 * dataJsonArray directly, so replacing that field and notifying the adapter is how new data
 * reaches the list.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.GainTop50BestSellProduct;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangxiaoshangpinActivity extends BaseActivity{
	private static final String TAG = "ChangxiaoshangpinActivity";
	private PullToRefreshListView ll_pullview;
	private ListView actualListView = null;
	private ChangxiaoshangpinAdapter mAdapter;
	private LinearLayout ll_back;
	private TextView tv_top_title;
	private ImageView iv_top;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private String ACTIVITY_ID = "";
	/**
	 * Starts empty so the adapter reports zero rows until a successful response replaces it.
	 */
	private JSONArray dataJsonArray = new JSONArray();
    /**
     * Non-null while a fetch is pending; runGainProducts starts a new one only when this is null.
     */
    private GainTop50BestSellProduct gainTop50BestSellProductTask = null;
    
    
    private SharedPreferencesHelper helper;
    
	/**
	 * Runs on the main thread; message code 449 carries the response text in obj, and code 0 shows
	 * the timeout toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ProgressDialogOperate.dismissProgressDialog();
			    switch (msg.what) {
			    case 449:
			    	// A null obj makes toString throw here, and a malformed response throws from
			    	// the parser; the catch below turns either into the timeout toast.
			    	gainProductsSuccess(msg.obj.toString());
			    	break;
			    case 0:
			    	Toast.makeText(mContext,getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
			    	break;
			    default:
			    	break;
			    }
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext,getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
			} finally {
				// Runs after every message, including failures, so the task reference is cleared
				// and a later runGainProducts call can start a new fetch.
				stopAllTask();
			}
		};
	};
	
	/***
     * 获取商品信息后的处理
     * @param msg
     * @throws JSONException
     */
	private void gainProductsSuccess(String msg) throws JSONException {
    	// Cleared first, so the stopAllTask call in the handler's finally block has nothing to
    	// cancel on this path.
    	gainTop50BestSellProductTask = null;
		if (null != msg) {
			JSONObject value = new JSONObject(msg);
			// The check needs ResultCode to equal "1000" and the Data text to be neither "null"
			// nor empty. An empty JSON array has the text "[]" (length 2), so it passes and the
			// list becomes empty. A missing key, or Data that is not an array, throws
			// JSONException to the handler instead.
			if (value.getString("ResultCode").equals("1000") && !value.getString("Data").equalsIgnoreCase("null")&& value.getString("Data").length() > 0) {
				dataJsonArray = value.getJSONArray("Data");
				actualListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				// Called on both branches so any pull indicator is always dismissed once a
				// response arrives.
				ll_pullview.onRefreshComplete();
			}else{
				Toast.makeText(mContext, getResources().getString(R.string.ecoupon_hint), Toast.LENGTH_SHORT).show();
				ll_pullview.onRefreshComplete();
			}
		}
    }
    
    /**
     *  结束当前任务
     */
    private void stopAllTask() {
 	  if( gainTop50BestSellProductTask != null){
 		  gainTop50BestSellProductTask.cancel(true);
 		  gainTop50BestSellProductTask = null;
       }
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_shichihui);
		// mContext must be set before initView and initValue, since both build views, strings and
		// the task from it.
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		
		initView();
		// Runs after initView because the fetch result is bound into actualListView and mAdapter,
		// which initView creates.
		initValue();
	}

	private void initView() {

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ll_back.setVisibility(View.VISIBLE);
		
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(mContext.getString(R.string.new_button_name2));
		FontUtil.setFont(tv_top_title, mContext,"fonts/zhunyuan.ttf");
		iv_top = (ImageView) findViewById(R.id.img_top);
		iv_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets the pull wrapper's own scroll and moves the inner list to its first row.
				ll_pullview.scrollTo(0, 0);
				actualListView.setSelection(0);
			}
		});

		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_list);
		mAdapter = new ChangxiaoshangpinAdapter();
		// Pulling is allowed only from the bottom end. No refresh listener is set here, so
		// onRefreshComplete in gainProductsSuccess only ends the indicator.
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Fires once scrolling stops with the last row on screen, showing the
					// end-of-list hint.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						Toast.makeText(mContext,mContext.getString(R.string.ecoupon_hint), Toast.LENGTH_SHORT)
								.show();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// The back-to-top button is hidden while the first row is the top visible item and
				// shown once it scrolls away.
				if (firstVisibleItem < 1) {
					iv_top.setVisibility(View.GONE);
				} else {
					iv_top.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void initValue() {
		// Options and loader must exist before getView runs, which happens only after a successful
		// response sets the adapter.
		options = UILApplication.setOptionsLength();
		imageLoader = ImageLoader.getInstance();
		runGainProducts();
	}
	
	/**
	 * Records the customer (null when not logged in, otherwise the preference value under the key
	 * written here) before logging the click with its title and description.
	 */
	private void inserCodeOnClick(String title,String decrip){
		if(!LoginLogoutAction.isLoginSuccess()){
			InsertCodeUtil.insertCodeCustomer(null);
		}else{
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	
	/**
	 * Same customer handling as inserCodeOnClick, but logs a page load instead of a click.
	 */
	private void insertCodeLoading(String title){
		if(!LoginLogoutAction.isLoginSuccess()){
			InsertCodeUtil.insertCodeCustomer(null);
		}else{
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageLoading(title);
	}
	/**
	 *  商品
	 */

	private void runGainProducts() {
		if(gainTop50BestSellProductTask == null){
        	insertCodeLoading(mContext.getString(R.string.new_button_name2));
			// The progress dialog receives the handler, and the handler dismisses the dialog on
			// every message.
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			gainTop50BestSellProductTask = new GainTop50BestSellProduct(mContext, handler);
			// The task is run with a single empty-string argument.
			gainTop50BestSellProductTask.execute(new String[] {""});
        } 
	}

	private class ItemView {
		 TextView tv_product_name;
		 TextView tv_amount;
		 TextView tv_price;
		 TextView tv_buy;
		 ImageView iv_goods;
		 ImageView img_quan;
	}

	 private class ChangxiaoshangpinAdapter extends BaseAdapter {
		 /**
		  * Recomputed on every getCount call; it holds no state between calls.
		  */
		 private int count = 0;
		 public ChangxiaoshangpinAdapter() {
		}
		 public int getCount() {
				// Caps rows at 50: a 73-item array shows 50 rows, and a 12-item array shows 12.
				if(dataJsonArray.length()<50){
					count = dataJsonArray.length();
				}else{
					count = 50;
				}
			return count;
		}
		/**
		 * Always returns null and 0, so row data is read from dataJsonArray by position and the
		 * buy click takes its id from the view tag.
		 */
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView view = null;
			// Inflates each row once and keeps its child views in an ItemView tag, so recycled
			// rows skip the findViewById lookups.
			if (convertView == null) {
				view = new ItemView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_changxiaoshangpin, null);
				
				view.tv_product_name = (TextView) convertView.findViewById(R.id.tv_product_name);
				view.tv_amount = (TextView) convertView.findViewById(R.id.tv_amount);
				view.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				view.tv_buy = (TextView) convertView.findViewById(R.id.tv_buy);
				view.iv_goods = (ImageView) convertView.findViewById(R.id.iv_goods);
				view.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
				convertView.setTag(view);
			} else {
				view = (ItemView) convertView.getTag();
			}
			try {
				ItemTag tag = new ItemTag();
				JSONObject js = dataJsonArray.getJSONObject(position);
				// The coupon mark shows only when the field exists and equals 1; a non-numeric
				// value throws and lands in the catch below.
				if(js.has("IsEnableUseECoupon")&&js.getInt("IsEnableUseECoupon")==1){
					view.img_quan.setVisibility(View.VISIBLE);
				}else{
					view.img_quan.setVisibility(View.GONE);
				}
				// A missing field stops binding at that point; the row is then cleared and the
				// exception logged.
				tag.id = js.getString("Id");
				view.tv_product_name.setText(js.getString("ProductName"));
				view.tv_amount.setText(mContext.getString(R.string.search_sale_tip)+js.getString("VirtualSell")+mContext.getString(R.string.addgoods_stock_unit));
				view.tv_price.setText("￥"+js.getString("SellPrice"));
				imageLoader.displayImage(js.getString("Image_300_300"),view.iv_goods, options);
				// A fresh ItemTag on each bind, read back at click time, makes a recycled row open
				// the product it currently shows.
				view.tv_buy.setTag(tag);
				view.tv_buy.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ItemTag tag = (ItemTag) v.getTag();
						inserCodeOnClick(mContext.getString(R.string.new_button_name2), "product-"+tag.id);
						Intent intent = new Intent(mContext,GoodsDetailActivity.class);  
						intent.putExtra("id", tag.id);
						startActivity(intent);		
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				view.tv_product_name.setText("");
				view.tv_amount.setText("");
				view.tv_price.setText("");
				// Cancels any pending image load for this recycled view so the picture of the row
				// it showed earlier cannot arrive after clearing.
				imageLoader.cancelDisplayTask(view.iv_goods);
				view.iv_goods.setImageDrawable(null);
				view.tv_buy.setTag(null);
				view.tv_buy.setOnClickListener(null);
			}
			return convertView;
		}
	}

	private class ItemTag {
		String id;
	}
	@Override
	protected void onResume() {
		// Page tracking is opened here and closed in onPause under the same title, so the two
		// calls stay paired.
		StatService.onPageStart(mContext, mContext.getString(R.string.new_button_name2));
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPageEnd(mContext, mContext.getString(R.string.new_button_name2));
		super.onPause();
	}
}
