/*
 * Shows one sales activity as a pull-to-refresh list: a cover image row, then rows that each hold
 * two products taken from a shared JSON array. onCreate reads intent extras in initValue. On a
 * normal launch it runs GainActivityByIdTask at once; when opened from a push receiver it first
 * runs GainActivitiesInfoByIdTask, whose reply fills the cover and title and then starts the same
 * list task. Every task posts to one Handler, which dismisses the progress dialog and dispatches
 * on the message code to success methods that replace or append to visibleJsonArray and notify
 * MyGridAdapter. List tasks run on a single-thread executor, so they execute one at a time in the
 * order submitted, and page is raised on pull-up and rolled back when a load fails or returns
 * nothing.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.GainActivitiesInfoByIdTask;
import com.talbevik.task.GainActivityByIdTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.StringUtils;
import com.talbevik.util.UILApplication;
import com.talbevik.util.VpAux;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesBestActivity extends Activity {

	private LinearLayout Top = null;
	private PullToRefreshListView ll_pullview = null;

	private Context mContext = null;
	private MyGridAdapter adapter = null;
	int viewStatus = 0;
	/**
	 * Product JSON objects in display order, read by the adapter on every bind; page 1 replies
	 * replace it and later pages append to it. Row r of the list (r ≥ 1) shows entries 2(r-1) and
	 * 2(r-1)+1.
	 */
	private JSONArray visibleJsonArray = new JSONArray();
	private ListView actualListView = null;

	private ImageView img_top;
	private TextView tvTopTitle;// title

	/**
	 * Index into visibleJsonArray of the last tapped product, taken from the view tag set in
	 * addGoodView; onPreview and onAddGoods read it.
	 */
	private int pop_index = 0;
	/**
	 * Read from the hot_view extra and passed as the parameter of the first info and list
	 * requests.
	 */
	private String id;// activity id
	private boolean isComeFromReceiver = false;// 是否从推送里面进入页面
	private SharedPreferencesHelper sharedPreferencesHelper;

	/**
	 * When true, onPreview opens the tapped entry's activity URL in WebActivity instead of
	 * following the product paths.
	 */
	private boolean isRoam = false;
	/**
	 * Passed on to GoodsDetailActivity as the isHotSale extra.
	 */
	private boolean HOT_TAG = false;// 是否是热门

	/**
	 * Single-thread executor shared by the list and info tasks; each launch point recreates it if
	 * it is null or shut down, and onDestroy shuts it down.
	 */
	private ExecutorService threadPool = Executors.newSingleThreadExecutor();
	/**
	 * addProID holds the productId sent by the last add-to-cart request so the success reply can
	 * mark that product; TAG_RECOMMEND_EXIST is the flage value written onto it.
	 */
	private String addProID = null,
			TAG_RECOMMEND_EXIST = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		setContentView(R.layout.activity_sale_best);
		initTitleBar();
		initView();
		initValue();
	}

	@Override
	public void onResume() {
		super.onResume();
		// isHot is set from the is_hot extra inside initValue, which onCreate runs before the
		// first onResume, so statistics start and stop only for pages opened with that flag;
		// onPause checks the same flag so the calls stay paired.
		if (isHot) {
			StatService.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isHot) {
			StatService.onPause(this);
		}
	}

	private String coverImge = null, // 封面图片
			activityName = null;
	private boolean isHot = false;// 是否进行统计
	private int ActivityType = 0;

	/** 获取数据 */
	private void initValue() {
		// Any exception in here, such as a non-numeric ActivityType extra, is caught at the end
		// and skips the remaining steps, so for that launch no task starts and no progress dialog
		// is shown.
		try {
			sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
			isRoam = getIntent().getBooleanExtra("isRoam", false);

			if (getIntent().getStringExtra("isHotSale") != null) {

				// An isHotSale extra of "5" marks the page as hot and swaps the title; the is_hot
				// extra read next overrides HOT_TAG only when present, because the current value
				// is its default.
				if (getIntent().getStringExtra("isHotSale").equals("5")) {
					HOT_TAG = true;
					TextView Head_title = (TextView) findViewById(R.id.tv_top_title);
					Head_title.setText(R.string.FragmentRecommend_hot5);
				}
			}

			HOT_TAG = getIntent().getBooleanExtra("is_hot", HOT_TAG);
			id = getIntent().getStringExtra("hot_view");
			isComeFromReceiver = getIntent().getBooleanExtra("isComeFromReceiver", false);
			insertCodeLoading(getIntent().getStringExtra("ActivityName"));
			// On a normal launch the cover, name and type come from the intent, so the list task
			// can start directly; from a push receiver they are unknown, so the info task runs
			// first and getActivitiesInfoByIdSuccess starts the list task.
			if (!isComeFromReceiver) {

				coverImge = getIntent().getStringExtra("CoverImage");
				activityName = getIntent().getStringExtra("ActivityName");
				// Replaces any title set above, including the hot title from the isHotSale branch.
				tvTopTitle.setText(activityName);
				isHot = getIntent().getBooleanExtra("is_hot", false);
				String ActivityTypeString = getIntent().getStringExtra("ActivityType");
				if (ActivityTypeString != null) {
					ActivityType = Integer.parseInt(getIntent().getStringExtra("ActivityType"));
				}

				ProgressDialogOperate.showProgressDialog(mContext, handler);
				if (threadPool == null || threadPool.isShutdown()) {
					threadPool = Executors.newSingleThreadExecutor();
				}
				// page is still 1 here, so the 169 reply replaces visibleJsonArray instead of
				// appending.
				gainActivityByIdTask = new GainActivityByIdTask(mContext, handler, page);
				gainActivityByIdTask.executeOnExecutor(threadPool, id);
			} else {

				ProgressDialogOperate.showProgressDialog(mContext, handler);
				if (threadPool == null || threadPool.isShutdown()) {
					threadPool = Executors.newSingleThreadExecutor();
				}
				gainActivitiesInfoByIdTask = new GainActivitiesInfoByIdTask(mContext, handler);
				gainActivitiesInfoByIdTask.executeOnExecutor(threadPool, id);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** title */
	private void initTitleBar() {
		Top = (LinearLayout) findViewById(R.id.view_top);

		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		// Default title, replaced by the activity name in initValue or after the info reply.
		tvTopTitle.setText(R.string.FragmentRecommend_hot2);
		FontManager.setFont(tvTopTitle, mContext, "fonts/zhunyuan.ttf");

		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(listener);
		llBack.setVisibility(View.VISIBLE);
	}

	private void initView() {
		img_top = (ImageView) findViewById(R.id.img_top);
		img_top.setOnClickListener(listener);
		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_ref_recommend_list);
		adapter = new MyGridAdapter();
		// Only a pull up from the end triggers onRefresh, so each refresh means loading the next
		// page.
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
		ll_pullview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The back-to-top image is hidden while the first row, the cover, is at the top
				// and shown once the list scrolls past it.
				if (firstVisibleItem < 1) {
					img_top.setVisibility(View.GONE);
				} else {
					img_top.setVisibility(View.VISIBLE);
				}
			}
		});

		ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// page is raised before the request; the handler's failure paths and an empty
				// reply lower it again, so a failed pull retries the same page.
				page++;
				if (threadPool == null || threadPool.isShutdown()) {
					threadPool = Executors.newSingleThreadExecutor();
				}
				gainActivityByIdTask = new GainActivityByIdTask(mContext, handler, page);
				// Unlike the first load, this request sends the isHotSale extra as a second
				// parameter next to the activity id.
				String[] params = new String[] { getIntent().getStringExtra("hot_view"),
						getIntent().getStringExtra("isHotSale") };
				gainActivityByIdTask.executeOnExecutor(threadPool, params);
			}
		});
		FontManager.setFont(findViewById(R.id.tv_title), mContext, "fonts/zhunyuan.ttf");

	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shared click handler for the back button, the back-to-top image and the product
			// cells.
			switch (v.getId()) {
			case R.id.img_top:
				// Both the pull wrapper and the inner ListView are reset so the cover row shows
				// again.
				ll_pullview.scrollTo(0, 0);
				actualListView.setSelection(0);
				break;
			case R.id.ll_goods_main:
				// The tag is the data index set in addGoodView, not the list row position.
				pop_index = Integer.parseInt(v.getTag().toString());
				onPreview();
				break;
			case R.id.ll_goods_main_left:
			case R.id.ll_goods_main_right:
				pop_index = Integer.parseInt(v.getTag().toString());
				onPreview();
				break;
			case R.id.ll_back:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/** 埋点 注册用户统计的接口 **/
	private void inserCodeOnClick(String title, String decrip) {
		// Sets the analytics customer to the saved username when logged in, or null otherwise,
		// before recording the click with its title and description.
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	/* 注册用户统计的接口 */
	private void insertCodeLoading(String pageName) {
		// Same customer selection as inserCodeOnClick, then records a page load; initValue passes
		// the ActivityName extra, which may be null on a push launch.
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageLoading(pageName);
	}

	/**
	 * Receives every task result; msg.obj, when present, is parsed as JSON first, so a malformed
	 * body jumps to the catch block whatever the code.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed up front so no reply path leaves the dialog open.
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null;
			try {
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				// Code 0 stops the list and info tasks and rolls page back unless it is already 1,
				// so the next pull asks for the same page.
				case 0:
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(SalesBestActivity.this.mContext, getString(R.string.common_network_timeout), 0)
							.show();
					stopAllTask();
					ll_pullview.onRefreshComplete();
					if (page != 1) {
						page--;
					}
					break;

				// Code 155 only stops the list and info tasks, with no message and no refresh
				// reset.
				case 155:
					ProgressDialogOperate.dismissProgressDialog();
					stopAllTask();

					break;
				/** 加入购物车成功 */
				case 124: {
					// Clearing addProductsTask lets runAddProductsTask start another request;
					// addProID is parsed here, so it must hold the numeric productId of the
					// request that just succeeded.
					ProgressDialogOperate.dismissProgressDialog();
					addProductsTask = null;
					Toast.makeText(SalesBestActivity.this.mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					refreshGoodsList(Integer.parseInt(addProID));
					break;
				}
				/** 加入购物车失败 */
				case 125: {
					// Failure reply: the task slot is freed and the server's Message is shown,
					// with no change to the list.
					ProgressDialogOperate.dismissProgressDialog();
					addProductsTask = null;
					Toast.makeText(SalesBestActivity.this.mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					break;
				}
				case 169: {
					ProgressDialogOperate.dismissProgressDialog();
					// Code 169 carries a page of products, while code 450 carries the activity
					// details on the push path.
					getActivitySuccess(jsonObject);
					break;
				}
				case 450: {
					ProgressDialogOperate.dismissProgressDialog();
					getActivitiesInfoByIdSuccess(jsonObject);
					break;
				}

				}
			} catch (Exception e) {
				// Any JSON or parsing error lands here; for a failed 169 reply it undoes the page
				// increment, and in every case it shows the timeout toast and ends the refresh
				// animation.
				e.printStackTrace();
				if (msg.what == 169 && page != 1) {
					page--;
				}
				ProgressDialogOperate.dismissProgressDialog();
				Toast.makeText(SalesBestActivity.this.mContext, getString(R.string.common_network_timeout), 0).show();
				stopAllTask();
				ll_pullview.onRefreshComplete();
			}
		}

		// Copies every entry into a new array in the same order, setting flage to
		// TAG_RECOMMEND_EXIST on the one whose productId equals addproductid. For example, with 42
		// only the entry with productId 42 gets flage "1". Ids of 0 or less leave the list
		// untouched. MyShopFragment.setRefreshGoods runs after the adapter update.
		private void refreshGoodsList(int addproductid) {
			JSONArray freshJsonArray = new JSONArray();
			JSONObject json = null;
			int id = 0;
			if (addproductid > 0) {
				try {
					for (int i = 0; i < visibleJsonArray.length(); i++) {
						json = visibleJsonArray.getJSONObject(i);
						id = json.getInt("productId");
						if (id == addproductid) {
							json.remove("flage");
							json.put("flage", TAG_RECOMMEND_EXIST);
						}

						freshJsonArray.put(json);

					}
					visibleJsonArray = freshJsonArray;
					adapter.notifyDataSetChanged();
					MyShopFragment.setRefreshGoods();
				} catch (Exception ex) {
					ex.printStackTrace();
					stopAllTask();
				}
			}
		}
	};

	/**
	 * One-based number of the last requested list page, shared by the first load, pull-up refresh
	 * and the handler's rollback paths; every decrement is guarded, so it never drops below 1.
	 */
	int page = 1;

	private void getActivitiesInfoByIdSuccess(JSONObject value) throws Exception {

		// A reply counts as valid only with ResultCode "1000" and a Data string that is neither
		// empty nor the text "null"; otherwise the server Message is shown and no list task
		// starts.
		if (value.getString("ResultCode").equals("1000") && value.getString("Data").length() > 0
				&& !value.getString("Data").equalsIgnoreCase("null")) {

			JSONObject jo = value.getJSONObject("Data");

			coverImge = jo.getString("coverImage");
			activityName = jo.getString("name");
			tvTopTitle.setText(activityName);
			// Chains to the list request with the same id now that cover and name are known; its
			// 169 reply fills the list.
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			if (threadPool == null || threadPool.isShutdown()) {
				threadPool = Executors.newSingleThreadExecutor();
			}
			gainActivityByIdTask = new GainActivityByIdTask(mContext, handler, page);
			gainActivityByIdTask.executeOnExecutor(threadPool, id);

		} else {
			Toast.makeText(mContext, value.getString("Message"), 0).show();
		}
	}

	private void getActivitySuccess(JSONObject value) throws Exception {
		if (value.getString("ResultCode").equals("1000") && value.getString("Data").length() > 0
				&& !value.getString("Data").equalsIgnoreCase("null")) {
			JSONArray temp = value.getJSONArray("Data");
			// An empty page means no more products: page is stepped back so the next pull asks for
			// it again, and the list stays as it was.
			if (temp.length() == 0) {
				if (page != 1) {
					page--;
				}
			} else {
				if (page == 1) {
					visibleJsonArray = value.getJSONArray("Data");
				} else {
					// Later pages are appended at the end, skipping any object whose JSON text
					// already appears inside the current array's JSON text. For example, with 4
					// visible items and a reply of 3 where one repeats, the two new ones go to
					// indexes 4 and 5.
					int index = visibleJsonArray.length();
					for (int i = 0; i < temp.length(); i++) {
						if (!visibleJsonArray.toString().contains(temp.get(i).toString())) {
							visibleJsonArray.put(index, temp.get(i));
							index++;
						}
					}
				}
			}

			// Runs for both branches above, so the refresh footer stops even when nothing was
			// added.
			adapter.notifyDataSetChanged();
			ll_pullview.onRefreshComplete();
		} else {
			Toast.makeText(mContext, value.getString("Message"), 0).show();
			ll_pullview.onRefreshComplete();
			if (page != 1) {
				page--;
			}
		}
	}

	/**
	 * Opens the entry at pop_index: on roaming pages a shareable WebActivity with the entry's
	 * activity URL, image and name; otherwise WebActivity when the entry has a non-empty LinkUrl,
	 * else GoodsDetailActivity. A missing key or bad index throws JSONException, which is only
	 * printed, so the tap does nothing.
	 */
	public void onPreview() {
		try {
			if (isRoam) {
				Intent intent = new Intent(mContext, WebActivity.class);
				JSONObject json = visibleJsonArray.getJSONObject(pop_index);
				intent.putExtra("share_url", json.getString("activityUrl"));
				intent.putExtra("preview_url", json.getString("activityUrl"));
				intent.putExtra("img", json.getString("activityImage"));
				intent.putExtra("info", json.getString("activityName"));
				intent.putExtra("preview", true);
				intent.putExtra("sharenews", true);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

			} else {

				JSONObject json = visibleJsonArray.getJSONObject(pop_index);
				String LinkUrl = json.getString("LinkUrl");
				String base64_url = null;
				if (LinkUrl != null && !LinkUrl.equals("")) {
					Intent intent = new Intent(mContext, WebActivity.class);
					// The text appended to LinkUrl is telphone=<saved username>, Base64-encoded
					// without line breaks and placed right after a ? with no parameter name.
					String telphone = "telphone" + "=" + sharedPreferencesHelper.getStringValue(" username");

					base64_url = new String(Base64.encode(telphone.getBytes(), Base64.NO_WRAP));
					LinkUrl = LinkUrl + "?" + base64_url;
					intent.putExtra("url", LinkUrl);
					startActivity(intent);

				} else {

					Intent intent = new Intent(mContext, GoodsDetailActivity.class);
					// Records the product click for analytics under the activity name before
					// leaving.
					inserCodeOnClick(activityName, "product-" + json.getString("Id"));
					intent.putExtra("id", json.getString("Id"));
					Log.i("preview_debug", "onPreview activityId = " + json.getString("ActivityId"));
					Log.i("preview_debug", "onPreview ACTIVITY_TYPE = " + ActivityType);
					// ActivityId must be a numeric string; otherwise parsing throws before
					// startActivity and the tap is dropped.
					intent.putExtra("activityId", Integer.parseInt(json.getString("ActivityId")));
					intent.putExtra("orderStyleid", 2);
					intent.putExtra("orderType", 5);
					intent.putExtra("ACTIVITY_TYPE", ActivityType + "");
					intent.putExtra("isHotSale", HOT_TAG);

					intent.putExtra("sharetype", "productarctive");
					startActivity(intent);
					((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Maps list rows onto visibleJsonArray: row 0 is the cover and each later row shows two
	 * consecutive products, so the row count is 1 plus the number of pairs rounded up.
	 */
	private class MyGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			Log.i("adapter_debug", "length:" + visibleJsonArray.length());
			// For example, 4 products give 4/2+1 = 3 rows, the cover plus two pairs; 5 give 5/2+2
			// = 4 rows, the last holding one product; 0 give one row, the cover alone.
			if (visibleJsonArray.length() % 2 == 0) {
				return visibleJsonArray.length() / 2 + 1;
			} else {
				return visibleJsonArray.length() / 2 + 2;
			}
		}

		@Override
		public Object getItem(int position) {
			// Indexes visibleJsonArray directly by the given position and returns null when that
			// index has no object.
			JSONObject jsonObject = null;
			try {
				jsonObject = visibleJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row r ≥ 1 starts at data index (r-1)*2, so row 3 shows products 4 and 5.
			if (position == 0) {
				return addCoverView(convertView);
			} else {
				return addGoodView((position - 1) * 2, convertView);
			}
		}

		private View addCoverView(View convertView) {

			goodCoverView itemView;
			// A recycled view is reused only when its ItemTag marks it as a cover; a product row
			// handed back here is replaced by a fresh inflation.
			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_COVER)) {
				itemView = new goodCoverView();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_salebest_cover, null);
				itemView.im_salebest_cover = (ImageView) convertView.findViewById(R.id.im_salebest_cover);
				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_COVER;
				tag.itemCover = itemView;
				convertView.setTag(tag);
			} else {
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.itemCover;
			}

			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			// coverImge comes from the intent or the info reply, and the loader is asked for it on
			// every bind.
			imageLoader.displayImage(coverImge, itemView.im_salebest_cover, options);

			return convertView;
		}

		private View addGoodView(int position, View convertView) {
			BestGoodItemView itemView;
			// Same type check as the cover: only a recycled product row is reused, and its holder
			// comes back from the tag.
			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_GOOD)) {
				itemView = new BestGoodItemView();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_salebest_good, null);
				itemView.ll_goods_main_left = (LinearLayout) convertView.findViewById(R.id.ll_goods_main_left);
				itemView.tv_goods_name_left = (TextView) convertView.findViewById(R.id.tv_goods_name_left);
				itemView.iv_image_left = (ImageView) convertView.findViewById(R.id.iv_image_left);
				itemView.img_quan_left = (ImageView) convertView.findViewById(R.id.img_quan_left);
				itemView.tv_price_left = (TextView) convertView.findViewById(R.id.tv_price_left);
				itemView.tv_rebates_left = (TextView) convertView.findViewById(R.id.tv_rebates_left);
				itemView.tv_sales_left = (TextView) convertView.findViewById(R.id.tv_sales_left);
				itemView.progressBar_left = (ProgressBar) convertView.findViewById(R.id.progress_left);

				itemView.ll_goods_main_right = (LinearLayout) convertView.findViewById(R.id.ll_goods_main_right);
				itemView.tv_goods_name_right = (TextView) convertView.findViewById(R.id.tv_goods_name_right);
				itemView.iv_image_right = (ImageView) convertView.findViewById(R.id.iv_image_right);
				itemView.img_quan_right = (ImageView) convertView.findViewById(R.id.img_quan_right);
				itemView.tv_price_right = (TextView) convertView.findViewById(R.id.tv_price_right);
				itemView.tv_rebates_right = (TextView) convertView.findViewById(R.id.tv_rebates_right);
				itemView.tv_sales_right = (TextView) convertView.findViewById(R.id.tv_sales_right);
				itemView.progressBar_right = (ProgressBar) convertView.findViewById(R.id.progress_right);

				itemView.ll_image_addnow_left = (LinearLayout) convertView.findViewById(R.id.ll_image_addnow_left);
				itemView.ll_image_addnow_right = (LinearLayout) convertView.findViewById(R.id.ll_image_addnow_right);

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_GOOD;
				tag.itemGood = itemView;
				convertView.setTag(tag);
			} else {
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.itemGood;
			}

			// The defaults stay only as locals; a missing key throws out of the try, so any views
			// not yet set keep the text from the row's previous binding.
			JSONObject json = null;
			String productName = "";
			String productImage = "";
			String productPrice = "";
			String productRebates = "";
			String sales = "";
			try {
				json = visibleJsonArray.getJSONObject(position);
				productName = json.getString("ProductName");
				productImage = json.getString("Image_300_300");
				productPrice = json.getString("SellPrice");
				productRebates = json.getString("Rebates");
				sales = json.getString("VirtualSell");
				if (json.has("IsEnableUseECoupon")) {
					if (json.getInt("IsEnableUseECoupon") == 1) {
						itemView.img_quan_left.setVisibility(View.VISIBLE);
					} else {
						itemView.img_quan_left.setVisibility(View.GONE);
					}
				} else {
					itemView.img_quan_left.setVisibility(View.GONE);
				}

				// Listeners are set on every bind because a recycled cell may come from any row.
				itemView.ll_goods_main_left.setOnClickListener(listener);
				itemView.ll_image_addnow_left.setOnClickListener(listener);
				itemView.tv_goods_name_left.setText(productName);
				itemView.tv_price_left.setText(productPrice);
				itemView.tv_rebates_left.setText(StringUtils.buildRebateString(mContext, productRebates));
				itemView.tv_sales_left.setText(sales);

				FontManager.setFont(itemView.tv_goods_name_left, mContext, "fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tv_price_left, mContext, "fonts/zhunyuan.ttf");
				FontManager.setFont(itemView.tv_sales_left, mContext, "fonts/zhunyuan.ttf");

				// The tag carries the data index that the click handler turns into pop_index.
				itemView.ll_goods_main_left.setTag(position);
				itemView.ll_image_addnow_left.setTag(position);

				DisplayImageOptions options = UILApplication.setOptions();
				ImageLoader imageLoader = ImageLoader.getInstance();
				// A final copy so the loader callbacks, which may run after this method returns,
				// can reach this row's progress bars.
				final BestGoodItemView holder = itemView;
				imageLoader.displayImage(productImage, itemView.iv_image_left, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								holder.progressBar_left.setProgress(0);
								holder.progressBar_left.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								holder.progressBar_left.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								holder.progressBar_left.setVisibility(View.GONE);
							}
						}, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String imageUri, View view, int current, int total) {
								// Scales bytes loaded to 0–100; for example, 512 of 2048 gives 25.
								holder.progressBar_left.setProgress(Math.round(100.0f * current / total));
							}
						});

				// The right cell is blank when the left holds the last product: with 5 products,
				// row 3 has position 4 and 5-1 <= 4, so the right cell is made INVISIBLE.
				if ((visibleJsonArray.length() - 1) <= position) {
					itemView.ll_goods_main_right.setVisibility(View.INVISIBLE);
				} else {
					itemView.ll_goods_main_right.setVisibility(View.VISIBLE);
					// Reuses json and the string locals for the second product of the pair.
					json = visibleJsonArray.getJSONObject(position + 1);
					if (json.has("IsEnableUseECoupon")) {
						if (json.getInt("IsEnableUseECoupon") == 1) {
							itemView.img_quan_right.setVisibility(View.VISIBLE);
						} else {
							itemView.img_quan_right.setVisibility(View.GONE);
						}
					} else {
						itemView.img_quan_right.setVisibility(View.GONE);
					}
					productName = json.getString("ProductName");
					productImage = json.getString("Image_300_300");
					productPrice = json.getString("SellPrice");
					productRebates = json.getString("Rebates");
					sales = json.getString("VirtualSell");
					itemView.ll_goods_main_right.setOnClickListener(listener);
					itemView.ll_image_addnow_right.setOnClickListener(listener);
					itemView.tv_goods_name_right.setText(productName);
					itemView.tv_price_right.setText(productPrice);
					itemView.tv_rebates_right.setText(StringUtils.buildRebateString(mContext, productRebates));
					itemView.tv_sales_right.setText(sales);

					FontManager.setFont(itemView.tv_goods_name_right, mContext, "fonts/xiyuan.ttf");
					FontManager.setFont(itemView.tv_price_right, mContext, "fonts/zhunyuan.ttf");
					FontManager.setFont(itemView.tv_sales_right, mContext, "fonts/zhunyuan.ttf");

					itemView.ll_goods_main_right.setTag(position + 1);
					itemView.ll_image_addnow_right.setTag(position + 1);

					imageLoader.displayImage(productImage, itemView.iv_image_right, options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									holder.progressBar_right.setProgress(0);
									holder.progressBar_right.setVisibility(View.VISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									holder.progressBar_right.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									holder.progressBar_right.setVisibility(View.GONE);
								}
							}, new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri, View view, int current, int total) {
									holder.progressBar_right.setProgress(Math.round(100.0f * current / total));
								}
							});
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * 加入购物车
	 */
	private void onAddGoods() {
		// Sends the product at pop_index to the cart: the dialog is shown only if not already up,
		// addProID is kept for the handler's success path, and runAddProductsTask starts the
		// request.
		try {
			if (!ProgressDialogOperate.isShowing()) {
				ProgressDialogOperate.showProgressDialog(mContext, handler);
			}
			JSONObject json = visibleJsonArray.getJSONObject(pop_index);
			addProID = json.getString("productId");
			runAddProductsTask();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-null while an add-to-cart request is running; the handler resets it to null on codes 124
	 * and 125.
	 */
	private AddProductsTask addProductsTask = null;

	private void runAddProductsTask() {
		// A second add request is ignored until the first one's reply clears the field; it runs
		// through AsyncTask.execute, not the shared threadPool.
		if (addProductsTask == null) {
			addProductsTask = new AddProductsTask(mContext, handler);
			String[] params = { addProID };
			addProductsTask.execute(params);
		}
	}

	/**
	 * Kept so stopAllTask can cancel them; each new launch overwrites the reference.
	 */
	private GainActivityByIdTask gainActivityByIdTask;
	private GainActivitiesInfoByIdTask gainActivitiesInfoByIdTask;

	@Override
	protected void onDestroy() {
		// Tasks are cancelled before the executor is shut down with interruption, then the views
		// are released.
		stopAllTask();
		threadPool.shutdownNow();
		destoryImageBackGround();

		super.onDestroy();
	}

	/**
	 * 销毁视图
	 */
	private void destoryImageBackGround() {
		// 销毁所有view
		VpAux.destroyView(this);
		// 单独销毁加载图片的列表
		VpAux.destroyView(findViewById(R.id.pull_ref_recommend_list));
	}

	/**
	 * stop running tasks
	 */
	private void stopAllTask() {
		// Also dismisses the dialog, so callers need not; each task is cancelled with interruption
		// and its reference dropped so a later launch starts fresh.
		ProgressDialogOperate.dismissProgressDialog();
		if (gainActivityByIdTask != null) {
			gainActivityByIdTask.cancel(true);
			gainActivityByIdTask = null;
		}
		if (gainActivitiesInfoByIdTask != null) {
			gainActivitiesInfoByIdTask.cancel(true);
			gainActivitiesInfoByIdTask = null;
		}
	}

	/**
	 * View-type markers stored in each row's ItemTag so isTypeCorrect can check recycled rows.
	 */
	private class ItemType {
		public static final int TYPE_COVER = 0;
		public static final int TYPE_GOOD = 1;
	}

	/**
	 * Set as the tag of every inflated row; the holder field that matches type is the one filled
	 * in.
	 */
	private class ItemTag {
		int type;
		goodCoverView itemCover;
		BestGoodItemView itemGood;
	}

	/**
	 * Holder for the cover row's single image.
	 */
	class goodCoverView {
		ImageView im_salebest_cover;

	}

	/**
	 * True only when the view carries a tag whose type matches; a null view or tag gives false, so
	 * the caller inflates a new row.
	 */
	private boolean isTypeCorrect(View convertView, int type) {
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
	 * Holder for one product row: the left and right cells each have name, image, coupon badge,
	 * price, rebate, sales and load-progress views, plus an add-now area.
	 */
	class BestGoodItemView {
		LinearLayout ll_goods_main_left;
		TextView tv_goods_name_left;
		ImageView iv_image_left;
		ImageView img_quan_left;
		TextView tv_price_left;
		TextView tv_rebates_left;
		TextView tv_sales_left;
		ProgressBar progressBar_left;

		LinearLayout ll_goods_main_right;
		TextView tv_goods_name_right;
		ImageView iv_image_right;
		ImageView img_quan_right;
		TextView tv_price_right;
		TextView tv_rebates_right;
		TextView tv_sales_right;
		ProgressBar progressBar_right;

		LinearLayout ll_image_addnow_left;
		LinearLayout ll_image_addnow_right;

	}
}
