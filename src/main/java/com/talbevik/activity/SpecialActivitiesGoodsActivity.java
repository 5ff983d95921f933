/*
 * Shows one special-offer activity as a pull-to-refresh list: a cover image row, then one row per
 * entry of the "Data" array that GainActivitiesListTask fetches for the "ID" intent extra.
 * onCreate builds the views, then initValue reads the intent extras, records a page-load tracking
 * event and starts the task, which is given the handler. The handler dismisses the progress dialog
 * and, by message code, parses the result into dataJsonArray, shows a timeout toast, or cancels
 * the task. dataJsonArray is shared by the adapter and the click handlers. Each row tags its
 * clickable views with either a data index or a product JSON string, and onClick reads that tag
 * back to open the next screen.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GainActivitiesListTask;
import com.talbevik.util.FontManager;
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

/**
 * 特产--特惠活动商品
 */
public class SpecialActivitiesGoodsActivity extends BaseActivity {

	/**
	 * Back-to-top button. The scroll listener hides it while the first row is visible, and onClick
	 * scrolls the list back to row 0.
	 */
	private ImageView img_top;

	private PullToRefreshListView ll_pullview;
	/**
	 * Inner ListView of the pull-to-refresh wrapper. The adapter, the scroll listener and the
	 * context menu are all attached to this view, not to the wrapper.
	 */
	private ListView actualListView;
	private MyListAdapter adapter;
	/**
	 * Non-null while a request is outstanding. runGainActivitiesListTask starts a task only when
	 * this is null, and stopAllTask cancels the task and clears it.
	 */
	private GainActivitiesListTask gainActivitiesListTask;
	/**
	 * Starts empty, so the adapter shows only the cover row (count 1) until a successful response
	 * replaces the array.
	 */
	private JSONArray dataJsonArray = new JSONArray();

	/**
	 * Value of the "ID" extra, passed to the task as its single parameter.
	 */
	private String parentID;
	private SharedPreferencesHelper helper;
	private LinearLayout Top;
	private TextView tvTopTitle;
	/**
	 * Image address from the "CoverImage" extra. It is loaded into the cover row each time
	 * position 0 is bound.
	 */
	private String CoverImage;
	private String activityName;

	/**
	 * Every message first dismisses the progress dialog. Any exception thrown while handling one
	 * falls into the catch, which shows the timeout toast and cancels the task.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressDialogOperate.dismissProgressDialog();
			try {
				switch (msg.what) {
				case 227:
					// A null msg.obj throws here and ends in the catch above, showing the timeout
					// toast.
					gainSpecialActivitiesGoodsSuccess(msg.obj.toString());
					break;
				case 0:
					Toast.makeText(mContext, getString(R.string.common_network_timeout), 0).show();
					stopAllTask();
					// Ends the refresh indicator so the list does not stay in its loading state
					// after a timeout.
					ll_pullview.onRefreshComplete();
					break;
				case 155:
					// Cancels the task only. The refresh indicator is not completed in this case.
					stopAllTask();
					break;

				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), 0).show();
				stopAllTask();
			}
		}
	};

	/**
	 * Replaces dataJsonArray with the whole "Data" array instead of appending to it, so each
	 * successful response reloads every row. handleHttpResult decides whether the response counts
	 * as success. When it returns false, or when parsing throws, the list keeps its previous data
	 * and onRefreshComplete is not called.
	 */
	private void gainSpecialActivitiesGoodsSuccess(String msg) {
		if (msg != null) {
			try {
				JSONObject json = new JSONObject(msg);
				if (handleHttpResult(json, true, true)) {
					dataJsonArray = json.getJSONArray("Data");
					adapter.notifyDataSetChanged();
					ll_pullview.onRefreshComplete();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * cancel(true) may interrupt a running request. Clearing the field lets
	 * runGainActivitiesListTask start a new one.
	 */
	private void stopAllTask() {
		if (gainActivitiesListTask != null) {
			gainActivitiesListTask.cancel(true);
			gainActivitiesListTask = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. setContentView must run before the init methods call findViewById.
		// initTopBar must run before changeFonts and initValue, which use tvTopTitle. initValue
		// runs last because it starts the request, and the handler's callbacks use the adapter and
		// ll_pullview.
		super.onCreate(savedInstanceState);
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		setContentView(R.layout.activity_special_activities_goods);
		initTopBar();
		initView();
		changeFonts();
		initValue();
	}

	private void changeFonts() {
		// Applies one font to the whole content tree first, then overrides the title. Reversing
		// the two calls would leave the title in the body font.
		FontManager.changeFonts((ViewGroup) findViewById(android.R.id.content), this, "fonts/xiyuan.ttf");
		FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");
	}

	private void initValue() {
		parentID = getIntent().getStringExtra("ID");
		CoverImage = getIntent().getStringExtra("CoverImage");
		activityName = getIntent().getStringExtra("ActivityName");
		tvTopTitle.setText(activityName);
		
		getIntent().getStringExtra("ActivityType");
		// Records the page-load tracking event before the request is sent.
		insertCodeLoading("我的特产管加载");
		runGainActivitiesListTask(parentID);
	}

	private void runGainActivitiesListTask(String parentID) {

		// If a task already exists, this call does nothing, so repeated calls do not start
		// duplicate requests.
		if (gainActivitiesListTask == null) {
			gainActivitiesListTask = new GainActivitiesListTask(mContext, handler);
			String[] parms = { parentID };
			gainActivitiesListTask.execute(parms);
		}
	}

	private void initView() {
		img_top = (ImageView) findViewById(R.id.img_top);
		img_top.setOnClickListener(this);

		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_list);

		adapter = new MyListAdapter();
		// Only a pull from the end of the list is enabled. The scroll listener below ends the
		// refresh state once the last row is reached.
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		actualListView = ll_pullview.getRefreshableView();

		// Need to use the Actual ListView when registering for Context Menu
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops with the last adapter position visible, shows the "all
				// goods shown" toast and closes any refresh indicator. For example, with 3
				// activities the count is 4, so this fires when position 3 is visible.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						Toast.makeText(mContext, "已经显示所有商品", 0).show();
						ll_pullview.onRefreshComplete();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Position 0 is the cover row, so the back-to-top button appears only after the
				// cover has scrolled out of view.
				if (firstVisibleItem < 1) {
					img_top.setVisibility(View.GONE);
				} else {
					img_top.setVisibility(View.VISIBLE);
				}
			}
		});

		FontManager.setFont(findViewById(R.id.tv_title), mContext, "fonts/zhunyuan.ttf");
	}

	private void initTopBar() {
		Top = (LinearLayout) findViewById(R.id.view_top);
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		/**
		 * 左侧返回按钮
		 */
		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);
		llBack.setVisibility(View.VISIBLE);

	}
	  /**
     * 头部按钮及非选择详细按钮进入插码
     * 
     * @param title宝贝关键字/Category分类
     * @param decrip  Product-产品ID  /categories -类别ID  /homepage/我的cailai 类别ID/submit 销售订单详情
     */
    private void inserCodeOnClick(String title, String decrip) {
    	if (!LoginLogoutAction.isLoginSuccess()) {
			// 未登录
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
	InsertCodeUtil.insertCodePageOnClick(title, decrip);
    }

	/**
	 * 初始页面加载插码
	 * 
	 * @param str
	 */
	private void insertCodeLoading(String str) {
		if (!LoginLogoutAction.isLoginSuccess()) {
			// 未登录
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
	
		InsertCodeUtil.insertCodePageLoading(str);
	}
	

	@Override
	public void onClick(View v) {
		// A single listener serves the top bar, the back-to-top button and every row's buttons.
		// The tag type depends on the view: ll_more holds an Integer data index, and
		// ll_goods_main_1 to _4 hold a product JSON string.
		switch (v.getId()) {
		case R.id.img_top:
			ll_pullview.scrollTo(0, 0); // 注意先后顺序，先调用scrollTo，再调用setSelection
			actualListView.setSelection(0); // 选择第一行
			break;
		case R.id.ll_more:
			openSpecialActivitiesGoodsActivity(v);
			break;
		case R.id.ll_goods_main_1:
		case R.id.ll_goods_main_2:
		case R.id.ll_goods_main_3:
		case R.id.ll_goods_main_4:
			openGoodsDetailActivity(v);
			break;
		case R.id.ll_back:
			finish();
			break;

		}
	}

	/**
	 * The tag is the product JSON string stored by addGoodView. "Id" and "ActivityId" are read
	 * from it. A non-numeric ActivityId throws NumberFormatException, which the JSONException
	 * catch does not handle.
	 */
	private void openGoodsDetailActivity(View v) {
		try {
			JSONObject json = new JSONObject((String) v.getTag());
			Intent intent = new Intent(mContext, GoodsDetailActivity.class);
			//特产码加入
			inserCodeOnClick("我的特产管", "product-"  + json.getString("Id"));	
			intent.putExtra("id", json.getString("Id"));
			intent.putExtra("activityId", Integer.parseInt(json.getString("ActivityId")));
			intent.putExtra("orderStyleid", 2);
			intent.putExtra("orderType", 5);
			intent.putExtra("sharetype", "productarctive");
			startActivity(intent);
			((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void openSpecialActivitiesGoodsActivity(View v) {
		// The tag is a 0-based index into dataJsonArray, already shifted by one from the list
		// position, so it can be used directly with getJSONObject.
		int positon = (Integer) v.getTag();
		try {
			JSONObject json = dataJsonArray.getJSONObject(positon);
			Intent intent = new Intent(mContext, SalesBestActivity.class);
			// The activity's Id is passed under the "hot_view" key, together with the cover, name
			// and type that the next screen shows.
			intent.putExtra("hot_view", json.getString("Id"));
			intent.putExtra("CoverImage", json.getString("CoverImage"));
			intent.putExtra("ActivityName", json.getString("ActivityName"));
			intent.putExtra("ActivityType", json.getString("ActivityType"));
			startActivity(intent);
			((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Position 0 is the cover row, and list position p ≥ 1 shows dataJsonArray entry p - 1, so
	 * getCount is length + 1. For example, 3 activities give 4 rows. getViewTypeCount is not
	 * overridden, so isTypeCorrect guards against binding a recycled view of the wrong type.
	 * getItem and getItemId return null and 0, so nothing here relies on them.
	 */
	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataJsonArray.length() + 1;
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
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (position == 0) {
				return addCoverView(convertView);

			} else {
				return addGoodView(position - 1, convertView);
			}
		}

		private View addGoodView(int position, View convertView) {

			GoodItemView itemView;
			// A recycled view is reused only when its ItemTag says TYPE_GOOD. Otherwise a new
			// layout is inflated and its holder filled.
			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_GOOD)) {
				itemView = new GoodItemView();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_special_activities_good, null);
				itemView.rl_title = (RelativeLayout) convertView.findViewById(R.id.rl_title);
				itemView.tv_title_img = (TextView) convertView.findViewById(R.id.tv_title_img);
				itemView.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				itemView.tv_title_more = (TextView) convertView.findViewById(R.id.tv_title_more);
				itemView.ll_more = (LinearLayout) convertView.findViewById(R.id.ll_more);

				itemView.ll_goods_12 = (LinearLayout) convertView.findViewById(R.id.ll_goods_12);
				itemView.ll_goods_main_1 = (LinearLayout) convertView.findViewById(R.id.ll_goods_main_1);
				itemView.iv_image_1 = (ImageView) convertView.findViewById(R.id.iv_image_1);
				itemView.img_quan1 = (ImageView) convertView.findViewById(R.id.img_quan1);
				itemView.tv_goods_name_1 = (TextView) convertView.findViewById(R.id.tv_goods_name_1);
				itemView.tv_price_1 = (TextView) convertView.findViewById(R.id.tv_price_1);
				itemView.tv_sales_1 = (TextView) convertView.findViewById(R.id.tv_sales_1);
				itemView.ll_goods_main_2 = (LinearLayout) convertView.findViewById(R.id.ll_goods_main_2);
				itemView.iv_image_2 = (ImageView) convertView.findViewById(R.id.iv_image_2);
				itemView.img_quan2 = (ImageView) convertView.findViewById(R.id.img_quan2);
				itemView.tv_goods_name_2 = (TextView) convertView.findViewById(R.id.tv_goods_name_2);
				itemView.tv_price_2 = (TextView) convertView.findViewById(R.id.tv_price_2);
				itemView.tv_sales_2 = (TextView) convertView.findViewById(R.id.tv_sales_2);

				itemView.ll_goods_34 = (LinearLayout) convertView.findViewById(R.id.ll_goods_34);
				itemView.ll_goods_main_3 = (LinearLayout) convertView.findViewById(R.id.ll_goods_main_3);
				itemView.iv_image_3 = (ImageView) convertView.findViewById(R.id.iv_image_3);
				itemView.img_quan3 = (ImageView) convertView.findViewById(R.id.img_quan3);
				itemView.tv_goods_name_3 = (TextView) convertView.findViewById(R.id.tv_goods_name_3);
				itemView.tv_price_3 = (TextView) convertView.findViewById(R.id.tv_price_3);
				itemView.tv_sales_3 = (TextView) convertView.findViewById(R.id.tv_sales_3);
				itemView.ll_goods_main_4 = (LinearLayout) convertView.findViewById(R.id.ll_goods_main_4);
				itemView.iv_image_4 = (ImageView) convertView.findViewById(R.id.iv_image_4);
				itemView.img_quan4 = (ImageView) convertView.findViewById(R.id.img_quan4);
				itemView.tv_goods_name_4 = (TextView) convertView.findViewById(R.id.tv_goods_name_4);
				itemView.tv_price_4 = (TextView) convertView.findViewById(R.id.tv_price_4);
				itemView.tv_sales_4 = (TextView) convertView.findViewById(R.id.tv_sales_4);

				// Listeners are set only when a view is inflated, because a recycled view keeps
				// them. The tags they read are refreshed on every bind below.
				itemView.ll_more.setOnClickListener(SpecialActivitiesGoodsActivity.this);
				itemView.ll_goods_main_1.setOnClickListener(SpecialActivitiesGoodsActivity.this);
				itemView.ll_goods_main_2.setOnClickListener(SpecialActivitiesGoodsActivity.this);
				itemView.ll_goods_main_3.setOnClickListener(SpecialActivitiesGoodsActivity.this);
				itemView.ll_goods_main_4.setOnClickListener(SpecialActivitiesGoodsActivity.this);

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_GOOD;
				tag.itemGood = itemView;
				convertView.setTag(tag);
			} else {
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.itemGood;
			}

			// The title colour cycles through eight colours by data index: index 0 gives
			// hot_view_color_1, index 1 gives color_2, index 7 gives color_8, and index 8 starts
			// again at color_1.
			if (position % 8 == 1) {
				itemView.tv_title_img.setBackgroundColor(getResources().getColor(R.color.hot_view_color_2));
				itemView.tv_title.setTextColor(getResources().getColor(R.color.hot_view_color_2));
			} else if (position % 8 == 2) {
				itemView.tv_title_img.setBackgroundColor(getResources().getColor(R.color.hot_view_color_3));
				itemView.tv_title.setTextColor(getResources().getColor(R.color.hot_view_color_3));
			} else if (position % 8 == 3) {
				itemView.tv_title_img.setBackgroundColor(getResources().getColor(R.color.hot_view_color_4));
				itemView.tv_title.setTextColor(getResources().getColor(R.color.hot_view_color_4));
			} else if (position % 8 == 4) {
				itemView.tv_title_img.setBackgroundColor(getResources().getColor(R.color.hot_view_color_5));
				itemView.tv_title.setTextColor(getResources().getColor(R.color.hot_view_color_5));
			} else if (position % 8 == 5) {
				itemView.tv_title_img.setBackgroundColor(getResources().getColor(R.color.hot_view_color_6));
				itemView.tv_title.setTextColor(getResources().getColor(R.color.hot_view_color_6));
			} else if (position % 8 == 6) {
				itemView.tv_title_img.setBackgroundColor(getResources().getColor(R.color.hot_view_color_7));
				itemView.tv_title.setTextColor(getResources().getColor(R.color.hot_view_color_7));
			} else if (position % 8 == 7) {
				itemView.tv_title_img.setBackgroundColor(getResources().getColor(R.color.hot_view_color_8));
				itemView.tv_title.setTextColor(getResources().getColor(R.color.hot_view_color_8));
			} else if (position % 8 == 0) {
				itemView.tv_title_img.setBackgroundColor(getResources().getColor(R.color.hot_view_color_1));
				itemView.tv_title.setTextColor(getResources().getColor(R.color.hot_view_color_1));
			}

			try {
				// A missing key throws JSONException. The catch then leaves the rest of a recycled
				// row showing whatever it held before.
				JSONObject json = dataJsonArray.getJSONObject(position);
				itemView.tv_title.setText(json.getString("ActivityName"));
				// Data index read back by openSpecialActivitiesGoodsActivity.
				itemView.ll_more.setTag(position);
				JSONArray ja = json.getJSONArray("ActivitiesProducts");
				Log.i("", "=====" + json.getString("ActivityName") + ": " + ja.length());
				// Shows up to four products in two rows of two, and ignores any beyond the fourth.
				// For example, 3 products show slots 1 to 3 and make slot 4 INVISIBLE, while 1
				// product makes slot 2 INVISIBLE and hides the second row.
				if (ja.length() > 0) {
					itemView.ll_goods_12.setVisibility(View.VISIBLE);
					JSONObject productJson = ja.getJSONObject(0);
					// The coupon badge shows only when the key is present and equals 1. It is
					// hidden explicitly otherwise, because a recycled view may still show it.
					if(productJson.has("IsEnableUseECoupon")&&productJson.getInt("IsEnableUseECoupon")==1){
						itemView.img_quan1.setVisibility(View.VISIBLE);
					}else{
						itemView.img_quan1.setVisibility(View.GONE);
					}
					
					mImageLoader.displayImage(productJson.getString("Image_300_300"), itemView.iv_image_1, mOptions);
					itemView.tv_goods_name_1.setText(productJson.getString("ProductName"));
					itemView.tv_price_1.setText(productJson.getString("SellPrice"));
					itemView.tv_sales_1.setText(productJson.getString("VirtualSell"));
					// The full product JSON becomes the tag that openGoodsDetailActivity parses.
					itemView.ll_goods_main_1.setTag(productJson.toString());
					if (ja.length() > 1) {
						itemView.ll_goods_main_2.setVisibility(View.VISIBLE);
						productJson = ja.getJSONObject(1);
						
						if(productJson.has("IsEnableUseECoupon")&&productJson.getInt("IsEnableUseECoupon")==1){
							itemView.img_quan2.setVisibility(View.VISIBLE);
						}else{
							itemView.img_quan2.setVisibility(View.GONE);
						}
						
						mImageLoader.displayImage(productJson.getString("Image_300_300"), itemView.iv_image_2, mOptions);
						itemView.tv_goods_name_2.setText(productJson.getString("ProductName"));
						itemView.tv_price_2.setText(productJson.getString("SellPrice"));
						itemView.tv_sales_2.setText(productJson.getString("VirtualSell"));
						itemView.ll_goods_main_2.setTag(productJson.toString());
					} else {
						// INVISIBLE keeps the slot's space, so slot 1 keeps its half-width
						// position.
						itemView.ll_goods_main_2.setVisibility(View.INVISIBLE);
					}
					// The second row appears only when a third product exists. Slot 4's visibility
					// is decided separately below.
					if (ja.length() > 2) {
						itemView.ll_goods_34.setVisibility(View.VISIBLE);
						itemView.ll_goods_main_3.setVisibility(View.VISIBLE);
						productJson = ja.getJSONObject(2);
						if(productJson.has("IsEnableUseECoupon")&&productJson.getInt("IsEnableUseECoupon")==1){
							itemView.img_quan3.setVisibility(View.VISIBLE);
						}else{
							itemView.img_quan3.setVisibility(View.GONE);
						}
						mImageLoader.displayImage(productJson.getString("Image_300_300"), itemView.iv_image_3, mOptions);
						itemView.tv_goods_name_3.setText(productJson.getString("ProductName"));
						itemView.tv_price_3.setText(productJson.getString("SellPrice"));
						itemView.tv_sales_3.setText(productJson.getString("VirtualSell"));
						itemView.ll_goods_main_3.setTag(productJson.toString());
					} else {
						itemView.ll_goods_34.setVisibility(View.GONE);
					}
					if (ja.length() > 3) {
						itemView.ll_goods_main_4.setVisibility(View.VISIBLE);
						productJson = ja.getJSONObject(3);
						if(productJson.has("IsEnableUseECoupon")&&productJson.getInt("IsEnableUseECoupon")==1){
							itemView.img_quan4.setVisibility(View.VISIBLE);
						}else{
							itemView.img_quan4.setVisibility(View.GONE);
						}
						mImageLoader.displayImage(productJson.getString("Image_300_300"), itemView.iv_image_4, mOptions);
						itemView.tv_goods_name_4.setText(productJson.getString("ProductName"));
						itemView.tv_price_4.setText(productJson.getString("SellPrice"));
						itemView.tv_sales_4.setText(productJson.getString("VirtualSell"));
						itemView.ll_goods_main_4.setTag(productJson.toString());
					} else {
						// INVISIBLE rather than GONE keeps slot 3 in the left half of its row.
						itemView.ll_goods_main_4.setVisibility(View.INVISIBLE);
					}

				} else {
					// With no products, both product rows are hidden and only the title bar
					// remains.
					itemView.ll_goods_12.setVisibility(View.GONE);
					itemView.ll_goods_34.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		private View addCoverView(View convertView) {
			goodCoverView itemView;
			// Recycling follows the same rule as addGoodView, but keyed on TYPE_COVER.
			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_COVER)) {
				itemView = new goodCoverView();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_salebest_cover, null);
				itemView.im_salebest_cover = (ImageView) convertView.findViewById(R.id.im_salebest_cover);
				ItemTag tag = new ItemTag();
				tag.type=ItemType.TYPE_COVER;
				tag.itemCover = itemView;
				convertView.setTag(tag);
			} else {
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.itemCover;
			}

			// 显示活动图片
			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Every cover bind fetches fresh options and the ImageLoader singleton, then loads
			// CoverImage.
			imageLoader.displayImage(CoverImage, itemView.im_salebest_cover, options);
			return convertView;
		}

		// 辨别是否同种类型 true=同类型 false = 不同类型
		private boolean isTypeCorrect(View convertView, int type) {
			// Returns false for a null or untagged view. Any tag present is assumed to be an
			// ItemTag.
			boolean result = false;
			if (convertView != null && convertView.getTag() != null) {
				ItemTag tag = (ItemTag) convertView.getTag();
				if (tag.type == type) {
					result = true;
				}
			}
			return result;
		}

		/**
		 * View tag that records which row layout a view holds, plus that layout's holder.
		 */
		private class ItemTag {
			int type;
			GoodItemView itemGood;
			goodCoverView itemCover;
		}

		/**
		 * Values stored in ItemTag.type and compared by isTypeCorrect.
		 */
		private class ItemType {
			public static final int TYPE_GOOD = 1;
			public static final int TYPE_COVER = 0;

		}

		/**
		 * Holder that caches the findViewById results. The fields numbered 1 to 4 show
		 * ActivitiesProducts entries 0 to 3.
		 */
		class GoodItemView {
			RelativeLayout rl_title;
			TextView tv_title_img;
			TextView tv_title;
			TextView tv_title_more;
			LinearLayout ll_more;

			LinearLayout ll_goods_12;
			LinearLayout ll_goods_main_1;
			ImageView iv_image_1;
			ImageView img_quan1;
			TextView tv_goods_name_1;
			TextView tv_price_1;
			TextView tv_sales_1;
			LinearLayout ll_goods_main_2;
			ImageView iv_image_2;
			ImageView img_quan2;
			TextView tv_goods_name_2;
			TextView tv_price_2;
			TextView tv_sales_2;
			LinearLayout ll_goods_34;
			LinearLayout ll_goods_main_3;
			ImageView iv_image_3;
			ImageView img_quan3;
			TextView tv_goods_name_3;
			TextView tv_price_3;
			TextView tv_sales_3;
			LinearLayout ll_goods_main_4;
			ImageView iv_image_4;
			ImageView img_quan4;
			TextView tv_goods_name_4;
			TextView tv_price_4;
			TextView tv_sales_4;
		}

		class goodCoverView {
			ImageView im_salebest_cover;
		}
	}
}
