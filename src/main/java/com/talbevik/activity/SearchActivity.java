/*
 * Runs a product keyword search and shows the results in a list that loads further pages when
 * pulled up from the end. A query from the text box, sent by the Enter key or the search icon,
 * starts either an all-products search or a store product list request. The tag_search_all intent
 * extra chooses which one. Each request posts its outcome to handler, which passes replies to
 * addListView and then nulls the task fields. Those task fields allow one request at a time, and
 * page is raised before a load-more request and lowered again when that page fails or is empty.
 * searchJsonArray is the single list the adapter renders.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.GetStoreProductListAsyncTask;
import com.talbevik.task.searchWithAllProductsAsyncTask;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivity {

	private LinearLayout viewTop;
	/** 搜索栏 */
	private RelativeLayout top_search_bar;
	private EditText et_search_text;
	/** 返回 */
	private LinearLayout ll_back;
	/** 搜索图标 */
	private LinearLayout ll_search;

	// 推荐商品
	private PullToRefreshListView ll_pullview = null;
	// 实际listview
	private ListView actualListView = null;
	// 商品listview adapter
	private MyListAdapter adapter = null;
	// 单品搜索结果
	private JSONArray searchJsonArray = new JSONArray();

	/**
	 * At most one of each task runs at a time: a non-null field blocks new requests, and
	 * stopAllTask, called from the handler's finally, nulls it again.
	 */
	private searchWithAllProductsAsyncTask searchAllProductsAsyncTask = null;
	private GetStoreProductListAsyncTask getStoreProductListAsyncTask = null;

	/**
	 * 1-based page most recently requested; raised before a load-more request and lowered again by
	 * addListView when that page brings nothing.
	 */
	private int page = 1;
	/**
	 * Trimmed query captured by goSearch and reused unchanged for every later page request.
	 */
	private String key = "";

	private ImageView img_search_clear = null;
	private ImageView img_search_do_clear = null;

	// 混合搜索标记
	private boolean TAG_SEARCH_ALL = true;

	SharedPreferencesHelper sharedPreferencesHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// initView must run first because it reads tag_search_all, which initTopBar then uses to
		// choose the hint text.
		initView();
		initTopBar();

		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(SearchActivity.this);
	}

	/** 初始化搜索结果列表，上拉加载下一页 */
	private void initView() {
		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_ref_recommend_list);
		ll_pullview.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Load-more for the next page: page is raised here, so a pull after page 1
				// requests page 2, and addListView lowers it back to 1 if page 2 fails or is
				// empty.
				if (TAG_SEARCH_ALL) {
					if (searchAllProductsAsyncTask == null) {
						page++;
						searchAllProductsAsyncTask = new searchWithAllProductsAsyncTask(SearchActivity.this, handler, page);
						String[] p = { key };
						searchAllProductsAsyncTask.execute(p);
					}
				} else {
					if (getStoreProductListAsyncTask == null) {
						page++;
						// The store list request takes four strings: a fixed 6, the page number as
						// text, the keyword and null.
						String[] par = { String.valueOf(6), "" + String.valueOf(page), key, null };
						getStoreProductListAsyncTask = new GetStoreProductListAsyncTask(handler, SearchActivity.this);
						getStoreProductListAsyncTask.execute(par);
					}
				}
			}
		});

		adapter = new MyListAdapter();

		// Only pulling from the end is enabled, so the refresh callback above always means loading
		// the next page.
		ll_pullview.setMode(Mode.PULL_FROM_END);

		actualListView = ll_pullview.getRefreshableView();

		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);

		FontManager.changeFonts((ViewGroup) this.findViewById(android.R.id.content), this, "fonts/xiyuan.ttf");

		TAG_SEARCH_ALL = getIntent().getBooleanExtra("tag_search_all", true);
	}

	private void initTopBar() {
		viewTop = (LinearLayout) findViewById(R.id.view_top);
		ll_search = (LinearLayout) findViewById(R.id.img_search);
		ll_search.setVisibility(View.VISIBLE);
		ll_search.setOnClickListener(mActionBarListener);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setVisibility(View.VISIBLE);
		ll_back.setOnClickListener(mActionBarListener);
		top_search_bar = (RelativeLayout) findViewById(R.id.top_search_bar);
		top_search_bar.setVisibility(View.VISIBLE);
		et_search_text = (EditText) findViewById(R.id.et_search_text);
		et_search_text.setVisibility(View.VISIBLE);
		et_search_text.addTextChangedListener(watcher);

		if (!TAG_SEARCH_ALL) {
			et_search_text.setHint(getString(R.string.layout_activitysearch_myshop));
		} else {
			et_search_text.setHint(getString(R.string.layout_activitysearch_key));
		}
		et_search_text.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int KeyCode, KeyEvent arg2) {
				boolean bFlag = false;
				// Only the key-down half of Enter starts a search, so one press runs it once;
				// returning true consumes the event.
				if (KeyEvent.KEYCODE_ENTER == KeyCode && arg2.getAction() == KeyEvent.ACTION_DOWN) {

					goSearch();

					bFlag = true;
				}
				return bFlag;
			}
		});

		FontManager.setFont(et_search_text, this, "fonts/xiyuan.ttf");
	}

	private void goSearch() {
		StatService.onEvent(this, "searchId", "搜索次数");
		// goSearch requests whatever page holds, and every edit to the text resets it to 1 through
		// the watcher.
		key = et_search_text.getText().toString().trim();
		// An empty query sends no request and only wipes any results on screen.
		if ("".equals(key)) {
			clearSearchResult();
		} else {
			if (TAG_SEARCH_ALL) {
				if (searchAllProductsAsyncTask == null) {
					// The progress dialog appears only when a request actually starts; handler
					// dismisses it when the reply arrives.
					ProgressDialogOperate.showProgressDialog(SearchActivity.this);
					searchAllProductsAsyncTask = new searchWithAllProductsAsyncTask(SearchActivity.this, handler, page);
					String[] p = { key };
					searchAllProductsAsyncTask.execute(p);
				}
			} else {
				if (getStoreProductListAsyncTask == null) {
					ProgressDialogOperate.showProgressDialog(SearchActivity.this);
					String[] par = { String.valueOf(6), "" + String.valueOf(page), key, null };
					getStoreProductListAsyncTask = new GetStoreProductListAsyncTask(handler, SearchActivity.this);
					getStoreProductListAsyncTask.execute(par);
				}
			}
		}
	}

	private void clearSearchResult() {
		// Does nothing when the list is already empty, so key and page then stay as they are; the
		// watcher sets page to 1 on its own.
		if (searchJsonArray.length() > 0) {
			// 清空之前的搜索结果
			searchJsonArray = new JSONArray();
			adapter.notifyDataSetChanged();
			key = "";
			page = 1;
		}
	}

	// -----------------------------------------------------------------------------------------
	private class MyListAdapter extends BaseAdapter {
		/**
		 * Holds one row's views and is stored as the row's tag, so recycled rows skip the
		 * findViewById lookups.
		 */
		class ItemView {
			ImageView iv_image;
			ImageView img_quan;
			TextView tv_name;
			TextView tv_price;
			LinearLayout ll_product;
		}

		@Override
		public int getCount() {
			return searchJsonArray.length();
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
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			ItemView itemView = null;
			if (convertView == null) {
				itemView = new ItemView();
				convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_search_view, null);
				itemView.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
				itemView.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
				itemView.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				itemView.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				itemView.ll_product = (LinearLayout) convertView.findViewById(R.id.ll_product);

				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}

			final JSONObject j;

			try {
				// Each row re-parses its element from JSON text into its own object, which the
				// click listener below captures to read the product id.
				j = new JSONObject(searchJsonArray.get(arg0).toString());

				// 是否有优惠券图标
				if (j.has("IsEnableUseECoupon") && j.getInt("IsEnableUseECoupon") == 1) {
					itemView.img_quan.setVisibility(View.VISIBLE);
				} else {
					itemView.img_quan.setVisibility(View.GONE);
				}

				itemView.tv_name.setText(j.getString("productName"));
				itemView.tv_price.setText(getString(R.string.menu_sliding_unit) + j.getString("productPrice"));
				FontManager.setFont(itemView.tv_name, SearchActivity.this, "fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tv_price, SearchActivity.this, "fonts/xiyuan.ttf");

				String productImage = j.getString("productImage_300_300");
				itemView.iv_image.setTag(productImage);
				DownloadImageFile downloadImageFile = new DownloadImageFile();
				downloadImageFile.rectangle_tag = true;
				downloadImageFile.pixels = 16;
				downloadImageFile.loadimage(itemView.iv_image, productImage, itemView.iv_image);
				itemView.ll_product.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try { // 跳转到商品详情页面
							Intent intent = new Intent(SearchActivity.this, GoodsDetailActivity.class);
							intent.putExtra("id", j.getString("id"));
							startActivity(intent);
							overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * 显示搜索结果，第一页替换列表，后续页追加不重复的条目
	 * 
	 * @param jo
	 */
	private void addListView(JSONObject jo) {
		try {
			// A reply fails unless ResultCode is 1000 and Data is neither empty nor the text null;
			// on failure the server Message is shown and a load-more step is undone, so page 3
			// goes back to 2 while page 1 stays 1.
			if (!"1000".equals(jo.getString("ResultCode")) || jo.getString("Data").length() <= 0 || jo.getString("Data").equalsIgnoreCase("null")) {
				Toast.makeText(SearchActivity.this, jo.getString("Message"), Toast.LENGTH_SHORT).show();
				if (page != 1)
					page--;
				return;
			}

			JSONArray ja = jo.getJSONArray("Data");
			if (TAG_SEARCH_ALL) {
				// Page 1 replaces the whole list, so results from an earlier query are dropped.
				if (page == 1) {
					searchJsonArray = ja;
					adapter.notifyDataSetChanged();
					ll_pullview.onRefreshComplete();
				} else {
					int index = searchJsonArray.length();
					for (int i = 0; i < ja.length(); i++) {
						// Throws if an element is not a JSON object, which ends the merge through
						// the catch below.
						ja.getJSONObject(i);
						// An element is skipped when its JSON text already appears inside the
						// serialized current list, so items repeated across pages are not added
						// twice.
						if (!searchJsonArray.toString().contains(ja.get(i).toString())) {
							searchJsonArray.put(index, ja.get(i));
							index++;
						}
					}
					// An empty Data array on a later page means there are no more results: page is
					// stepped back so the next pull asks for the same page again.
					if (ja.length() == 0) {
						page--;
						Toast.makeText(SearchActivity.this, getString(R.string.addgoods_nomore_goods), Toast.LENGTH_SHORT).show();
					}
				}

			} else {
				if (page == 1) {
					searchJsonArray = ja;
					adapter.notifyDataSetChanged();
					ll_pullview.onRefreshComplete();
				} else {
					int index = searchJsonArray.length();
					for (int i = 0; i < ja.length(); i++) {
						ja.getJSONObject(i);
						if (!searchJsonArray.toString().contains(ja.get(i).toString())) {
							searchJsonArray.put(index, ja.get(i));
							index++;
						}
					}
					if (ja.length() == 0) {
						page--;
						Toast.makeText(SearchActivity.this, getString(R.string.addgoods_nomore_goods), Toast.LENGTH_SHORT).show();
					}
				}
			}

			adapter.notifyDataSetChanged();
			ll_pullview.onRefreshComplete();

		} catch (Exception e) {

		} finally {
			// The finally refreshes the list and ends the pull animation on every path, including
			// the early failure return and any exception.
			adapter.notifyDataSetChanged();
			ll_pullview.onRefreshComplete();
		}

	}

	/**
	 * 设置推荐商品
	 * 
	 * @param jo
	 */
	private void reflashListView(JSONObject jo) {
		try {
			JSONArray ja = new JSONArray(jo.getString("product"));
			searchJsonArray = ja;
			adapter.notifyDataSetChanged();
			ll_pullview.onRefreshComplete();
		} catch (Exception e) {
		}

	}

	@SuppressWarnings("deprecation")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				JSONObject jo = null;
				try {
					if (msg.obj != null) {
						jo = new JSONObject(msg.obj.toString());
					}
					switch (msg.what) {

					// Code 0 shows the timeout text; 78, 80, 164 and 166 pass the reply to
					// addListView; 79, 81 and 165 show its lowercase message field; 167 does both.
					case 0:
						Toast.makeText(SearchActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
						break;
					case 78:
						addListView(jo);
						break;
					case 79:
						Toast.makeText(SearchActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
						break;
					case 80:
						addListView(jo);
						break;
					case 81:
						Toast.makeText(SearchActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
						break;
					case 164:
						addListView(jo);
						break;
					case 165:
						Toast.makeText(SearchActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
						break;

					case 166:
						addListView(jo);
						break;
					case 167:
						Toast.makeText(SearchActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
						addListView(jo);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while parsing or dispatching, such as a missing message field,
					// is reported as a network timeout.
					Toast.makeText(SearchActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				}
			} finally {
				// Whatever the code, the dialog is closed and the task fields are nulled, and that
				// is what lets the next search or load-more start.
				ProgressDialogOperate.dismissProgressDialog();
				stopAllTask();
			}
		}
	};

	@Override
	protected void onDestroy() {
		stopAllTask();
		// Drops queued messages so no result reaches the handler after the views are gone.
		handler.removeCallbacksAndMessages(null);
		ProgressDialogOperate.dismissProgressDialog();
		destoryImageBackGround();
		super.onDestroy();
	}

	private void destoryImageBackGround() {
		VpAux.destroyView(this);
	}

	private void stopAllTask() {
		if (searchAllProductsAsyncTask != null) {
			// cancel(true) may interrupt the background work; the field is nulled either way so
			// the next request can start.
			searchAllProductsAsyncTask.cancel(true);
			searchAllProductsAsyncTask = null;
		}
		if (getStoreProductListAsyncTask != null) {
			getStoreProductListAsyncTask.cancel(true);
			getStoreProductListAsyncTask = null;
		}
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Any edit discards the shown results and restarts paging at 1, even when the list was
			// already empty.
			clearSearchResult();
			page = 1;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};

	/** 事件监听- */
	private OnClickListener mActionBarListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i("mActionBarListener", "OnClickListener");
			switch (v.getId()) {
			// Shared by the back and search-icon views registered in initTopBar.
			case R.id.ll_back:
				onBackPressed();
				break;
			case R.id.img_search:
				goSearch();
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		// Pause and resume are reported to StatService for page statistics.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
}
