/*
 * Shows a paged grid of products that can be filtered by category, brand and sort order.
 * Background tasks load the data and post their JSON results to one Handler, which drives the
 * screen from then on. onCreate reads the category id, title and a roam flag from the intent
 * extras, then takes the filter tree from either the intent's "list" extra or the cached
 * "category_data" preference, and starts loading page 1. Each list page is appended to
 * allJsonArray, and MyListAdapter renders it. Choosing a filter in a popup resets paging and
 * reloads. Preview, share and add actions work on the item whose position is stored in pop_index.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.demo.ShareContentCustomizeDemo;
import com.talbevik.onekeyshare.MySharePlatformView;
import com.talbevik.onekeyshare.OnekeyShare;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.GetCategoryTask;
import com.talbevik.task.GetProuctByListTask;
import com.talbevik.task.GetRoamProuctByListTask;
import com.talbevik.util.Contents;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FontManager;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生意机会列表
 */
public class RoamSortSaleActivity extends FragmentActivity {

	/**
	 * Assigned to this activity in onCreate before initTitleBar and initView, which pass it to
	 * FontManager.
	 */
	private Context mContext = null;
	// 当前请求的页码
	private int mPage = 1;
	/**
	 * Filter tree handed to every RecommendGoodsPopupWindow. onCreate fills it from the intent or
	 * the preference, and getCategorySuccess replaces it whenever the category request succeeds.
	 */
	private JSONArray allJson = new JSONArray();
	// 商品分类 品牌分类 排序分类
	private LinearLayout menuCategories = null, menuBrands = null, menuSort = null;
	/**
	 * Labels showing the current filter choices. Their text is also passed to each popup as its
	 * current selection.
	 */
	private TextView menuCategoriesName = null, menuBrandsName = null, menuSortName = null;
	/**
	 * Title bar container whose child image views have their backgrounds released in onDestroy.
	 */
	private LinearLayout Top = null;
	/**
	 * Pull view wrapping the product grid. It is hidden when no items are loaded.
	 */
	private PullToRefreshGridView ll_pullview = null;
	/**
	 * A null task field means no request of that kind is pending, and the run methods start a new
	 * task only when it is null.
	 */
	private GetProuctByListTask getProuctByListTask = null;
	private GetCategoryTask getCategoryTask = null;
	private GetRoamProuctByListTask getRoamProuctByListTask = null;
	/**
	 * Reads allJsonArray on every call, so swapping the field and calling notifyDataSetChanged is
	 * enough to refresh the grid.
	 */
	private MyListAdapter adapter = null;
	/**
	 * Every item loaded so far, across pages, in page order. Adapter positions and pop_index index
	 * into it, and it is swapped for a new array on a filter change or when an item is marked.
	 */
	private JSONArray allJsonArray = new JSONArray();
	/**
	 * Data array of the most recent page result.
	 */
	private JSONArray newJsonArray = null;
	/**
	 * Value written into an item's "flage" field once that item is marked as recommended.
	 */
	private String TAG_RECOMMEND_EXIST = "1";// 获取当前人员是不是已经推荐商品 0没有 1有
	/** 当前的Index **/
	private int pop_index = 0;
	// 具体分类ID
	private int mCategoryId = 0;
	/**
	 * Falls back to "" when the intent carries no title, so setText never receives null.
	 */
	private String mCategoryName = "";
	// 品牌ID
	private int mBrandId = 0;
	// 排序ID(1:默认排序)
	private int mSort = 1;
	// 加入推荐
	private String addProID = null;
	private AddProductsTask addProductsTask = null;
	/**
	 * Each popup field is non-null only between its creation and its dismissal here, and the show
	 * methods use this to toggle it open or closed.
	 */
	private PopupWindow popMenuCategories = null;
	private PopupWindow popMenuBrands = null;
	private PopupWindow popMenuSort = null;
	/**
	 * Holder for the empty-state views. Its fields are looked up only when a result leaves the
	 * list empty.
	 */
	private GoodNullView mGoodNullView = null;
	/**
	 * Request code used when opening the detail screen. onActivityResult reacts only to this code.
	 */
	private static final int RESULT_ADD_GOODS = 1;
	private View mNoGoodView = null;
	/**
	 * Selects which list task runs, both on the first load and after a filter change.
	 */
	Boolean isRoamShop = false;
	/**
	 * Last scroll state reported by the grid.
	 */
	int viewStatus = 0;
	/**
	 * GridView inside ll_pullview. The adapter and scroll listener are attached to it.
	 */
	GridView actualListView = null;

	// 保存本地数据
	SharedPreferencesHelper sharedPreferencesHelper = null;

	/**
	 * The launching intent must carry extras, because getExtras() is dereferenced directly.
	 * initView has to run before the labels are set and before any task result can touch the grid.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort_sale);
		mContext = this;
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);
		initTitleBar();
		initView();
		runGetBusinessTask();
		allJsonArray = new JSONArray();
		mPage = 1;

		Log.i("wh", "分类mCategoryId：" + mCategoryId);

		// 商品分类
		mCategoryId = this.getIntent().getExtras().getInt("id", 0);
		
		mCategoryName = this.getIntent().getExtras().getString("title");
		if (mCategoryName == null) {
			mCategoryName = "";
		}
		// getBoolean returns false when the key is absent, which selects the cached-preference
		// branch.
		isRoamShop = this.getIntent().getExtras().getBoolean("isRoamShop");
		menuCategoriesName.setText(mCategoryName);
		// 获取缓存中的类数据
		if(isRoamShop){
			try {
				String list= this.getIntent().getExtras().getString("list");
				// A missing extra becomes "", so JSONObject throws JSONException, the exception is
				// caught, and allJson stays an empty array.
				if(list == null){
					list = "";
				}
				allJson = new JSONObject(list).getJSONArray("Data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runGetRoamProductByListTask();
		}else{
			try {
				String list = SharedPreferencesHelper.getInstance(this)
						.getStringValue("category_data");
				// Without a cached value allJson stays empty until getCategorySuccess fills it.
				if (list != null) {
					allJson = new JSONObject(list).getJSONArray("Data");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runGetProductByListTask();
		}
		
		
		// Highlights the category label in red and the other two in black.
		setColor(1);
	}

	/**
	 * Only a RESULT_OK return carrying data marks the item at pop_index as recommended.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_ADD_GOODS:
			if (resultCode == RESULT_OK && data != null) {
				addProductSuccess();
			}
			break;
		}
	}

	/**
	 * All load tasks share these two threads, so at most two requests run at once. stopAllTask
	 * shuts the pool down, and the next list load starts a new one.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);

	/**
	 * stopAllTask shuts the pool down, so this method returns a fresh two-thread pool whenever the
	 * current one is null or shut down.
	 */
	private ExecutorService getThreadPool() {
		if (threadPool == null || threadPool.isShutdown()) {
			threadPool = Executors.newFixedThreadPool(2);
		}
		return threadPool;
	}

	/**
	 * The progress dialog appears only for page 1, because later pages show the pull view's own
	 * footer while loading.
	 */
	private void runGetProductByListTask() {
		// 由于PullToRefreshGrid是没有加载的loading效果的, 这里第一次数据加载之后将其显示
		if (mPage <= 1) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);
		}

		// This null check lets only one list request run at a time. The field is cleared when
		// message 139 is handled, its JSON fails to parse or a filter changes, so a pull made while
		// a load is pending sends nothing. The params are fixed when the task is created.
		if (getProuctByListTask == null) {
			getProuctByListTask = new GetProuctByListTask(mContext, handler);
			// Param order is category, "0", sort, page, null, brand. For example, category 12 with
			// default sort on the third page gives {"12","0","1","3",null,"0"}.
			String[] params = { "" + mCategoryId, "0", "" + mSort, "" + mPage, null, "" + mBrandId };
			getProuctByListTask.executeOnExecutor(getThreadPool(), params);
		}
	}
	
	/**
	 * Same flow as the standard list, but with a four-param order of category, brand, sort and
	 * page.
	 */
	private void runGetRoamProductByListTask() {
		// 由于PullToRefreshGrid是没有加载的loading效果的, 这里第一次数据加载之后将其显示
		if (mPage <= 1) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);
		}

		if (getRoamProuctByListTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			getRoamProuctByListTask = new GetRoamProuctByListTask(mContext, handler);
			// For example, category 12 with brand 4 on page 1 gives {"12","4","1","1"}.
			String[] params = { "" + mCategoryId, "" + mBrandId, "" + mSort, "" + mPage };
			getRoamProuctByListTask.executeOnExecutor(getThreadPool(), params);
		}
	}

	/**
	 * Runs from onCreate before any stopAllTask call, so the field pool is still live. The field
	 * is cleared again by message 72 or 73.
	 */
	private void runGetBusinessTask() {
		if (getCategoryTask == null) {
			getCategoryTask = new GetCategoryTask(mContext, handler);
			String[] params = { "0", "0" };
			// Fixed "0","0" params, so the request does not depend on the current filters.
			getCategoryTask.executeOnExecutor(threadPool, params);
		}
	}

	/**
	 * Must run before any task result arrives, since result handling uses the grid, adapter and
	 * empty view.
	 */
	private void initView() {
		ll_pullview = (PullToRefreshGridView) findViewById(R.id.pull_ref_recommend_list_sale);

		// 分类
		menuCategories = (LinearLayout) findViewById(R.id.menu_categories_sale);
		menuCategoriesName = (TextView) findViewById(R.id.menu_categories_name_sale);
		menuCategories.setOnClickListener(listener);
		FontManager.setFont(menuCategoriesName, mContext, "fonts/zhunyuan.ttf");

		// 品牌
		menuBrands = (LinearLayout) findViewById(R.id.menu_brands_sale);
		menuBrandsName = (TextView) findViewById(R.id.menu_brands_name_sale);
		menuBrands.setOnClickListener(listener);
		FontManager.setFont(menuBrandsName, mContext, "fonts/zhunyuan.ttf");

		// 排序
		menuSort = (LinearLayout) findViewById(R.id.menu_sort_sale);
		menuSortName = (TextView) findViewById(R.id.menu_sort_name_sale);
		menuSort.setOnClickListener(listener);
		FontManager.setFont(menuSortName, mContext, "fonts/zhunyuan.ttf");

		mGoodNullView = new GoodNullView();
		mNoGoodView = findViewById(R.id.goodNull);
		adapter = new MyListAdapter();
		// Only pulling from the end is enabled, so a pull always means loading the next page.
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
		actualListView.setOnScrollListener(scrollListener);

	}

	/**
	 * The back row calls finish through the shared click listener.
	 */
	private void initTitleBar() {
		Top = (LinearLayout) findViewById(R.id.view_top);

		TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(R.string.SortSaleActivity_title);
		FontManager.setFont(tvTopTitle, mContext, "fonts/zhunyuan.ttf");

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(listener);
		ll_back.setVisibility(View.VISIBLE);
	}

	/**
	 * Cancels the standard list task and the add task, then shuts the shared pool down. The
	 * category and roam task fields are left as they are.
	 */
	private void stopAllTask() {
		if (getProuctByListTask != null) {
			getProuctByListTask.cancel(true);
			getProuctByListTask = null;
		}

		if (addProductsTask != null) {
			addProductsTask.cancel(true);
			addProductsTask = null;
		}
		if (threadPool != null && !threadPool.isShutdown()) {
			threadPool.shutdown();
		}
	}

	/**
	 * Created on the main thread, so its handleMessage runs there. Every message first dismisses
	 * the progress dialog, and msg.obj is parsed as JSON when present.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null;
			try {
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				case 108:// 筛选
					doSearch(jsonObject);
					break;
				case 0:// 超时
					// Steps the page back only when a list request was pending, so the next pull
					// asks for the same page again. For example, a timed-out page 3 leaves mPage
					// at 2, and the next pull requests 3.
					if (getProuctByListTask != null && mPage > 1) {
						mPage--;
					}
					stopAllTask();
					ll_pullview.onRefreshComplete();
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					break;
				case 72:// 获取类目
					getCategorySuccess(jsonObject);
					break;
				case 73:
					getCategoryTask = null;
					break;
				case 139:// 推荐给商品列表成功
					ProgressDialogOperate.dismissProgressDialog();
					// Clearing the field before handling the result re-opens the null guard for
					// the next pull.
					getProuctByListTask = null;
					getProductByListSuccess(jsonObject);
					break;
				case 124:// 加入推荐商品成功
					addProductSuccess();
					break;
				case 125:// 加入推荐商品失败
					stopAllTask();
					Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					break;
				case 155:// 加入推荐商品已经存在
					ProgressDialogOperate.dismissProgressDialog();
					stopAllTask();
					break;
				default:
				}
			} catch (JSONException e) {
				// A list result that fails to parse rolls the page back, the same way a timeout
				// does, and ends the pull animation.
				if (msg.what == 139 && mPage > 1) {
					mPage--;
				}
				getProuctByListTask = null;
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
				ll_pullview.onRefreshComplete();
			}
		}

		// Expects "type", "id" and "title" in the JSON. A category choice resets brand, sort and
		// page, a brand choice resets sort and page, and a sort choice resets only the page.
		private void doSearch(JSONObject jsonObject) throws JSONException {
			hidePopupMenu();
			
				int type = jsonObject.getInt("type");
				int id = jsonObject.getInt("id");
				String title = jsonObject.getString("title");
				
				if(type == RecommendGoodsPopupWindow.TYPE_CATEGORIES){
					//商品分类
					mCategoryId = id;
					menuCategoriesName.setText(title);
					// 选择一个商品分类之后,品牌和排序恢复初始化
					mBrandId = 0;
					mSort = 1;
					menuSortName.setText(getString(R.string.myshop_default));
					mPage = 1;
				}else if(type == RecommendGoodsPopupWindow.TYPE_BRAND){
					// 品牌
					mBrandId = id;
					menuBrandsName.setText(title);
					mSort = 1;
					menuSortName.setText(getString(R.string.myshop_default));
					mPage = 1;
				}else if(type == RecommendGoodsPopupWindow.TYPE_SORT){
					mSort = id;
					menuSortName.setText(title);
					mPage = 1;
				}
				// 清空数据,而不需要切换界面
				allJsonArray = new JSONArray();
				adapter.notifyDataSetChanged();
				// Pending tasks are cancelled and nulled so the null guard lets the new first-page
				// request start.
				if (getProuctByListTask != null) {
					getProuctByListTask.cancel(true);
					getProuctByListTask = null;
				}
				if (getRoamProuctByListTask != null) {
					getRoamProuctByListTask.cancel(true);
					getRoamProuctByListTask = null;
				}
				if (isRoamShop) {
					runGetRoamProductByListTask();
				} else {
					runGetProductByListTask();
				}
			
		}
		
		// Dismisses whichever popup is showing and nulls its field, so the next menu tap creates
		// it again.
		private void hidePopupMenu() {
			if (popMenuCategories != null && popMenuCategories.isShowing()) {
				popMenuCategories.dismiss();
				popMenuCategories = null;
			}
			if (popMenuBrands != null && popMenuBrands.isShowing()) {
				popMenuBrands.dismiss();
				popMenuBrands = null;
			}
			if (popMenuSort != null && popMenuSort.isShowing()) {
				popMenuSort.dismiss();
				popMenuSort = null;
			}
		}

	};

	/**
	 * 刷新主页商品列表
	 * 
	 * @param addproductid
	 */
	private void refreshGoodsList(int addproductid) {

		// Runs only for a positive id. The item with that id gets its "flage" set and its url's
		// last path segment replaced by the saved shop id. For example, ".../p/88.html" with shop
		// id 5 becomes ".../p/5.html".
		JSONArray freshJsonArray = new JSONArray();
		JSONObject json;
		if (addproductid > 0) {
			try {
				for (int i = 0; i < allJsonArray.length(); i++) {
					json = allJsonArray.getJSONObject(i);
					int id = json.getInt("id");
					if (id == addproductid) {
						json.remove("flage");
						json.put("flage", TAG_RECOMMEND_EXIST);
						// The "myshop" preference must hold JSON with an "id". Any failure is
						// caught, and the code shows a toast and stops the tasks.
						String storejson = sharedPreferencesHelper.getStringValue("myshop");
						String url = json.getString("url");
						int index = url.lastIndexOf('/');
						String storeId = new JSONObject(storejson).getString("id");
						url = url.substring(0, index + 1) + storeId + ".html";
						json.remove("url");
						json.put("url", url);
					}
					freshJsonArray.put(json);
				}
				allJsonArray = freshJsonArray;
				adapter.notifyDataSetChanged();
				ll_pullview.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	}

	/**
	 * ResultCode "1000" means success. Any other code shows the server "Message", ends the pull
	 * and steps the page back.
	 */
	private void getProductByListSuccess(JSONObject value) throws JSONException {
		getProuctByListTask = null;
		if (value.getString("ResultCode").equals("1000")) {
			// 如果已经没有更多的数据显示,则增补的mPage-1
			JSONArray temp = new JSONArray(allJsonArray.toString());
			try {
				newJsonArray = value.getJSONArray("Data");
				if (newJsonArray.length() > 0) {
					// 追加本页数据
					for (int i = 0; i < newJsonArray.length(); i++) {
						allJsonArray.put(newJsonArray.getJSONObject(i));
					}
				} else {
					// 没有更多数据,就把页码返回
					if (mPage > 1) {
						// An empty page steps mPage back, so the next pull requests that page
						// number again. For example, an empty page 4 leaves mPage at 3, and the
						// next pull asks for 4 again.
						mPage--;
					}
				}
			} catch (Exception e) {
				if (mPage > 1) {
					mPage--;
				}
				allJsonArray = temp;
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
			}
			// 根据数据的有无显示PullToRefreshGridView或者GoodNullView
			if (allJsonArray.length() == 0) {
				ll_pullview.setVisibility(View.GONE);
				// 初始化NodataView
				mGoodNullView.ll_null = (LinearLayout) mNoGoodView.findViewById(R.id.ll_null_good);
				mGoodNullView.ll_null.setVisibility(View.VISIBLE);
				mGoodNullView.ll_null_add = (LinearLayout) mNoGoodView.findViewById(R.id.ll_null_add);
				mGoodNullView.ll_null_add.setVisibility(View.GONE);
				mNoGoodView.setVisibility(View.VISIBLE);
			} else {
				ll_pullview.setVisibility(View.VISIBLE);
				mNoGoodView.setVisibility(View.GONE);
			}
			// Called on every successful page result.
			addListview();
		} else {
			Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
			ll_pullview.onRefreshComplete();
			if (mPage > 1) {
				mPage--;
			}

		}
	}

	/**
	 * The result is used only when the code is "1000" and "Data" is neither empty nor the text
	 * "null". Otherwise allJson keeps its earlier value.
	 */
	private void getCategorySuccess(JSONObject value) throws JSONException {
		getCategoryTask = null;
		if (value.getString("ResultCode").equals("1000") && value.getString("Data").length() > 0
				&& !value.getString("Data").equalsIgnoreCase("null")) {
			JSONArray jo = value.getJSONArray("Data");
			// 主营品牌(取所有分类下的全部品牌)
			JSONArray tmpJa = null;
			// Concatenates the brands of every category without removing duplicates. For example,
			// categories with brands [a,b] and [b,c] give [a,b,b,c].
			JSONArray brand = new JSONArray();
			for (int i = 0; i < jo.length(); i++) {
				tmpJa = jo.getJSONObject(i).getJSONArray("Brands");
				for (int j = 0; j < tmpJa.length(); j++) {
					brand.put(tmpJa.get(j));
				}
			}
			// The built "all" entry with Id 0 goes at index 0, followed by every server category
			// with its "Childs" removed.
			JSONObject temp = new JSONObject();
			temp.put("Name", getString(R.string.myshop_type_all));
			temp.put("Id", 0);
			temp.put("Brands", brand);
			JSONArray result = new JSONArray();
			result.put(0, temp);
			for (int i = 0; i < jo.length(); i++) {
				temp = jo.getJSONObject(i);
				temp.remove("Childs");
				result.put(temp);
			}
			allJson = result;
		}
	}

	/**
	 * 加入推荐商品成功回调
	 */
	private void addProductSuccess() {
		try {
			MyShopFragment.setRefreshGoods();
			RecommendFragment.setRefreshRecommendGoods();
			JSONObject jo = null;
			JSONArray ja = new JSONArray();
			for (int i = 0; i < allJsonArray.length(); i++) {
				if (i == pop_index) {
					jo = allJsonArray.getJSONObject(i);
					jo.remove("flage");
					jo.put("flage", TAG_RECOMMEND_EXIST);
					ja.put(jo);
				} else {
					ja.put(allJsonArray.get(i));
				}
			}
			allJsonArray = ja;
			adapter.notifyDataSetChanged();
			ll_pullview.onRefreshComplete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-registers the pull listener on every call. Each pull increments mPage and requests that
	 * page through the standard list task.
	 */
	public void addListview() throws JSONException {

		ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				mPage++;
				runGetProductByListTask();
			}
		});

		adapter.notifyDataSetChanged();
		ll_pullview.onRefreshComplete();
	}

	/**
	 * 列表上移动
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			viewStatus = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Item rows carry their adapter position as a tag, set in addGoodView. That position is parsed
	 * into pop_index before the preview or share action reads it. Menu taps highlight their label,
	 * then toggle that label's popup.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_goods_main_sale:// 预览
				pop_index = Integer.parseInt(v.getTag().toString());
				onPreview();
				break;
			case R.id.ll_back:
				finish();
				break;
			case R.id.ll_sort_good_share:// 分享
				pop_index = Integer.parseInt(v.getTag().toString());
				onShare();
				break;
			case R.id.menu_categories_sale:
				setColor(1);
				showCategoriesList(v);
				break;
			case R.id.menu_brands_sale:
				setColor(2);
				showBrandsList(v);
				break;
			case R.id.menu_sort_sale:
				setColor(3);
				showSortList(v);
				break;
			default:
				break;
		}
		}

		// A new popup is built on each open, with the current category id, the filter tree and the
		// current label text. The handler is passed in, and doSearch is the case that reads the
		// popup type constants.
		private void showSortList(View v) {
			if (popMenuSort != null && popMenuSort.isShowing()) {
				popMenuSort.dismiss();
				popMenuSort = null;
			} else {
				popMenuSort = new RecommendGoodsPopupWindow(mContext, handler, RecommendGoodsPopupWindow.TYPE_SORT, mCategoryId, allJson,
						menuSortName.getText().toString());
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				// Drops the popup 5 pixels right of and below the tapped menu.
				popMenuSort.showAsDropDown(v, 5, 5);
			}
		}

		private void showBrandsList(View v) {

			if (popMenuBrands != null && popMenuBrands.isShowing()) {
				popMenuBrands.dismiss();
				popMenuBrands = null;
			} else {
				popMenuBrands = new RecommendGoodsPopupWindow(mContext, handler, RecommendGoodsPopupWindow.TYPE_BRAND, mCategoryId, allJson,
						menuBrandsName.getText().toString());
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				popMenuBrands.showAsDropDown(v, 5, 5);
			}
		}

		private void showCategoriesList(View v) {
			if (popMenuCategories != null && popMenuCategories.isShowing()) {
				popMenuCategories.dismiss();
				popMenuCategories = null;
			} else {
				popMenuCategories = new RecommendGoodsPopupWindow(mContext, handler, RecommendGoodsPopupWindow.TYPE_CATEGORIES, mCategoryId, allJson,
						menuCategoriesName.getText().toString());
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				popMenuCategories.showAsDropDown(v, 5, 5);
			}
		}
	};

	/**
	 * Shares the item at pop_index.
	 */
	public void onShare() {
		shareAppGoods();
	}

	/**
	 * A missing field throws an exception that is caught, so no dialog appears. The share link is
	 * the item's "previewUrl", and the text combines the name, the price label and the price.
	 */
	private void shareAppGoods() {
		try {
			JSONObject json = allJsonArray.getJSONObject(pop_index);
			String rebates = json.getString("rebates");
			String id = json.getString("id");
			String info = json.getString("productName");
			String img = json.getString("productImage");
			String Imagurl = json.getString("url");

			String url = json.getString("previewUrl");
			String price = json.getString("productPrice");

			String jsonShop = sharedPreferencesHelper.getStringValue("storeid");
			String storeId = "137";
			MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener = new MySharePlatformView.ShareDialogOnClickListener() {
				@Override
				public void onClick(int itembtn) {
				}
			};
			// Passes flag true, so the share text uses the fixed share message followed by the
			// link.
			OnekeyShare oks = setshareParam(info + " " + getString(R.string.MyShopActivity_price) + price, img,
					url, shareDialogOnClickListener, true, String.valueOf(storeId), id, rebates, null);
			oks.setTvShareTitle(getString(R.string.MyShopActivity_share_to));
			setShareFrameBtnVisibility(oks, false, false, false, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When flag is true the text is the fixed share message plus the link. Otherwise it is info
	 * plus the link. The caller tag is set only when pid is non-empty.
	 */
	public OnekeyShare setshareParam(String info, String img, String Imagurl, MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener,
			boolean flag, String sid, String pid, String rebates, String integ) {
		OnekeyShare oks = new OnekeyShare();
		oks.setMyShopActvity(mContext);

		oks.setShareDialogOnClickListener(shareDialogOnClickListener);

		// 程序图标
		oks.setNotification(R.drawable.ic_launcher, getResources().getString(R.string.app_name));
		oks.setTitle(info);
		oks.setTitleUrl(Imagurl);
		if (flag) {
			oks.setText(getString(R.string.MyShopActivity_share_msg) + " " + Imagurl);
		} else {
			oks.setText(info + " " + Imagurl);
		}
		oks.setFlag(flag);

		// A null, empty or .gif image falls back to the app icon under Contents.url_image.
		if (img != null && !TextUtils.isEmpty(img) && !img.endsWith(".gif")) {
			oks.setImageUrl(img);
		} else {
			oks.setImageUrl(Contents.url_image + "images/ic_launcher.png");
		}
		oks.setUrl(Imagurl);

		oks.setSite(getResources().getString(R.string.app_name));
		oks.setSiteUrl(Imagurl);

		oks.setComment(getString(R.string.MyShopActivity_share_des));
		oks.setProductId(pid);
		oks.setStoreId(sid);
		oks.setSilent(false);
		if (pid != null && !pid.equals("")) {
			oks.setCaller("shareAppGoods");
		}
		oks.setRebate(rebates);
		oks.setIntegral(integ);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		return oks;
	}

	/**
	 * show is called last, after all four button flags are set.
	 */
	public void setShareFrameBtnVisibility(final OnekeyShare oks, boolean isHiddenByIntegralExchange, boolean isHiddenByPreview,
			boolean isHiddenByEdit, boolean isHiddenByDelete) {
		oks.setBtnCopyInfoHidden(isHiddenByIntegralExchange);
		oks.setBtnPreHidden(isHiddenByPreview);
		oks.setBtnEditHidden(isHiddenByEdit);
		oks.setBtnDelHidden(isHiddenByDelete);
		oks.show(mContext);
	}

	/** 预览 **/
	public void onPreview() {
		try {
			JSONObject json = allJsonArray.getJSONObject(pop_index);
			Intent intent = new Intent(mContext, RoamGoodsDetailActivity.class);
			intent.putExtra("id", json.getString("id"));
			startActivityForResult(intent, RESULT_ADD_GOODS);
			((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the backgrounds of item images and title bar images. Exceptions are caught so
	 * stopAllTask and super.onDestroy still run.
	 */
	@Override
	public void onDestroy() {
		try {
			int count = actualListView.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = actualListView.getChildAt(i);
				v = (View) v.findViewById(R.id.iv_sort_good);
				destroyView(v);
			}

			actualListView.removeAllViewsInLayout();
			actualListView.destroyDrawingCache();
			ll_pullview.removeAllViewsInLayout();
			ll_pullview.destroyDrawingCache();
			unregisterForContextMenu(actualListView);
			destroyView(Top.findViewById(R.id.img_top_back_back));
			destroyView(Top.findViewById(R.id.img_top_back_logo));
			destroyView(Top.findViewById(R.id.img_top_menu_logo));
			destroyView(Top.findViewById(R.id.et_search_text));
			destroyView(Top.findViewById(R.id.img_top_share));
			destroyView(Top.findViewById(R.id.img_top_add));
			destroyView(Top.findViewById(R.id.img_top_preview));
			destroyView(Top.findViewById(R.id.img_top_find));
			Top.removeAllViews();
			Top.removeAllViewsInLayout();

			getResources().flushLayoutCache();

		} catch (Exception e) {
			e.printStackTrace();
		}
		stopAllTask();

		super.onDestroy();

	}

	/**
	 * Acts only when the view has a background. The drawable's callback is detached so the
	 * drawable no longer refers back to the view.
	 */
	private void destroyView(View v) {
		if (v != null) {

			try {
				Drawable d = v.getBackground();
				if (d != null) {
					d.setCallback(null);
					v.destroyDrawingCache();
					v.setBackgroundDrawable(null);
					v.setBackgroundResource(0);
					d = null;
					v = null;
					System.gc();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 设定热度分类颜色
	 * 
	 * @param type
	 */
	private void setColor(int type) {
		switch (type) {
		case 1:// 分类
			menuCategoriesName.setTextColor(getResources().getColor(R.color.red));
			menuBrandsName.setTextColor(getResources().getColor(R.color.black));
			menuSortName.setTextColor(getResources().getColor(R.color.black));
			break;
		case 2: // 品牌
			menuCategoriesName.setTextColor(getResources().getColor(R.color.black));
			menuBrandsName.setTextColor(getResources().getColor(R.color.red));
			menuSortName.setTextColor(getResources().getColor(R.color.black));
			break;
		default:// 排序
			menuCategoriesName.setTextColor(getResources().getColor(R.color.black));
			menuBrandsName.setTextColor(getResources().getColor(R.color.black));
			menuSortName.setTextColor(getResources().getColor(R.color.red));
			break;
		}
	}

	private class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return allJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = allJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, because items have no numeric key on the client.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return addGoodView(position, convertView);
		}

		/**
		 * Reuses a recycled row only when it carries a GoodItemView tag, otherwise it inflates a
		 * new one. Each row is rebound to its position on every call, so click tags and contents
		 * follow the data.
		 */
		private View addGoodView(int position, View convertView) {
			GoodItemView itemView;
			if (convertView == null || ((GoodItemView) convertView.getTag()) == null) {
				itemView = new GoodItemView();
				convertView = (View) LayoutInflater.from(mContext).inflate(R.layout.item_sort_sale, null);

				itemView.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_sort_good);
				itemView.iv_image = (ImageView) convertView.findViewById(R.id.iv_sort_good);
				itemView.tv_price = (TextView) convertView.findViewById(R.id.tv_sort_good_price);
				itemView.tv_rebates = (TextView) convertView.findViewById(R.id.tv_sort_good_rebate);
				itemView.ll_goods_main_sale = (LinearLayout) convertView.findViewById(R.id.ll_goods_main_sale);
				itemView.ll_sort_good_add = (LinearLayout) convertView.findViewById(R.id.ll_sort_good_add);
				itemView.ll_sort_good_share = (LinearLayout) convertView.findViewById(R.id.ll_sort_good_share);
				convertView.setTag(itemView);
			} else {
				itemView = (GoodItemView) convertView.getTag();
			}

			FontManager.setFont(itemView.tv_goods_name, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(itemView.tv_price, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(itemView.tv_rebates, mContext, "fonts/xiyuan.ttf");

			// 预览
			itemView.ll_goods_main_sale.setTag(position);
			itemView.ll_sort_good_share.setTag(position);// 分享
			itemView.ll_sort_good_add.setTag(position);// 推荐

			try {
				JSONObject json = allJsonArray.getJSONObject(position);
				String name = json.getString("productName");
				String stock = json.getString("stock");
				String rebates = json.getString("rebates");
				String mainImage = json.getString("url");
				String image = json.getString("productImage_300_300");
				String Description_pro = json.getString("productDescription");
				String productId = json.getString("id");
				String price = json.getString("productPrice");
				
				// A recycled row's old image background is released before a new image loads.
				Drawable d = itemView.iv_image.getBackground();
				if (d != null) {
					d.setCallback(null);
					itemView.iv_image.destroyDrawingCache();
					itemView.iv_image.setBackgroundDrawable(null);
					d = null;
				}
				// Set before loadimage, so the tag holds the URL this row now displays.
				itemView.iv_image.setTag(image);
				DownloadImageFile downloadImageFile = new DownloadImageFile();
				downloadImageFile.loadimage(itemView.iv_image, image, itemView.iv_image);

				// 分享
				itemView.ll_sort_good_share.setVisibility(View.VISIBLE);
				// The add button is always hidden. Only share and preview are available from a
				// row.
				itemView.ll_sort_good_add.setVisibility(View.GONE);
				itemView.ll_sort_good_share.setOnClickListener(listener);

				// 添加监听事件
				itemView.ll_goods_main_sale.setOnClickListener(listener);
				itemView.tv_goods_name.setText(name);
				itemView.tv_price.setText(getResources().getString(R.string.SortSaleActivity_unit_yuan) + price);
				itemView.tv_rebates.setText(getResources().getString(R.string.SortSaleActivity_rebate) + rebates);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * View holder stored as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class GoodItemView {
		ImageView iv_image;
		TextView tv_goods_name;
		TextView tv_price;
		TextView tv_rebates;
		LinearLayout ll_goods_main_sale;
		LinearLayout ll_sort_good_add;
		LinearLayout ll_sort_good_share;
	}

	// 如果没有总体商品
	private class GoodNullView {

		TextView tv_add_info;
		Button btn_add_now;
		LinearLayout ll_null;
		LinearLayout ll_null_add;
	}
}
