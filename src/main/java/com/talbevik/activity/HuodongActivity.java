/*
 * Loads a list of promotional activities through GainAdvertisementListTask and shows each one as a
 * clickable image with a title in a pull-to-refresh list. onCreate sets up the views and starts
 * the task, which reports back through the shared handler. A message with what 168 hands the
 * parsed JSON to getAdvertisementSuccess, which stores the Data array and attaches a fresh
 * adapter. HuodongAdapter reads rows straight from that array, and each image's tag carries what
 * its click needs to pick a target screen by secondType. The task field also acts as a guard so
 * that only one load runs at a time.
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
import com.talbevik.task.GainAdvertisementListTask;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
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

public class HuodongActivity extends BaseActivity {
	/********************************** 顶部栏 **********************************/
	private LinearLayout ll_back;
	private TextView tv_top_title;
	/********************************** 变量 **********************************/
	private ListView actualListView = null;
	/**
	 * Non-null while a load is in flight. runGetAdvertisementListTask checks it, and it is reset
	 * to null on success, on JSON errors and in stopAllTask.
	 */
	private GainAdvertisementListTask gainAdvertisementListTask = null;
	private DisplayImageOptions options;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

	private PullToRefreshListView ll_pullview;
	/**
	 * Data array from the last successful response. The adapter indexes it directly, so it must be
	 * set before the adapter is attached.
	 */
	private JSONArray dataJsonArray;
	/**
	 * Scratch object that getView overwrites with the current row each time a row is bound.
	 */
	private JSONObject js;
	private HuodongAdapter mAdapter;

	private static final String TAG = "HuodongActivity";

	private SharedPreferencesHelper helper;

	private ImageView iv_top;

	/********************************** 覆盖父类方法 **********************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_shichihui);
		mContext = HuodongActivity.this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		initView();
		initValue();
	}

	private void initView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		ll_back.setVisibility(View.VISIBLE);

		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(getString(R.string.new_button_name5));
		FontUtil.setFont(tv_top_title, mContext, "fonts/zhunyuan.ttf");

		iv_top = (ImageView) findViewById(R.id.img_top);
		iv_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Scrolls the wrapper back and jumps the inner list to its first row. The scroll
				// listener then hides this button, because the first visible item drops below 1.
				ll_pullview.scrollTo(0, 0);
				actualListView.setSelection(0);
			}
		});

		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_list);
		// Only pulling from the list end is enabled. No refresh listener is set here, so each
		// onRefreshComplete call below just closes the indicator.
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when scrolling stops with the last row showing. For example, with 5 rows
				// the last visible position must be 4.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					// 已经显示所有活动
					Toast.makeText(mContext, "亲，已经显示所有活动!", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Hides the back-to-top button while the first row is on screen and shows it once
				// the list has scrolled past that row.
				if (firstVisibleItem < 1) {
					iv_top.setVisibility(View.GONE);
				} else {
					iv_top.setVisibility(View.VISIBLE);
				}
			}
		});

		options = UILApplication.setOptionsLength();
		imageLoader = ImageLoader.getInstance();
	}

	/********************************** 自定义方法 **********************************/
	private void initValue() {
		runGetAdvertisementListTask();
	}

	/**
	 * 记录用户点击事件
	 * 
	 */
	private void inserCodeOnClick(String title, String decrip) {
		// Reports the customer first: null when logged out, otherwise the stored username. It then
		// logs the click with the given page title and description.
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper
					.getStringValue(" username"));
		}

		InsertCodeUtil.insertCodePageOnClick(title,
				decrip);
	}

	/**
	 * Same customer step as inserCodeOnClick, followed by a page-loading record for the given
	 * title.
	 */
	private void insertCodeLoading(String str) {
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper
					.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageLoading(str);
	}

	/**
	 * 运行加载广告列表任务
	 * 
	 * */
	private void runGetAdvertisementListTask() {
		// A call made while the previous task is still unresolved does nothing. The progress
		// dialog is given the handler, and the task runs with the single argument "7".
		if (gainAdvertisementListTask == null) {
			insertCodeLoading(mContext.getString(R.string.new_button_name5));
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			gainAdvertisementListTask = new GainAdvertisementListTask(mContext,
					handler);
			gainAdvertisementListTask.execute("7");
		}
	}

	private void stopAllTask() {
		// Dismisses the dialog first, then cancels the task with interruption allowed and clears
		// the field, so a later runGetAdvertisementListTask can start again.
		ProgressDialogOperate.dismissProgressDialog();

		if (gainAdvertisementListTask != null) {
			gainAdvertisementListTask.cancel(true);
			gainAdvertisementListTask = null;
		}
	}

	/**
	 * 获取广告信息成功
	 * 
	 * @param value
	 * @throws JSONException
	 */
	private void getAdvertisementSuccess(JSONObject value)
			throws JSONException {
		// Cleared first, so a later load is allowed even if the parsing below throws.
		gainAdvertisementListTask = null;
		// Data is checked as a string first: a literal "null" or an empty value takes the else
		// branch and shows the server Message. If Data is not an array, getJSONArray throws
		// JSONException, which the handler catches.
		if (value.getString("ResultCode").equals("1000")
				&& !value.getString("Data").equalsIgnoreCase("null")
				&& value.getString("Data").length() > 0) {
			dataJsonArray = value.getJSONArray("Data");
			// A new adapter is built on every success instead of reusing mAdapter. It reads
			// dataJsonArray whenever getCount runs.
			mAdapter = new HuodongAdapter();

			actualListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			ll_pullview.onRefreshComplete();
		} else {
			Toast.makeText(mContext, value.getString("Message"),
					Toast.LENGTH_SHORT).show();
			ll_pullview.onRefreshComplete();
		}
	}

	private class HuodongAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count is the array length, so this adapter must only be attached after
			// dataJsonArray is set.
			return dataJsonArray.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// A new row layout is inflated only when no recycled view is passed in, and its two
			// child views are cached in the row's tag.
			ItemView view = null;
			if (convertView == null) {
				view = new ItemView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_huodong, null);

				view.tv_huodong = (TextView) convertView
						.findViewById(R.id.tv_huodong);
				view.iv_huodong = (ImageView) convertView
						.findViewById(R.id.iv_huodong);
				convertView.setTag(view);
			} else {
				view = (ItemView) convertView.getTag();
			}
			try {
				// A fresh ItemTag per bind holds this row's values, so a recycled image view never
				// keeps the previous row's target. If a key is missing, the exception is printed
				// and the row view is returned as it stands.
				ItemTag tag = new ItemTag();
				js = dataJsonArray.getJSONObject(position);
				tag.type = js.getString("secondType");
				tag.huodong_url = js.getString("activityUrl");
				tag.id = js.getString("productID");
				tag.activityId = js.getString("id");
				tag.activityName = js.getString("activityName");
				tag.coverImage = js.getString("coverImage");
				view.iv_huodong.setTag(tag);
				Log.i(TAG, "+++++活动测试：" + js.toString());
				view.tv_huodong.setText(js.getString("activityName"));
				imageLoader.displayImage(js.getString("activityImage"),
						view.iv_huodong,
						options);
				// The listener reads the tag from the clicked view, not from the position.
				// secondType "0" opens the URL in H5WebActivity, "1" opens SalesBestActivity with
				// cover, name and product id, and "3" opens GoodsDetailActivity with the product
				// id.
				view.iv_huodong.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ItemTag tag = (ItemTag) arg0.getTag();
						if (tag.type.equals("0")) {
							inserCodeOnClick(mContext.getString(R.string.new_button_name5), "link");
							Intent intent = new Intent(mContext,
									H5WebActivity.class);

							intent.putExtra("url", tag.huodong_url);
							startActivity(intent);
						} else if (tag.type.equals("1")) {
							// 畅销会
							Intent intent = new Intent(mContext,
									SalesBestActivity.class);
							// The description joins a prefix with the item id; for example, id 12
							// gives "activity-12".
							inserCodeOnClick(mContext.getString(R.string.new_button_name5), "activity-"+tag.activityId);
							intent.putExtra("CoverImage", tag.coverImage);
							intent.putExtra("ActivityName", tag.activityName);
							intent.putExtra("hot_view", tag.id);
							intent.putExtra("isHotSale", "2");
							startActivity(intent);
						} else if (tag.type.equals("2")) {
							// 此类型不做处理

						} else if (tag.type.equals("3")) {
							// 商品详情
							Intent intent = new Intent(mContext,
									GoodsDetailActivity.class);
							inserCodeOnClick(mContext.getString(R.string.new_button_name5),"product-"+tag.id);
							intent.putExtra("id", tag.id);
							startActivity(intent);
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Per-row click data, copied from the JSON item and stored as the image view's tag.
	 */
	@SuppressWarnings("unused")
	private class ItemTag {
		String id;
		String type;
		String huodong_url;
		String activityId;
		String activityName;
		String coverImage;
	}

	/**
	 * Holder cached in a row's tag, so recycled rows skip findViewById.
	 */
	private class ItemView {
		ImageView iv_huodong;
		TextView tv_huodong;
	}

	/**
	 * Passed to both the task and the progress dialog helper. Every message first dismisses the
	 * dialog, then msg.obj is parsed as JSON when present, and the message is dispatched on what.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null;
			try {

				if (msg.obj != null)
					jsonObject = new JSONObject(msg.obj.toString());

				switch (msg.what) {
				case 168:
					// 168 is the what value this handler treats as a loaded list.
					getAdvertisementSuccess(jsonObject);
					break;
				case 0:// 网络连接超时
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					// Clears the task field, so a later runGetAdvertisementListTask call can start
					// over.
					stopAllTask();
					ll_pullview.onRefreshComplete();
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// On malformed JSON, the guard is released and the refresh indicator is closed,
				// with no message shown to the user.
				gainAdvertisementListTask = null;
				ll_pullview.onRefreshComplete();
			}
		};
	};

	@Override
	protected void onResume() {
		// Page timing is bracketed by onResume and onPause, and both use the same label resource.
		StatService.onPageStart(mContext,
				mContext.getString(R.string.new_button_name5));
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPageEnd(mContext,
				mContext.getString(R.string.new_button_name5));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the task, then drops any messages already queued on the handler, so pending
		// results are not handled after the activity is gone.
		stopAllTask();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
