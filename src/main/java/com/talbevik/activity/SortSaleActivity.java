/*
 * Shows a paged grid of products that can be narrowed by category and brand and ordered by a
 * chosen field, with the product data loaded as JSON by background tasks. Every task and every
 * dropdown popup posts to the shared handler, which parses msg.obj as JSON and dispatches on
 * msg.what. Product pages are appended to allJsonArray, which the grid adapter reads on each call.
 * A dropdown choice resets the related filters and the page, clears the list and fetches again.
 * Intent extras pick between the regular and the roam product task, and adding a product marks its
 * row so that it offers share instead of add.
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
import android.util.Base64;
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

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.onekeyshare.SharePlatformUtil;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.GetCategoryTask;
import com.talbevik.task.GetProuctByListTask;
import com.talbevik.task.GetRoamProuctByListTask;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FontManager;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UiUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类销售
 */
public class SortSaleActivity extends FragmentActivity {

	/**
	 * Request code for opening the goods detail screen with startActivityForResult;
	 * onActivityResult matches it to treat a returned OK as an added product.
	 */
	static private final int RESULT_ADD_GOODS = 1;
	
	private ImageView menu_brands_img;
	private ImageView menu_categories_img;
	private ImageView menu_sort_img;

	/**
	 * Per-field direction values, each 1 or 0; handleSortSate copies the value for the chosen
	 * field into sequence.
	 */
	private int priceCurrSequence = 1;
	private int rebateCurrSequence = 1;
	private int salenumCurrSequence = 1;
	private int stockCurrSequence = 1;
	private int timeCurrSequence = 1;

	/**
	 * Toggle state per sort field; handleSortSate flips it on each pick of that field.
	 */
	private boolean clickPriceState = false;
	private boolean clickRebateState = false;
	private boolean clickSaleNumState = false;
	private boolean clickStockState = false;
	private boolean clickTimeState = false;

	/**
	 * Set true for every field except the one just picked, so a field picked again after another
	 * one first restores its state from the matching LastState flag.
	 */
	private boolean clickPriceSwift = false;
	private boolean clickRebateSwift = false;
	private boolean clickSaleNumSwift = false;
	private boolean clickStockSwift = false;
	private boolean clickTimeSwift = false;

	/**
	 * State of each field just before its most recent toggle, used for that restore.
	 */
	private boolean clickPriceLastState = false;
	private boolean clickRebateLastState = false;
	private boolean clickSaleNumLastState = false;
	private boolean clickStockLastState = false;
	private boolean clickTimeLastState = false;

	/**
	 * Sort direction sent as the fifth parameter of the regular product query; the roam query does
	 * not send it.
	 */
	private int sequence = 1;
	private Context mContext = null;
	/**
	 * One-based page number: a pull at the bottom increments it before fetching, and empty or
	 * failed pages decrement it again so the same page is requested on the next pull.
	 */
	private int mPage = 1;
	/**
	 * Dropdown source data, an array of category objects that each carry a Brands array; it is
	 * passed to every popup when the popup is built.
	 */
	private JSONArray allJson = new JSONArray();

	private LinearLayout menuCategories = null;
	private LinearLayout menuBrands = null;
	private LinearLayout menuSort = null;
	private TextView menuCategoriesName = null;
	private TextView menuBrandsName = null;
	private TextView menuSortName = null;

	private LinearLayout Top = null;

	private PullToRefreshGridView ll_pullview = null;
	private GetProuctByListTask getProuctByListTask = null;
	private GetCategoryTask getCategoryTask = null;
	private GetRoamProuctByListTask getRoamProuctByListTask = null;
	
	private MyListAdapter adapter = null;

	/**
	 * Product rows shown by the grid; pages are appended here, and several methods replace the
	 * whole array and then call notifyDataSetChanged.
	 */
	private JSONArray allJsonArray = new JSONArray();
	private JSONArray newJsonArray = null;
	/**
	 * Value of a row's "flage" key that marks the product as already added; it decides whether the
	 * row shows share or add and sets the addgoods extra.
	 */
	private String TAG_RECOMMEND_EXIST = "1";
	/**
	 * Position of the last row area tapped, read from that view's tag; onPreview, onAddGoods,
	 * share and addProductSuccess all use it.
	 */
	private int pop_index = 0;
	/**
	 * Filter values sent with the product queries; 0 in mCategoryId lines up with the Id 0 entry
	 * that getCategorySuccess builds.
	 */
	private int mCategoryId = 0;// 默认为0
	private String mCategoryName = "";
	private int mJgId = 0;// 默认为0
	private int mSort = 1;
	private int mBbrandId = 0;// 品牌ID

	/**
	 * Id of the product being added, passed as the add task's only parameter.
	 */
	private String addProID = null;
	private AddProductsTask addProductsTask = null;

	/**
	 * Each popup field holds either null or the last popup built; the show*List toggles and
	 * hidePopupMenu clear them.
	 */
	private PopupWindow popMenuCategories = null;
	private PopupWindow popMenuBrands = null;
	private PopupWindow popMenuSort = null;

	/**
	 * Holder for the empty-state views; its fields are looked up from mNoGoodView each time an
	 * empty result is shown.
	 */
	private class GoodNullView {
		LinearLayout ll_null;
		LinearLayout ll_null_add;
		Button btn_add_now;
		TextView tv_add_info;
	}

	private GoodNullView mGoodNullView = null;
	
	private View mNoGoodView = null;

	/**
	 * Read from the launching intent; true routes every fetch to the roam task and changes what
	 * onPreview opens.
	 */
	Boolean isRoamShop = false;

	int viewStatus = 0;
	GridView actualListView = null;
	SharedPreferencesHelper sharedPreferencesHelper = null;

	/**
	 * 线程池
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(5);

	/**
	 * Only records the latest scroll state in viewStatus; onScroll does nothing.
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
	 * Receives results from the tasks and choices from the popups, and dismisses the progress
	 * dialog first for every message.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null; 
			try
			{
				// A message without obj reaches the switch with jsonObject still null, while an
				// obj that is not valid JSON throws JSONException into the catch block.
				if(msg.obj != null)
				{
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch(msg.what)
				{
				case 108: //商品类目下拉
					doSearch(jsonObject);
					break;
				case 139: //查询商品
					ProgressDialogOperate.dismissProgressDialog();
					getProuctByListTask = null;
					getRoamProuctByListTask = null;
					getProductByListSuccess(jsonObject);
					break;
				case 124:  //成为皮条客
					addProductSuccess();
					break;
				case 72: // 获取类目经营
					getCategorySuccess(jsonObject);
					break;
				case 155:
					ProgressDialogOperate.dismissProgressDialog();
					stopAllTask();
					break;
				case 0: // 网络超时
					// The page goes back one step only when a regular product fetch was still
					// pending and the page is past the first, so the next pull asks for the same
					// page.
					if (getProuctByListTask != null && mPage > 1) {
						mPage--;
					}
					stopAllTask(); 
					ll_pullview.onRefreshComplete();
					Toast.makeText(mContext, SortSaleActivity.this.getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					break;
				case 125:
					stopAllTask();
					Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					break;
				case 73:
					getCategoryTask = null;
					break;
				default:
					break;
				}
			}
			catch(JSONException e)
			{
				// A product result that failed to parse also undoes the page increment; all tasks
				// are stopped and the pull indicator is reset so the user can pull again.
				if (msg.what == 139 && mPage > 1) {
					mPage--;
				}
				getProuctByListTask = null;
				e.printStackTrace();
				Toast.makeText(mContext, SortSaleActivity.this.getString(R.string.common_network_timeout), 
						Toast.LENGTH_SHORT).show();
				stopAllTask();
				ll_pullview.onRefreshComplete();
			}
		}
		
		// Dismisses and forgets each popup that is currently showing; a popup that exists but is
		// not showing stays referenced.
		private void hidePopupMenu()
		{
			if(popMenuCategories != null)
			{
				if(popMenuCategories.isShowing()){
					popMenuCategories.dismiss();
					popMenuCategories = null;
				}
			}
			if(popMenuBrands != null)
			{
				if(popMenuBrands.isShowing()){
					popMenuBrands.dismiss();
					popMenuBrands = null;
				}
			}
			
			if(popMenuSort != null)
			{
				if(popMenuSort.isShowing()){
					popMenuSort.dismiss();
					popMenuSort = null;
				}
			}
		}
		
		
		// The popup payload holds type, id and title. A category choice resets brand, sort and
		// page; a brand choice resets the category to the all-types label and id 0 and resets
		// sort; a sort choice keeps the filters and toggles the direction.
		private void doSearch(JSONObject jsonObject) throws JSONException {
			hidePopupMenu(); 
			
			int type = jsonObject.getInt("type");
			int id = jsonObject.getInt("id");
			String title = jsonObject.getString("title");
			
			if(type == RecommendGoodsPopupWindow.TYPE_CATEGORIES)
			{
				mCategoryId=id;
				menuCategoriesName.setText(title);
				
				mJgId = 0;
				menuBrandsName.setText(getString(R.string.Goods_brand));
				mSort = 1;
				menuSortName.setText(getString(R.string.myshop_default));
				mPage = 1;
				mBbrandId = 0;
			}
			else if(type == RecommendGoodsPopupWindow.TYPE_BRAND)
			{
				mJgId=0;
				mCategoryId=0;
				menuCategoriesName.setText(getString(R.string.myshop_type_all));
				menuBrandsName.setText(title);
				
				mBbrandId = id;
				
				mSort = 1;
				menuSortName.setText(getString(R.string.myshop_default));
				mPage = 1;
			}
			else if(type == RecommendGoodsPopupWindow.TYPE_SORT)
			{
				mSort = id;
				// Updates sequence for the chosen sort id before the fetch below reads it.
				handleSortSate(mSort);
				menuSortName.setText(title);
				mPage = 1;
				
			}
			
			// The list is cleared first so the page-one result replaces the old rows instead of
			// being appended to them.
			allJsonArray = new JSONArray();
			adapter.notifyDataSetChanged();
			// runGetProductByListTask does nothing while this field is set, so a pending fetch is
			// cancelled and cleared here to let the new query start.
			if (getProuctByListTask != null) {
				getProuctByListTask.cancel(true);
				getProuctByListTask = null;
			}
			if (isRoamShop) {
				runGetRoamProductByListTask();
			} else {
				runGetProductByListTask();
			}
		}
	};

	/**
	 * One listener serves the three menu headers, the back button and the three tap areas of each
	 * grid row; each row area carries its adapter position as its tag.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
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
			
			case R.id.ll_goods_main_sale:
				// The tag was set to the row position in addGoodView, so parsing it yields the
				// index into allJsonArray.
				pop_index = Integer.parseInt(v.getTag().toString());
				onPreview();
				break;
			case R.id.ll_sort_good_add:
				pop_index = Integer.parseInt(v.getTag().toString());
				onAddGoods();
				break;
			case R.id.ll_sort_good_share:
				pop_index = Integer.parseInt(v.getTag().toString());
				try { 
					JSONObject json = allJsonArray.getJSONObject( pop_index);
					SharePlatformUtil.onShareGoods(SortSaleActivity.this, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case R.id.ll_back:
				finish();
				 
				break;
			default:
				break;
			}
		}

		// Toggles the sort popup: a tap while it is shown dismisses it, and any other tap builds a
		// new popup from the current category id, allJson and the header text, dropped 5 pixels
		// right of and below the header.
		private void showSortList(View v) {
			if (popMenuSort != null) {
				if (popMenuSort.isShowing()) {	 
					popMenuSort.dismiss();
					popMenuSort = null;
				} else { 
					popMenuSort = new RecommendGoodsPopupWindow(mContext, handler,
							 	   RecommendGoodsPopupWindow.TYPE_SORT,
								   mCategoryId, allJson,
								   menuSortName.getText().toString());
					
					WindowManager wm = (WindowManager) mContext
							.getSystemService(WINDOW_SERVICE);
					popMenuSort.showAsDropDown(v, 5, 5);
				}
			} else { 
				popMenuSort = new RecommendGoodsPopupWindow(mContext, handler,
						 	   RecommendGoodsPopupWindow.TYPE_SORT,
							   mCategoryId, allJson,
							   menuSortName.getText().toString());
				
				WindowManager wm = (WindowManager) mContext
						.getSystemService(WINDOW_SERVICE);
				popMenuSort.showAsDropDown(v, 5, 5);
			} 
		}

		// Same toggle as the sort menu, built with the brand type and the brands header text.
		private void showBrandsList(View v) {
			if (popMenuBrands != null) {
				if (popMenuBrands.isShowing()) {	 
					popMenuBrands.dismiss();
					popMenuBrands = null;
				} else { 
					popMenuBrands = new RecommendGoodsPopupWindow(mContext, handler,
							 	   RecommendGoodsPopupWindow.TYPE_BRAND,
								   mCategoryId, allJson,
								   menuBrandsName.getText().toString());
					
					WindowManager wm = (WindowManager) mContext
							.getSystemService(WINDOW_SERVICE);
					popMenuBrands.showAsDropDown(v, 5, 5);
				}
			} else { 
				popMenuBrands = new RecommendGoodsPopupWindow(mContext, handler,
						 	   RecommendGoodsPopupWindow.TYPE_BRAND,
							   mCategoryId, allJson,
							   menuBrandsName.getText().toString());
				
				WindowManager wm = (WindowManager) mContext
						.getSystemService(WINDOW_SERVICE);
				popMenuBrands.showAsDropDown(v, 5, 5);
			}
		}

		// Same toggle as the sort menu, built with the categories type and the categories header
		// text.
		private void showCategoriesList(View v) {
			if (popMenuCategories != null) {
				if (popMenuCategories.isShowing()) {	 
					popMenuCategories.dismiss();
					popMenuCategories = null;
				} else { 
					popMenuCategories = new RecommendGoodsPopupWindow(mContext, handler,
							    RecommendGoodsPopupWindow.TYPE_CATEGORIES,
								mCategoryId, allJson,
								menuCategoriesName.getText().toString());

					WindowManager wm = (WindowManager) mContext
							.getSystemService(WINDOW_SERVICE);
					popMenuCategories.showAsDropDown(v, 5, 5);
				}
			} else { 
				popMenuCategories = new RecommendGoodsPopupWindow(mContext, handler,
							RecommendGoodsPopupWindow.TYPE_CATEGORIES,
							mCategoryId, allJson,
							menuCategoriesName.getText().toString());

				WindowManager wm = (WindowManager) mContext
						.getSystemService(WINDOW_SERVICE);
				popMenuCategories.showAsDropDown(v, 5, 5);
			}
		}
	};

	/**
	 * Views must exist before the extras are read, because the category title is written into the
	 * menu header; the launching intent must carry extras, as getExtras() is used without a null
	 * check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort_sale);

		mContext = this;

		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);

		initTitleBar();

		initView();

		// The category request starts before the extras are read; its later result replaces
		// allJson, whatever was loaded below.
		runGetCategoryTask();
		allJsonArray = new JSONArray();
		mPage = 1;
		Log.i("wh", "分类mCategoryId：" + mCategoryId);

		// A missing "id" falls back to 0, the same Id as the "all" entry built in
		// getCategorySuccess.
		mCategoryId = getIntent().getExtras().getInt("id", 0);
		mCategoryName = getIntent().getExtras().getString("title");
		if (mCategoryName == null) {
			mCategoryName = "";
		}
		isRoamShop = (getIntent().getExtras().getBoolean("isRoamShop"));
		menuCategoriesName.setText(mCategoryName);

		
		if (isRoamShop) {   
			try {
				// A missing list becomes an empty string, which fails to parse as a JSONObject;
				// the catch leaves allJson as the empty array.
				String list = getIntent().getExtras().getString("list");
				if (list == null) {
					list = "";
				}
				allJson = new JSONObject(list).getJSONArray("Data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runGetRoamProductByListTask();
		} else {  
			try {
				String list = SharedPreferencesHelper.getInstance(
						this).getStringValue(
						"category_data");
				if (list != null) {
					allJson = new JSONObject(list).getJSONArray("Data");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runGetProductByListTask(); 
		}

		// Highlights the categories header as the active menu on entry.
		setColor(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		switch (requestCode) { 
		case RESULT_ADD_GOODS:
			 
			// Only an OK result that carries data counts as an add; it marks the row at pop_index,
			// the row that opened the detail screen.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					addProductSuccess();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Reports the screen to the statistics service on resume and again on pause.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		 
		super.onPause();
		StatService.onPause(this);
	}
 

	/**
	 * The progress dialog is shown only for the first page, since later pages show the pull
	 * indicator. Parameter order is category, mJgId, sort, page, sequence, brand; for example
	 * category 12 on page 2 with defaults gives {"12","0","1","2","1","0"}.
	 */
	private void runGetProductByListTask() { 
		if (mPage <=1) { 
			ProgressDialogOperate.showProgressDialog(mContext,handler);
		}  
		if (getProuctByListTask == null) { 
			getProuctByListTask = new GetProuctByListTask(mContext, handler); 
			String[] params = {
					"" + mCategoryId, "" + mJgId, "" + mSort, "" + mPage,
					String.valueOf(sequence), "" + mBbrandId }; 
			// stopAllTask shuts the pool down, and a shut-down executor rejects new work, so a
			// fresh pool of five threads is created first.
			if(threadPool.isShutdown()){
				threadPool = Executors.newFixedThreadPool(5);
			}
			getProuctByListTask.executeOnExecutor(threadPool, params);  
		}
	}
	

	/**
	 * Roam query with four parameters only: category, mJgId, sort and page, without sequence or
	 * brand.
	 */
	private void runGetRoamProductByListTask() {
		if (mPage <=1) { 
			ProgressDialogOperate.showProgressDialog(mContext,handler);
		}  
		if (getRoamProuctByListTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext,handler);
			getRoamProuctByListTask = new GetRoamProuctByListTask(mContext, handler);
			String[] params = {
					"" + mCategoryId, "" + mJgId, "" + mSort, "" + mPage };
			if(threadPool.isShutdown()){
				threadPool = Executors.newFixedThreadPool(5);
			}
			getRoamProuctByListTask.executeOnExecutor(threadPool, params);
		}
	}

	/**
	 * Requests the category and brand data with fixed parameters; the result reaches the handler
	 * and then getCategorySuccess.
	 */
	private void runGetCategoryTask() {

		if (getCategoryTask == null) {
			getCategoryTask = new GetCategoryTask(mContext, handler);
			String[] params = { "0", "0" };
			getCategoryTask.executeOnExecutor(threadPool, params); 
		}

	}

	private void initView() {
		// The pull mode is set to start from the end, so only a pull past the bottom fires the
		// refresh listener that addListview attaches, which loads the next page.
		ll_pullview = (PullToRefreshGridView) findViewById(R.id.pull_ref_recommend_list_sale);

		menuCategories = (LinearLayout) findViewById(R.id.menu_categories_sale);
		menuCategoriesName = (TextView) findViewById(R.id.menu_categories_name_sale);
		menuCategories.setOnClickListener(listener);
		FontManager.setFont(menuCategoriesName, mContext,
				"fonts/zhunyuan.ttf");

		menuBrands = (LinearLayout) findViewById(R.id.menu_brands_sale);
		menuBrandsName = (TextView) findViewById(R.id.menu_brands_name_sale);
		menuBrands.setOnClickListener(listener);
		FontManager.setFont(menuBrandsName, mContext, "fonts/zhunyuan.ttf");

		menuSort = (LinearLayout) findViewById(R.id.menu_sort_sale);
		menuSortName = (TextView) findViewById(R.id.menu_sort_name_sale);
		menuSort.setOnClickListener(listener);
		FontManager.setFont(menuSortName, mContext, "fonts/zhunyuan.ttf");

		mGoodNullView = new GoodNullView();
		mNoGoodView = findViewById(R.id.goodNull);
		adapter = new MyListAdapter(); 
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END); 
		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
		actualListView.setOnScrollListener(scrollListener);
	}

	private void initTitleBar() {

		// Keeps the title bar so onDestroy can release the images inside it.
		Top = (LinearLayout) findViewById(R.id.view_top);

		TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(R.string.SortSaleActivity_title);
		FontManager.setFont(tvTopTitle, mContext, "fonts/zhunyuan.ttf");

		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(listener);
		llBack.setVisibility(View.VISIBLE);
	}
 

	/**
	 * Cancels the pending regular and add tasks, drops the roam task reference without cancelling
	 * it, and shuts the pool down so the next run method builds a new one; it runs on timeouts,
	 * parse errors and destroy.
	 */
	private void stopAllTask() { 
		if (getProuctByListTask != null) {
			getProuctByListTask.cancel(true);
			getProuctByListTask = null;
		} 
		getRoamProuctByListTask = null;
		if(addProductsTask != null)
		{
			addProductsTask.cancel(true);
			addProductsTask = null;
		}
		if(threadPool!=null && !threadPool.isShutdown()){
			threadPool.shutdown();
		}
	}


	

	/**
	 * 处理排序的逻辑
	 */
	protected void handleSortSate(int sortType) {
		// A repeated pick of the same field alternates 1, 0, 1. Coming back to a field first
		// restores the state saved before its last toggle, so it repeats that field's previous
		// direction: price gives 1, stock comes next, then price gives 1 again. Ids other than 2
		// to 6, such as the default 1, leave sequence unchanged.
		int tag = sortType;
		switch (tag) { 
		case 2:
			if (clickPriceSwift) {
				clickPriceState = clickPriceLastState;
			}
			clickPriceLastState = clickPriceState;
			if (!clickPriceState) {
				priceCurrSequence = 1;
				clickPriceState = true;
			} else {
				priceCurrSequence = 0;
				clickPriceState = false;
			}
			sequence = priceCurrSequence;
			clickPriceSwift = false;
			clickRebateSwift = true;
			clickSaleNumSwift = true;
			clickStockSwift = true;
			clickTimeSwift = true;

			break; 
		case 3:
			if (clickSaleNumSwift) {
				clickSaleNumState = clickSaleNumLastState;
			}
			clickSaleNumLastState = clickSaleNumState;
			if (!clickSaleNumState) {
				salenumCurrSequence = 1;
				clickSaleNumState = true;
			} else {
				salenumCurrSequence = 0;
				clickSaleNumState = false;
			}
			sequence = salenumCurrSequence;
			clickPriceSwift = true;
			clickRebateSwift = true;
			clickSaleNumSwift = false;
			clickStockSwift = true;
			clickTimeSwift = true;
			break;
		case 4:
			if (clickRebateSwift) {
				clickRebateState = clickRebateLastState;
			}
			clickRebateLastState = clickRebateState;
			if (!clickRebateState) {
				rebateCurrSequence = 1;
				clickRebateState = true;
			} else {
				rebateCurrSequence = 0;
				clickRebateState = false;
			}
			sequence = rebateCurrSequence;
			clickPriceSwift = true;
			clickRebateSwift = false;
			clickSaleNumSwift = true;
			clickStockSwift = true;
			clickTimeSwift = true;
			break;
		case 5:
			if (clickStockSwift) {
				clickStockState = clickStockLastState;
			}
			clickStockLastState = clickStockState;
			if (!clickStockState) {
				stockCurrSequence = 1;
				clickStockState = true;
			} else {
				stockCurrSequence = 0;
				clickStockState = false;
			}
			sequence = stockCurrSequence;
			clickPriceSwift = true;
			clickRebateSwift = true;
			clickSaleNumSwift = true;
			clickStockSwift = false;
			clickTimeSwift = true;
			break;
		case 6:
			if (clickTimeSwift) {
				clickTimeState = clickTimeLastState;
			}
			clickTimeLastState = clickTimeState;
			if (!clickTimeState) {
				timeCurrSequence = 1;
				clickTimeState = true;
			} else {
				timeCurrSequence = 0;
				clickTimeState = false;
			}
			sequence = timeCurrSequence;
			clickPriceSwift = true;
			clickRebateSwift = true;
			clickSaleNumSwift = true;
			clickTimeSwift = false;
			clickStockSwift = true;
			break;
		default:
			break;
		}
	}
 

	/**
	 * Ids of zero or less do nothing. The row with the matching id is marked as added, and the
	 * last segment of its url is replaced by the store id from the "myshop" preference, so
	 * ".../p/123.html" with store id 45 becomes ".../p/45.html"; any failure shows the timeout
	 * toast and stops all tasks.
	 */
	private void refreshGoodsList(int addproductid) {
		JSONArray freshJsonArray = new JSONArray();
		if(addproductid>0){
			try {
				for (int i=0;i<allJsonArray.length();i++)
				{
					JSONObject json = allJsonArray.getJSONObject(i);
					int id = json.getInt("id");
					if (id==addproductid)
					{
						json.remove("flage");
						json.put("flage", TAG_RECOMMEND_EXIST);
						
						String storejson = sharedPreferencesHelper.getStringValue("myshop");
						String url = json.getString("url");
						int index = url.lastIndexOf('/');
						JSONObject storejo = new JSONObject(storejson);
						String storeId = storejo.getString("id");
						url = url.substring(0, index+1) + storeId + ".html";
						json.remove("url");
						json.put("url",url);
						 
					} 
					freshJsonArray.put(json);
				} 
				allJsonArray = freshJsonArray; 
				adapter.notifyDataSetChanged();
				ll_pullview.onRefreshComplete();
				
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout),Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	}

	private void getProductByListSuccess(JSONObject value) throws JSONException {
		getProuctByListTask = null; 
		// A page is accepted only with ResultCode "1000" and a Data string that is neither empty
		// nor the text null; otherwise the server Message is shown and the page increment is
		// undone.
		if (value.getString("ResultCode").equals("1000")
				&& value.getString("Data").length() > 0
				&& !value.getString("Data").equalsIgnoreCase("null")) {
			
			//保存数据回退
			JSONArray temp = new JSONArray(allJsonArray.toString());
			try {   
				newJsonArray = value.getJSONArray("Data");   
				 
				if (newJsonArray.length() > 0) { 
					for (int i = 0; i < newJsonArray.length(); i++) {
						 
						allJsonArray.put(newJsonArray.getJSONObject(i));
					}	 
				} else {  
					// An empty page means there is nothing further, so the page number steps back
					// and the next pull asks for the same page again.
					if(mPage > 1){
						mPage--; 
					}
				}
				
			} catch (Exception e) { 
				if(mPage > 1){
					mPage--;
				}
				allJsonArray = temp;
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), 
						Toast.LENGTH_SHORT).show();
			}
			// With no rows at all, the grid is hidden and the empty view is shown with its add
			// section hidden; otherwise the grid is shown and the empty view is hidden.
			if (allJsonArray.length() == 0) {
				// 显示没有商品，去添加界面
				ll_pullview.setVisibility(View.GONE);
				mGoodNullView.ll_null = (LinearLayout) mNoGoodView
						.findViewById(R.id.ll_null_good);
				mGoodNullView.ll_null.setVisibility(View.VISIBLE);

				mGoodNullView.ll_null_add = (LinearLayout) mNoGoodView
						.findViewById(R.id.ll_null_add);
				mGoodNullView.ll_null_add.setVisibility(View.GONE); 
				
				mNoGoodView.setVisibility(View.VISIBLE);
				 
			} else {
				// 有商品
				ll_pullview.setVisibility(View.VISIBLE);
				mNoGoodView.setVisibility(View.GONE);
			}

			// Attaches the load-more listener and refreshes the grid; this runs after every
			// accepted page.
			addListview();
		} else { 
			Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
			ll_pullview.onRefreshComplete();
			if(mPage > 1){
				mPage--;
			}
		}
	}

	/**
	 * Builds allJson as a synthetic "all" entry with Id 0 at index 0, whose Brands concatenates
	 * the Brands of every category, followed by each category with its Childs removed. For
	 * example, A{Brands:[b1,b2]} and B{Brands:[b3]} give [{all,0,[b1,b2,b3]}, A, B]; a brand
	 * listed under two categories appears twice.
	 */
	private void getCategorySuccess(JSONObject value) throws JSONException {
		getCategoryTask = null;
		if (value.getString("ResultCode").equals("1000")
				&& value.getString("Data").length() > 0
				&& !value.getString("Data").equalsIgnoreCase("null")) {
			JSONArray jo = value.getJSONArray("Data");

			JSONArray brand = new JSONArray();

			for (int i = 0; i < jo.length(); i++) {
				JSONArray tmpJa = jo.getJSONObject(i).getJSONArray("Brands");
				for (int j = 0; j < tmpJa.length(); j++) {
					brand.put(tmpJa.get(j));
				}
			}
			JSONObject temp = new JSONObject();
			temp.put("Name",getString(R.string.myshop_type_all));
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
	 * Runs for message code 124 and for an OK result from the detail screen. It asks both
	 * fragments to refresh their goods, then rebuilds the list with the row at pop_index marked as
	 * added, so that row now shows share.
	 */
	private void addProductSuccess() {
		addProductsTask = null;
		try {
			MyShopFragment.setRefreshGoods();
			RecommendFragment.setRefreshRecommendGoods();
			
			JSONArray ja = new JSONArray();

			for (int i = 0; i < allJsonArray.length(); i++) {
				if(i==pop_index){
					JSONObject jo = allJsonArray.getJSONObject(i);
					jo.remove("flage");
					jo.put("flage", TAG_RECOMMEND_EXIST);
					ja.put(jo);
				}else{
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
	 * Replaces the refresh listener on each call; each pull at the bottom first raises mPage by
	 * one and then starts the fetch that matches the shop mode.
	 */
	public void addListview() throws JSONException {
		ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<GridView> refreshView) {
				mPage = 1 + mPage;
				if (isRoamShop) {
					runGetRoamProductByListTask();
				} else {
					runGetProductByListTask();
				}
			}
		});

		adapter.notifyDataSetChanged();
		ll_pullview.onRefreshComplete();
	}

	 
	/**
	 * Roam rows open the web preview at previewUrl, with the store wrapped as {"id": storeid}.
	 * Other rows with a non-empty LinkUrl open that link with a Base64 query; all remaining rows
	 * open the detail screen for a result. Any missing key is only logged, and nothing opens.
	 */
	public void onPreview() {
		try {
			JSONObject json = allJsonArray.getJSONObject(pop_index);
			
			if(isRoamShop){
				Intent intent = new Intent(mContext,WebActivity.class);   
				JSONObject jo = new JSONObject();
				jo.put("id", json.getString("storeid"));
				intent.putExtra("sharegood", true);
				intent.putExtra("storeinfo", jo.toString()); 
				intent.putExtra("jsongoods", json.toString());
				intent.putExtra("showShareCredit", false);
				intent.putExtra("url", json.getString("previewUrl"));
				startActivity(intent);
			}else{
				String LinkUrl = json.getString("LinkUrl");
				if (LinkUrl != null && !LinkUrl.equals("")) {
					Intent intent = new Intent(mContext, WebActivity.class);
					String telphone = "telphone=" + sharedPreferencesHelper.getStringValue(" username");					 
					// NO_WRAP keeps line breaks out of the encoded text, so the query can be
					// appended to the URL as it is.
					String base64_url = new String(Base64.encode(telphone.getBytes(), Base64.NO_WRAP));
					LinkUrl = LinkUrl + "?" + base64_url;
					intent.putExtra("url", LinkUrl);
					startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, GoodsDetailActivity.class);
					// Tells the detail screen whether to offer adding: false when the row is
					// already flagged as added.
					if (TAG_RECOMMEND_EXIST.equals(json.getString("flage"))) {
						intent.putExtra("addgoods", false);
					} else {
						intent.putExtra("addgoods", true);
					}
					intent.putExtra("id", json.getString("id"));
					startActivityForResult(intent, RESULT_ADD_GOODS);
					((Activity) mContext).overridePendingTransition(R.anim.slide_right_in,
							R.anim.slide_left_out);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Reads the allJsonArray field on every call, so replacing the array and then calling
	 * notifyDataSetChanged is enough to redraw the grid.
	 */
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return addGoodView(position, convertView);
		}

		 
		/**
		 * Reuses the holder stored in a recycled row's tag; a recycled view without a holder is
		 * inflated again. Each row area is re-tagged with the current position so the shared
		 * listener acts on the right row.
		 */
		private View addGoodView(int position, View convertView) {
			GoodItemView itemView = null;
			if (convertView == null
					|| (GoodItemView) convertView.getTag() == null) {
				itemView = new GoodItemView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_sort_sale, null);
				itemView.tv_goods_name = (TextView) convertView
						.findViewById(R.id.tv_sort_good);

				itemView.iv_image = (ImageView) convertView
						.findViewById(R.id.iv_sort_good);
				itemView.tv_price = (TextView) convertView
						.findViewById(R.id.tv_sort_good_price);

				itemView.tv_rebates = (TextView) convertView
						.findViewById(R.id.tv_sort_good_rebate);

				itemView.ll_goods_main_sale = (LinearLayout) convertView
						.findViewById(R.id.ll_goods_main_sale);
				itemView.ll_sort_good_add = (LinearLayout) convertView
						.findViewById(R.id.ll_sort_good_add);
				itemView.ll_sort_good_share = (LinearLayout) convertView
						.findViewById(R.id.ll_sort_good_share); 
				 
				convertView.setTag(itemView);
			} else {
				itemView = (GoodItemView) convertView.getTag();
			}
			FontManager.setFont(itemView.tv_goods_name, mContext,
					"fonts/xiyuan.ttf");
			FontManager.setFont(itemView.tv_price, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(itemView.tv_rebates, mContext,
					"fonts/xiyuan.ttf");

			itemView.ll_goods_main_sale.setTag(position);
			itemView.ll_sort_good_share.setTag(position);
			itemView.ll_sort_good_add.setTag(position);

			try {
				JSONObject json = allJsonArray.getJSONObject(position);
				String productName = json.getString("productName");
				String stock = json.getString("stock");
				String rebates = json.getString("rebates");
				String url = json.getString("url");
				String productImage=json.getString("productImage_300_300");
				String productDescription = json.getString("productDescription");
				String id = json.getString("id");
				String productPrice = json.getString("productPrice");
				
				// Detaches and clears any previous background before the new image load, so the
				// drawable is released along with it.
				Drawable d = itemView.iv_image.getBackground();
		    	if(d != null)
		    	{
		    		d.setCallback(null);
		    		itemView.iv_image.destroyDrawingCache();
		    		itemView.iv_image.setBackgroundDrawable(null);
		    	}
				itemView.iv_image.setTag(productImage); 
				DownloadImageFile downloadImageFile = new DownloadImageFile();
				downloadImageFile.loadimage(itemView.iv_image, productImage,
						itemView.iv_image);

				// Rows already added show share and hide add; all other rows do the opposite.
				if (TAG_RECOMMEND_EXIST.equals(json.getString("flage"))) {
					itemView.ll_sort_good_share.setVisibility(View.VISIBLE);
					itemView.ll_sort_good_add.setVisibility(View.GONE);
				} else {
					itemView.ll_sort_good_share.setVisibility(View.GONE);
					itemView.ll_sort_good_add.setVisibility(View.VISIBLE);
				}
				itemView.ll_sort_good_share.setOnClickListener(listener);
				itemView.ll_sort_good_add.setOnClickListener(listener);
				itemView.ll_goods_main_sale.setOnClickListener(listener);
				itemView.tv_goods_name.setText(productName);
 

				// Price and rebate are shown as the resource prefix followed by the raw string
				// from the row.
				itemView.tv_price.setText(getResources().getString(
						R.string.SortSaleActivity_unit_yuan)
						+ productPrice);
				itemView.tv_rebates.setText(getResources().getString(
						R.string.SortSaleActivity_rebate)
						+ rebates);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return convertView;
		}
	}

	
	/**
	 * Takes the product id from the tapped row; a row without an id shows the data failure toast
	 * instead of starting the task.
	 */
	private void onAddGoods() {
		try {
			if (!ProgressDialogOperate.isShowing()) {
				ProgressDialogOperate.showProgressDialog(mContext,handler);
			}
			
			  addProID = allJsonArray.getJSONObject(pop_index).getString("id");
			  runAddProductsTask();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this,getString(R.string.common_network_data_fail),0).show();
		}

	}


	/**
	 * Allows only one add at a time: a tap while one is pending just shows a toast. This task uses
	 * the default execute rather than threadPool, so shutting the pool down does not affect it.
	 */
	private void runAddProductsTask() {
		if (addProductsTask == null) {
			if (!ProgressDialogOperate.isShowing()) {
				ProgressDialogOperate.showProgressDialog(mContext,handler);
			}
			addProductsTask = new AddProductsTask(mContext, handler);
			String[] params = { addProID };
			addProductsTask.execute(params); 
		} else {
			UiUtils.ToastMessage(this, getString(R.string.common_network_exist));
		}

	}

	/**
	 * Releases the backgrounds of the visible grid images and the title bar images inside a try
	 * block, so that stopAllTask and super.onDestroy still run if any step throws.
	 */
	@Override
	public void onDestroy() {
		try{
			for(int i = 0 ; i < actualListView.getChildCount() ; i++){ //图片view
				destroyView(actualListView.getChildAt(i).findViewById(R.id.iv_sort_good));
			}
			actualListView.removeAllViewsInLayout();
			actualListView.destroyDrawingCache();
			
			ll_pullview.removeAllViewsInLayout();
			ll_pullview.destroyDrawingCache();
          
          unregisterForContextMenu(actualListView); 
           
          destroyView( Top.findViewById(R.id.img_top_back_back)); 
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
          
		} catch (Exception e){ 
			e.printStackTrace();
		}
		stopAllTask();
		 
		super.onDestroy();
	}

	/**
	 * Only views that have a background are touched: the drawable callback is detached, the
	 * background is cleared and a garbage collection is requested.
	 */
	private void destroyView(View v)
	{
		if(v!=null)
		{
			try{
				Drawable d = v.getBackground();
		    	if(d != null)
		    	{
		    		d.setCallback(null);
		    		v.destroyDrawingCache();
		    		v.setBackgroundDrawable(null);
		    		v.setBackgroundResource(0);
		    		
		    		System.gc();
		    	} 
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Row view holder, stored as the row's tag by addGoodView.
	 */
	private class GoodItemView {
		ImageView iv_image;
		TextView tv_goods_name;
		TextView tv_price;
		TextView tv_rebates; 
		LinearLayout ll_sort_good_share;
		LinearLayout ll_sort_good_add;
		LinearLayout ll_goods_main_sale;
	}


	/**
	 * Highlights one menu header in red and the other two in black: 1 is categories, 2 is brands,
	 * and any other value highlights sort.
	 */
	private void setColor(int type) {
		switch (type) {
		case 1:
			menuCategoriesName.setTextColor(getResources().getColor(
					R.color.default_color_red));
			menuBrandsName.setTextColor(getResources().getColor(
					R.color.black));
			menuSortName.setTextColor(getResources().getColor(
					R.color.black));
			break;
		case 2:
			menuCategoriesName.setTextColor(getResources().getColor(
					R.color.black));
			menuBrandsName.setTextColor(getResources().getColor(
					R.color.default_color_red));
			menuSortName.setTextColor(getResources().getColor(
					R.color.black));
			break;
		default:
			menuCategoriesName.setTextColor(getResources().getColor(
					R.color.black));
			menuBrandsName.setTextColor(getResources().getColor(
					R.color.black));
			menuSortName.setTextColor(getResources().getColor(
					R.color.default_color_red));
			break;
		}
	}
}
