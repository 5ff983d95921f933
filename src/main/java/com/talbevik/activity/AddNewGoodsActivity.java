/*
 * Shows a store's product library as a paged grid with pull-up loading, and lets the user add one
 * product to the store or, in a second mode, hand a list of products back to the caller. Each
 * network request runs as a background task that reports to the shared `handler`; the handler
 * switches on `msg.what` to parse the JSON reply, update the list and refresh the grid. Fields
 * such as `page`, `freshfrom`, the committed brand and category choices, `searchText`, `mSort` and
 * `sequence` describe the current query. Every new query resets `page` to 1 and `allJsonArray`;
 * pull-up loading and the reload after an add rebuild the same seven-slot parameter array from
 * these fields. The brand and category menus are two-level lists built from the parsed replies and
 * shown on the `lay_menu_bg` overlay. Picking a second-level row commits the pending first-level
 * choice and starts a filtered load.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.GetBusinessTask;
import com.talbevik.task.GetCategoryTask;
import com.talbevik.task.getProductLibraryTask;
import com.talbevik.util.Business;
import com.talbevik.util.Category;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.StringUtils;
import com.talbevik.util.SubCategory;
import com.talbevik.util.UILApplication;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewGoodsActivity extends FragmentActivity {

	private String TAG = "lihe";
	private Context mContext = null;
	private SharedPreferencesHelper sharedPreferencesHelper;

	/**
	 * A single Toast is reused with `setText`, so a newer message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast;

	// 商品Gridview
	private PullToRefreshGridView ll_pullview;
	private LinearLayout ll_null_goods;

	// 排序控件
	private Button btn_business;
	private Button btn_category;
	private Button btn_search;

	/**
	 * Each column's value is the direction sent as the last slot of the query: 1 on the first
	 * click of that column, then it alternates with 0 on repeated clicks.
	 */
	private int priceCurrSequence = 1; // 默认从大到小
	private int rebateCurrSequence = 1; // 默认从大到小
	private int salenumCurrSequence = 1; // 默认从大到小
	private int stockCurrSequence = 1; // 默认从大到小
	/**
	 * Each sort column keeps three flags. `State` is the value the next click flips from. `Swift`
	 * is true once another column has been clicked since. `LastState` is the value before this
	 * column's last flip. Together they make a column that is returned to repeat its previous
	 * direction: click stock (sends 1), click price, then stock again; `LastState` is still false,
	 * so stock sends 1 again instead of 0.
	 */
	private boolean clickPriceState = false;
	private boolean clickRebateState = false;
	private boolean clickSaleNumState = false;
	private boolean clickStockState = false;
	private boolean clickPriceSwift = false;
	private boolean clickRebateSwift = false;
	private boolean clickSaleNumSwift = false;
	private boolean clickStockSwift = false;
	private boolean clickPriceLastState = false;
	private boolean clickRebateLastState = false;
	private boolean clickSaleNumLastState = false;
	private boolean clickStockLastState = false;
	/**
	 * The direction of the most recently clicked sort column, sent in slot 6 of sort queries and
	 * reused by reloads while `freshfrom` is `FRESH_FROM_Type`.
	 */
	private int sequence = 1;

	private TextView tvTopTitle = null;
	private LinearLayout ivSearch = null;
	private LinearLayout ll_back;

	private RelativeLayout topSearchBar = null;
	private EditText etSearchText = null;
	private boolean isTopSearchBarShown = false;
	/**
	 * Read from the intent; in mode 2 a value of -1 is replaced by the id stored in preferences
	 * before the first query is built.
	 */
	private int storeId = 0;

	/**
	 * Copied from the `addgoods` extra. The value 2 selects the add-to-store mode; any other value
	 * selects the mode that parses and returns the `jsongoods` list.
	 */
	private int item = 0;

	// 加载第几页
	private int page = 1;
	// 选择加入的商品index
	private int pop_index = 0;
	/**
	 * Index of the product whose detail screen was opened. It becomes `pop_index` only when that
	 * screen returns a positive product id.
	 */
	private int pop_index_for_addbackground = 0;

	public String productId = null;
	private ListView listview = null;
	// 数据适配器
	private MyGridAdapter adapter = null;

	// 详情的四个控件
	private TextView tvStock = null;
	private TextView tvRebates = null;
	private TextView tvPrice = null;
	private TextView tvSales = null;

	private TextView tv_title_type = null;
	private TextView tv_title_brand = null;

	private String categoryParentName = null;
	private String busParentName = null;

	private String mIds;
	private String mRebates;

	/**
	 * In the non-2 mode this holds the products passed in through `jsongoods`. The confirm branch
	 * joins their ids or returns them; message 74 clears it.
	 */
	private List<JSONObject> listjson = new ArrayList<JSONObject>();

	/**
	 * Backing data for the grid adapter, which reads this field on every call. New queries assign
	 * a fresh array and call `notifyDataSetChanged` so old rows vanish before the reply arrives.
	 */
	private JSONArray allJsonArray = new JSONArray();

	private Intent cbintent;
	/**
	 * Request code for the detail screen; `GoodsOnClickListener` passes the literal 1, which
	 * matches this constant in `onActivityResult`.
	 */
	private final static int RESULT_ADD_GOODS = 1;

	// 菜单菜单选项
	private ListView listview_pars = null;
	private ListView listview_son = null;

	private CatgFMenuListAdapter catgFlistAdp = null;
	private BusinessFMenuListAdapter busFlistAdp = null;

	private SecondMenuListAdapter secdlistAdp = null;

	private LinearLayout lay_menu_bg = null;
	private RelativeLayout lay_goods = null;
	private LinearLayout lay_menu = null;

	private LinearLayout Top = null;

	/**
	 * `*_pending` is set when a first-level menu row is tapped and copied into `*_select` only
	 * when a second-level row is chosen. A menu closed half way therefore leaves the committed
	 * filter, and so the refresh parameters, unchanged.
	 */
	private String busifmenu_select = null;
	private String busifmenu_pending = null;
	private String catgfmenu_select = null;
	private String catgfmenu_pending = null;
	private String smenu_select = null;
	/**
	 * True while that menu is open or its list is still being fetched. A reply handled in cases 70
	 * and 72 opens the menu only if the flag is still set, and `SecdMenuListOnItemClickListener`
	 * uses the flags to tell which menu a sub-row belongs to.
	 */
	private boolean busiBTselect = false;
	private boolean catgBTselect = false;

	private ArrayList<Business> business = null;
	private ArrayList<Category> category = null;

	private String addProID = null;
	// 刷新方式
	private int freshfrom = 1;
	private String searchText = null;
	/**
	 * Sort key put in slot 5: the sort tabs pass 1 for stock, 2 for rebates, 3 for price and 4 for
	 * sales.
	 */
	private int mSort = 0;

	/**
	 * Set when the first row of a sub-list (the "all" entry) is chosen; the param builders then
	 * filter by the parent brand or category instead of a sub-category.
	 */
	private boolean secdall = false;
	private boolean mTopSearch = false;
	/**
	 * Set after a product is added; consumed on back, on the title back button and in `onDestroy`
	 * to flag other shop screens for refresh, then cleared so the flag fires once.
	 */
	private boolean addgoodSuc = false;

	private AddProductsTask addProductsTask = null;
	private GetBusinessTask getBusinessTask = null;
	private GetCategoryTask getCategoryTask = null;
	private getProductLibraryTask getProductLibraryTask_ = null;

	private static final int FRESH_FROM_DEFAULT = 1;
	private static final int FRESH_FROM_BUSINESS = 2;
	private static final int FRESH_FROM_CATEGORY = 3;
	private static final int FRESH_FROM_SEARCH = 4;
	private static final int FRESH_FROM_Type = 5;

	int viewStatus = 0;
	GridView actualGridView = null;
	/**
	 * Only records the grid's latest scroll state in `viewStatus`; `onScroll` does nothing.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			AddNewGoodsActivity.this.viewStatus = scrollState;

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Single click handler for the title bar, the overlay, the four sort tabs, the two menu
	 * headers, the confirm control, back and search, dispatched by view id.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View imagev) {

			int imageid = imagev.getId();

			switch (imageid) {

			// A tap on the top bar or on the dimmed overlay closes whichever menu is open without
			// changing the filter.
			case R.id.lay_topbar:
			case R.id.lay_menu_bg:
				drawbackAllMenu();
				break;
			// The four sort branches share one pattern. Restore `State` if another column was used
			// in between, remember it in `LastState`, flip it to choose 1 or 0, then mark the
			// other three columns as switched away.
			case R.id.tv_stock:

				if (clickStockSwift) {
					clickStockState = clickStockLastState;
				}
				clickStockLastState = clickStockState;

				if (!clickStockState) { // 默认从多到少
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
				setTextColor(R.id.tv_stock);
				// Any open menu is closed before the sorted query, since a sort query carries no
				// brand or category filter.
				if (busiBTselect) {
					drawbackBusinessBT();
				}
				if (catgBTselect) {
					drawbackCategoryBT();
				}
				insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "sort_by-stock");
				getProductLibraryBySort(1);
				break;
			case R.id.tv_rebates:
				if (clickRebateSwift) {
					clickRebateState = clickRebateLastState;
				}
				clickRebateLastState = clickRebateState;
				if (!clickRebateState) { // 默认从多到少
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
				setTextColor(R.id.tv_rebates);

				if (busiBTselect) {
					drawbackBusinessBT();
				}
				if (catgBTselect) {
					drawbackCategoryBT();
				}
				insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "sort_by-rebates");
				getProductLibraryBySort(2);
				break;
			case R.id.tv_price:

				if (clickPriceSwift) {
					clickPriceState = clickPriceLastState;
				}
				clickPriceLastState = clickPriceState;
				if (!clickPriceState) { // 默认从多到少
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
				setTextColor(R.id.tv_price);

				if (busiBTselect) {
					drawbackBusinessBT();
				}
				if (catgBTselect) {
					drawbackCategoryBT();
				}
				insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "sort_by-price");
				getProductLibraryBySort(3);
				break;
			case R.id.tv_sales:
				if (clickSaleNumSwift) {
					clickSaleNumState = clickSaleNumLastState;
				}
				clickSaleNumLastState = clickSaleNumState;
				if (!clickSaleNumState) { // 默认从多到少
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
				setTextColor(R.id.tv_sales);
				if (busiBTselect) {
					drawbackBusinessBT();
				}
				if (catgBTselect) {
					drawbackCategoryBT();
				}
				insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "sort_by-sales");
				getProductLibraryBySort(4);

				break;
			// Toggles the category menu and closes the brand menu first, so at most one menu is
			// open. With no cached categories it sets the flag and fetches them; case 72 of the
			// handler opens the menu when the reply arrives and the flag is still set.
			case R.id.title_layout_left:
				setTextColor(R.id.title_layout_left);

				if (busiBTselect) {
					drawbackBusinessBT();
				}
				if (catgBTselect) {
					drawbackCategoryBT();
				} else {
					if (category == null || category.size() <= 0) {
						catgBTselect = true;
						runGetCategoryTask();
					} else {
						expandCatgMenu();
					}
				}
				break;
			// Mirror of the category branch for the brand menu. When no brand list is cached, the
			// flag is set and the reply in case 70 opens the menu.
			case R.id.title_layout_right:
				setTextColor(R.id.title_layout_right);

				if (catgBTselect) {
					drawbackCategoryBT();
				}

				if (busiBTselect) {
					drawbackBusinessBT();
				}

				else {
					if (business == null || business.size() <= 0) {
						busiBTselect = true;
						getBusinessInitValue();
					} else {
						expendBusMenu();
					}
				}
				break;
			// With a menu open or an empty `listjson`, a tap only closes menus. Otherwise mode 2
			// sends the ids as one comma-joined string, and the other mode returns the list to the
			// caller.
			case R.id.tv_bottom_confirm: {

				if (busiBTselect || catgBTselect || listjson.size() == 0) {
					drawbackAllMenu();
				} else {

					// Ids are joined in list order with commas between and none after the last,
					// e.g. ids "12" and "15" become "12,15"; the task is started only if no add
					// task is held.
					if (2 == item) {
						int allidsize = listjson.size();
						String ids = "";
						String[] par = null;
						for (int i = 0; i < allidsize; i++) {
							try {
								ids = ids + listjson.get(i).getString("id");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (i != allidsize - 1) {
								ids = ids + ",";
							}
						}
						mIds = ids;

						if (addProductsTask == null) {
							ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);
							addProductsTask = new AddProductsTask(AddNewGoodsActivity.this, handler);
							par = new String[] { ids };
							addProductsTask.execute(par);
						}

					} else {
						// Wraps the products as `{"product":[...]}` in the `jsongoods` extra of
						// the launching intent and finishes with result code 3.
						try {
							JSONObject jsonobject = new JSONObject();
							JSONArray jsonarray = new JSONArray();
							for (int i = 0; i < listjson.size(); i++) {
								jsonarray.put(listjson.get(i));
							}
							jsonobject.put("product", jsonarray);
							cbintent.putExtra("jsongoods", jsonobject.toString());
							setResult(3, cbintent);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			// While the search bar is shown, back clears the text and runs a search with the empty
			// string before hiding the bar, so the grid leaves the search result. Otherwise it
			// flags the shop screens when something was added and closes.
			case R.id.ll_back:
				if (isTopSearchBarShown) {

					String text = "";
					etSearchText.setText(text);
					searchProduct();
					hideTopSearchBar();

				} else {
					if (addgoodSuc) {
						MyShopFragment.setRefreshGoods();
						addgoodSuc = false;
					}
					if (MyShopActivity.getInstance() != null)
						MyShopActivity.getInstance().refresh();
					finish();
				}
				break;
			// The first tap only reveals the search bar; a tap while it is shown runs the search.
			case R.id.img_search:
				if (isTopSearchBarShown) {
					searchProduct();
				} else {
					showTopSearchBar();
				}

				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_ADD_GOODS:
			if (resultCode == RESULT_OK) {
				int addproductid = 0;
				if (data != null) {
					String addid = data.getStringExtra("add_goods_id");
					if (addid != null) {
						addproductid = Integer.parseInt(addid);
					}

				}
				if (addproductid > 0) {
					pop_index = pop_index_for_addbackground;
				}

				addgoodSuc = true;

				String[] par = null;

				switch (freshfrom) {
				case FRESH_FROM_DEFAULT:
					par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, null, null, null };
					break;
				case FRESH_FROM_BUSINESS:
					par = buildRefreshParmsFromBusi();
					break;
				case FRESH_FROM_CATEGORY:
					par = buildRefreshParmsFromCatg();
					break;
				case FRESH_FROM_SEARCH:
					par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, searchText, null,
							null };
					break;
				// Unlike pull-up loading, this rebuild puts `searchText` in slot 4 for sort mode
				// as well.
				case FRESH_FROM_Type:
					par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, searchText,
							"" + mSort, String.valueOf(sequence) };
					break;
				default:
					break;
				}

				// Copies every entry except `pop_index` into a new array, since `JSONArray` has no
				// `remove` before API 19; e.g. length 5 with `pop_index` 2 keeps indices 0, 1, 3
				// and 4.
				JSONArray tmpJA = new JSONArray();
				for (int i = 0; i < allJsonArray.length(); i++) {
					if (i != pop_index) {
						try {
							tmpJA.put(allJsonArray.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				allJsonArray = tmpJA;

				ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);
				getProductLibraryTask_ = new getProductLibraryTask(AddNewGoodsActivity.this, handler);
				getProductLibraryTask_.execute(par);

			}
		default:
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_add_newgoods);

		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mContext = AddNewGoodsActivity.this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);

		initTitleBar();
		initView();
		initValue();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        StatService.onResume(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		
        StatService.onPause(this);
	}

	/**
	 * Wires the title bar. The Enter listener reacts only to the key-down event, so one press
	 * triggers one search, and it consumes only that key.
	 */
	private void initTitleBar() {
		Top = (LinearLayout) findViewById(R.id.view_top);
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(R.string.addgoods_activity_add_goods);

		FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(mListener);
		ll_back.setVisibility(View.VISIBLE);
		isTopSearchBarShown = false;
		topSearchBar = (RelativeLayout) findViewById(R.id.top_search_bar);

		ivSearch = (LinearLayout) findViewById(R.id.img_search);
		ivSearch.setOnClickListener(mListener);
		ivSearch.setVisibility(View.VISIBLE);

		etSearchText = (EditText) findViewById(R.id.et_search_text);
		etSearchText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					searchProduct();
					result = true;
				}
				return result;
			}

		});
	}

	private ImageView img_dropmenu_left;
	private ImageView img_dropmenu_right;
	private LinearLayout ll_title_left;
	private LinearLayout ll_title_right;
	private LinearLayout ll_goods_listview;

	/**
	 * Binds the menu views, the pull-to-refresh grid and the four sort tabs. The grid pulls only
	 * from the end, so dragging past the last row loads the next page.
	 */
	private void initView() {
		img_dropmenu_left = (ImageView) findViewById(R.id.img_drop_menu_left);
		img_dropmenu_right = (ImageView) findViewById(R.id.img_drop_menu_right);

		ll_title_left = (LinearLayout) findViewById(R.id.title_layout_left);
		ll_title_right = (LinearLayout) findViewById(R.id.title_layout_right);

		ll_null_goods = (LinearLayout) findViewById(R.id.ll_null_goods);

		tv_title_type = (TextView) findViewById(R.id.tv_title_type);
		FontManager.setFont(tv_title_type, this, "fonts/zhunyuan.ttf");
		tv_title_brand = (TextView) findViewById(R.id.tv_title_brand);
		FontManager.setFont(tv_title_brand, this, "fonts/zhunyuan.ttf");

		ll_title_left.setOnClickListener(mListener);
		ll_title_right.setOnClickListener(mListener);

		lay_menu_bg = (LinearLayout) findViewById(R.id.lay_menu_bg);
		lay_menu = (LinearLayout) findViewById(R.id.lay_menu);
		listview_pars = (ListView) findViewById(R.id.list_menu_parents);
		listview_son = (ListView) findViewById(R.id.list_menu_son);
		lay_menu_bg.setOnClickListener(mListener);
		lay_menu.setOnClickListener(mListener);

		ll_pullview = (PullToRefreshGridView) findViewById(R.id.pull_add_list);
		ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Incremented before the request, so page 1 asks for page 2. A failure reply (77)
				// undoes it so the next pull retries the same page.
				page++;
				Log.i(TAG, "page=" + page + ",freshfrom=" + freshfrom);

				String[] par = null;
				switch (freshfrom) {
				case FRESH_FROM_DEFAULT:
					par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, null, null, null };
					break;
				case FRESH_FROM_BUSINESS:
					par = buildRefreshParmsFromBusi();
					break;
				case FRESH_FROM_CATEGORY:
					par = buildRefreshParmsFromCatg();
					break;
				case FRESH_FROM_SEARCH:
					par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, searchText, null,
							null };
					break;
				// In sort mode the search slot is sent as null here, while slots 5 and 6 repeat
				// the active sort key and direction.
				case FRESH_FROM_Type:
					par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, null,
							"" + mSort, String.valueOf(sequence) };
					break;
				default:
					break;
				}

				getProductLibraryTask_ = new getProductLibraryTask(AddNewGoodsActivity.this, handler);
				getProductLibraryTask_.execute(par);
			}
		});

		Log.i(TAG, "call-MyListAdapter=");
		adapter = new MyGridAdapter(AddNewGoodsActivity.this);

		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		actualGridView = ll_pullview.getRefreshableView();
		// The grid is registered for a context menu; `onDestroy` unregisters it.
		registerForContextMenu(actualGridView);
		actualGridView.setAdapter(adapter);
		actualGridView.setOnScrollListener(scrollListener);

		listview = (ListView) findViewById(R.id.listview);

		tvStock = (TextView) findViewById(R.id.tv_stock);
		FontManager.setFont(tvStock, this, "fonts/xiyuan.ttf");
		tvStock.setOnClickListener(mListener);
		tvRebates = (TextView) findViewById(R.id.tv_rebates);
		FontManager.setFont(tvRebates, this, "fonts/xiyuan.ttf");
		tvRebates.setOnClickListener(mListener);
		tvPrice = (TextView) findViewById(R.id.tv_price);
		FontManager.setFont(tvPrice, this, "fonts/xiyuan.ttf");
		tvPrice.setOnClickListener(mListener);
		tvSales = (TextView) findViewById(R.id.tv_sales);
		FontManager.setFont(tvSales, this, "fonts/xiyuan.ttf");
		tvSales.setOnClickListener(mListener);

	}

	/**
	 * Reads the mode and store id from the launching intent's extras. Mode 2 shows the progress
	 * dialog and starts the initial loads; the other mode only parses `jsongoods`. A parse failure
	 * keeps any products read before the bad entry.
	 */
	private void initValue() {
		cbintent = getIntent();
		Bundle bundle = cbintent.getExtras();
		item = bundle.getInt("addgoods");
		storeId = bundle.getInt("storeId");
		Log.i("AddGoodsActivity", "storeId=" + storeId + ",item=" + item);
		if (2 == item) {
			ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);
			if (-1 == storeId) {
				storeId = getStroeID();
			}
			page = 1;

			insertCodeLoading(getString(R.string.addgoods_activity_add_goods) + "加载");

			getMenuInitValue();
		} else {
			String jsons = bundle.getString("jsongoods");
			JSONObject jsonobject;
			JSONArray jsonArray;

			try {
				jsonobject = new JSONObject(jsons);
				jsonArray = jsonobject.getJSONArray("product");
				for (int i = 0; i < jsonArray.length(); i++) {
					listjson.add(jsonArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both tracking helpers first tag the event with the user name stored under the preference key
	 * `" username"`, as the key stands, then record a click or a page load.
	 */
	private void insertCodeOnClick(String title, String decrip) {
		InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	private void insertCodeLoading(String str) {
		InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(str);
	}

	/**
	 * Throws `NumberFormatException` if the stored value is missing or not numeric; only mode 2
	 * with `storeId == -1` reaches this.
	 */
	private int getStroeID() {
		String id = sharedPreferencesHelper.getStringValue("storeid");
		int storeid = Integer.parseInt(id);
		return storeid;
	}

	/**
	 * Starts the first product page, the brand list and the category list together. Their replies
	 * reach the handler in any order and are handled independently by `what` code.
	 */
	private void getMenuInitValue() {
		String[] par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, null, null, null };
		getProductLibraryTask_ = new getProductLibraryTask(AddNewGoodsActivity.this, handler);
		getProductLibraryTask_.execute(par);
		getBusinessTask = new GetBusinessTask(AddNewGoodsActivity.this, handler);
		getBusinessTask.execute();
		runGetCategoryTask();
	}

	/**
	 * Runs only while no category task is held. The reference is cleared by stopAllTask or when
	 * the category result arrives.
	 */
	private void runGetCategoryTask() {
		if (getCategoryTask == null) {
			String[] categoryPar = { "0", "0" };
			getCategoryTask = new GetCategoryTask(AddNewGoodsActivity.this, handler);
			getCategoryTask.execute(categoryPar);
		}
	}

	private void showTopSearchBar() {
		isTopSearchBarShown = true;
		tvTopTitle.setVisibility(View.GONE);
		topSearchBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets both menu headers to their default labels; sorting calls it because a sort query
	 * drops any brand or category filter.
	 */
	private void initMenu() {
		tv_title_brand.setText(R.string.CkGoods_title_brand);
		tv_title_type.setText(R.string.CkGoods_title_type);
	}

	/**
	 * Highlights the control with the given id in the main colour and resets the other five to the
	 * content colour. An id matching none of the six cases changes nothing.
	 */
	private void setTextColor(int id) {
		switch (id) {
		case R.id.tv_stock:
			tvStock.setTextColor(getResources().getColor(R.color.default_color_main));
			tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
			break;
		case R.id.tv_rebates:
			tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(R.color.default_color_main));
			tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
			break;
		case R.id.tv_price:
			tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(R.color.default_color_main));
			tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
			break;
		case R.id.tv_sales:
			tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(R.color.default_color_main));
			tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
			break;
		case R.id.tv_title_type:
			tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_type.setTextColor(getResources().getColor(R.color.default_color_main));
			break;
		case R.id.tv_title_brand:
			tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
			tv_title_brand.setTextColor(getResources().getColor(R.color.default_color_main));
			tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
			break;
		default:
			break;
		}
	}

	private void hideTopSearchBar() {
		isTopSearchBarShown = false;
		topSearchBar.setVisibility(View.GONE);
		tvTopTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts a fresh sorted query from page 1. Clearing `allJsonArray` and notifying first empties
	 * the grid while the request runs.
	 */
	private void getProductLibraryBySort(int sort) {
		// 显示框
		ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);
		initMenu();
		freshfrom = FRESH_FROM_Type;
		mSort = sort;
		page = 1;
		String[] par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, null, "" + mSort,
				String.valueOf(sequence) };
		allJsonArray = new JSONArray();
		adapter.notifyDataSetChanged();
		getProductLibraryTask_ = new getProductLibraryTask(AddNewGoodsActivity.this, handler);
		getProductLibraryTask_.execute(par);
	}

	private void getBusinessInitValue() {
		getBusinessTask = new GetBusinessTask(AddNewGoodsActivity.this, handler);
		getBusinessTask.execute();
	}

	/**
	 * These three only clear flags and hide the overlay; the list adapters and their selection are
	 * kept until the menu is rebuilt.
	 */
	private void drawbackAllMenu() {

		catgBTselect = false;
		busiBTselect = false;
		lay_menu_bg.setVisibility(View.GONE);
	}

	private void drawbackBusinessBT() {
		busiBTselect = false;
		lay_menu_bg.setVisibility(View.GONE);
	}

	private void drawbackCategoryBT() {
		catgBTselect = false;
		lay_menu_bg.setVisibility(View.GONE);
	}

	/**
	 * The first back press closes an open menu. Otherwise, after an add, the recommend and shop
	 * screens are flagged for refresh before the default back handling.
	 */
	@Override
	public void onBackPressed() {

		if (busiBTselect || catgBTselect) {
			drawbackAllMenu();
		} else {
			if (addgoodSuc) {
				RecommendFragment.setRefreshRecommendGoods();
				MyShopFragment.setRefreshGoods();
				addgoodSuc = false;
				if (MyShopActivity.getInstance() != null)
					MyShopActivity.getInstance().refresh();
			}
			super.onBackPressed();
		}
	}

	/**
	 * Cancels all tasks first so no reply reaches the handler after teardown, then detaches
	 * background drawables. All of it is inside one try, so any failure still reaches
	 * `super.onDestroy()`.
	 */
	@Override
	public void onDestroy() {

		if (addgoodSuc) {
			MyShopFragment.setRefreshGoods();
			addgoodSuc = false;
		}

		try {
			stopAllTask();

			for (int i = 0; i < actualGridView.getChildCount(); i++) {
				destroyView(actualGridView.getChildAt(i).findViewById(R.id.iv_image));
			}

			actualGridView.removeAllViewsInLayout();
			actualGridView.destroyDrawingCache();

			ll_pullview.removeAllViewsInLayout();
			ll_pullview.destroyDrawingCache();

			destroyView(tvStock);
			destroyView(tvRebates);
			destroyView(tvPrice);
			destroyView(tvSales);
			destroyView(img_dropmenu_left);
			destroyView(img_dropmenu_right);
			destroyView(ll_title_left);
			destroyView(ll_title_right);

			destroyView(lay_menu);

			/** 警告：处理context menu ! **/
			unregisterForContextMenu(actualGridView);
			destroyView(findViewById(R.id.img_top_back_back));
			destroyView(findViewById(R.id.img_top_menu_logo));
			destroyView(findViewById(R.id.et_search_text));

			destroyView(findViewById(R.id.img_top_share));
			destroyView(findViewById(R.id.img_top_add));
			destroyView(findViewById(R.id.img_top_preview));
			destroyView(findViewById(R.id.img_top_find));

			if (Top != null) {
				Top.removeAllViews();
				Top.removeAllViewsInLayout();
			}

			getResources().flushLayoutCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Acts only on views with a background drawable: it removes the drawable's callback so it no
	 * longer refers to the view, clears the background and requests a garbage collection.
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
					System.gc();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts a fresh query with the trimmed search text in slot 4, from page 1, after closing
	 * menus. An empty field sends the empty string.
	 */
	private void searchProduct() {

        StatService.onEvent(this, "addGoodsSearch", "添加商品搜索次数");

		freshfrom = FRESH_FROM_SEARCH;
		searchText = etSearchText.getText().toString().trim();
		Log.i(TAG, "text_search=" + searchText);

		drawbackAllMenu();

		page = 1;

		insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "商品搜索-" + searchText);

		ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);

		String[] par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, searchText, null,
				null };

		allJsonArray = new JSONArray();
		adapter.notifyDataSetChanged();
		getProductLibraryTask_ = new getProductLibraryTask(AddNewGoodsActivity.this, handler);
		getProductLibraryTask_.execute(par);
	}

	/**
	 * Rows for the second-level menu. `getItem` and `getItemId` return placeholders; the clicked
	 * row's `SubCategory` is read from the view holder tag instead.
	 */
	public class SecondMenuListAdapter extends BaseAdapter {

		LayoutInflater layoutInflater;
		ArrayList<SubCategory> subcategory = null;

		public SecondMenuListAdapter(Context context, ArrayList<SubCategory> subcategory) {
			layoutInflater = LayoutInflater.from(context);
			this.subcategory = subcategory;
		}

		@Override
		public int getCount() {
			return subcategory.size();
		}

		/**
		 * Get the data item associated with the specified position in the data set.
		 * 
		 * @param position
		 *            Position of the item whose data we want within the adapter's data set.
		 * @return The data at the specified position.
		 */
		@Override
		public Object getItem(int pos) {
			return null;
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            The position of the item whose data we want within the adapter's data set.
		 * @return The id of the item at the specified position.
		 */
		@Override
		public long getItemId(int pos) {
			return 0;
		}

		/**
		 * Get a View that displays the data at the specified position in the data set. You can either create a View
		 * manually or inflate it from an XML layout file. When the View is inflated, the parent View (GridView,
		 * ListView...) will apply layout parameters defined in the cell's layout file.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of the item whose view we want.
		 * @param convertView
		 *            The old view to reuse, if possible. Note: You should check that this view is non-null and of an
		 *            appropriate type before using. If it is not possible to convert this view to display the correct
		 *            data, this method can create a new view.
		 * @param parent
		 *            The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			SonItemView itemView = null;

			if (convertView == null) {
				itemView = new SonItemView();
				convertView = layoutInflater.inflate(R.layout.item_son_menu, null);
				itemView.tv_son_munu = (TextView) convertView.findViewById(R.id.tv_son_munu);
				FontManager.setFont(itemView.tv_son_munu, AddNewGoodsActivity.this, "fonts/xiyuan.ttf");
				convertView.setTag(itemView);
			} else {
				itemView = (SonItemView) convertView.getTag();
			}
			itemView.subCategory = subcategory.get(pos);

			// The three leading spaces indent sub-rows relative to the first-level rows, which get
			// one space.
			itemView.tv_son_munu.setText("   " + itemView.subCategory.subCategoryName);
			return convertView;
		}

	}

	private static class SonItemView {

		TextView tv_son_munu;
		SubCategory subCategory;
	}

	private static class BusParsItemView {

		TextView tv_parents_munu;
		LinearLayout tvLayout;
		Business business;
	}

	/**
	 * @Description: 逛集市菜单第一层 品牌选择
	 */
	public class BusinessFMenuListAdapter extends BaseAdapter {

		LayoutInflater layoutInflater;
		private int selectedPosition = -1;

		public BusinessFMenuListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return business.size();
		}

		/**
		 * Get the data item associated with the specified position in the data set.
		 * 
		 * @param position
		 *            Position of the item whose data we want within the adapter's data set.
		 * @return The data at the specified position.
		 */
		@Override
		public Object getItem(int pos) {
			return null;
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            The position of the item whose data we want within the adapter's data set.
		 * @return The id of the item at the specified position.
		 */
		@Override
		public long getItemId(int pos) {
			return 0;
		}

		public void setSelectedPosition(int pos) {
			selectedPosition = pos;
		}

		/**
		 * Get a View that displays the data at the specified position in the data set. You can either create a View
		 * manually or inflate it from an XML layout file. When the View is inflated, the parent View (GridView,
		 * ListView...) will apply layout parameters defined in the cell's layout file.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of the item whose view we want.
		 * @param convertView
		 *            The old view to reuse, if possible. Note: You should check that this view is non-null and of an
		 *            appropriate type before using. If it is not possible to convert this view to display the correct
		 *            data, this method can create a new view.
		 * @param parent
		 *            The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			BusParsItemView itemView = null;

			if (convertView == null) {
				itemView = new BusParsItemView();
				convertView = layoutInflater.inflate(R.layout.item_parents_menu, null);
				itemView.tvLayout = (LinearLayout) convertView.findViewById(R.id.LineLayParsItem);
				itemView.tv_parents_munu = (TextView) convertView.findViewById(R.id.tv_parents_munu);
				FontManager.setFont(itemView.tv_parents_munu, AddNewGoodsActivity.this, "fonts/xiyuan.ttf");
				convertView.setTag(itemView);
			} else {
				itemView = (BusParsItemView) convertView.getTag();
			}
			Business busin = business.get(pos);
			itemView.tv_parents_munu.setText(" " + busin.businessName);
			itemView.business = busin;

			setSelectBGColor(pos, itemView);

			return convertView;
		}

		/**
		 * @Description: 设置下拉菜单选择样式
		 * @param pos
		 * @param itemView
		 */
		private void setSelectBGColor(int pos, BusParsItemView itemView) {
			if (selectedPosition == pos) {
				itemView.tv_parents_munu.setSelected(true);
				itemView.tv_parents_munu.setPressed(true);

			} else {
				itemView.tv_parents_munu.setSelected(false);
				itemView.tv_parents_munu.setPressed(false);
			}
		}

	}

	private static class CatgParsItemView {

		TextView tv_parents_munu;
		LinearLayout tvLayout;
		Category category;
	}

	/**
	 * @Description: 逛集市菜单第一层 分类选择
	 */
	public class CatgFMenuListAdapter extends BaseAdapter {

		LayoutInflater layoutInflater;
		private int selectedPosition = -1;

		public CatgFMenuListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return category.size();
		}

		/**
		 * Get the data item associated with the specified position in the data set.
		 * 
		 * @param position
		 *            Position of the item whose data we want within the adapter's data set.
		 * @return The data at the specified position.
		 */
		@Override
		public Object getItem(int pos) {
			return null;
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            The position of the item whose data we want within the adapter's data set.
		 * @return The id of the item at the specified position.
		 */
		@Override
		public long getItemId(int pos) {
			return 0;
		}

		public void setSelectedPosition(int pos) {
			selectedPosition = pos;
		}

		/**
		 * Get a View that displays the data at the specified position in the data set. You can either create a View
		 * manually or inflate it from an XML layout file. When the View is inflated, the parent View (GridView,
		 * ListView...) will apply layout parameters defined in the cell's layout file.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of the item whose view we want.
		 * @param convertView
		 *            The old view to reuse, if possible. Note: You should check that this view is non-null and of an
		 *            appropriate type before using. If it is not possible to convert this view to display the correct
		 *            data, this method can create a new view.
		 * @param parent
		 *            The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			CatgParsItemView itemView = null;

			if (convertView == null) {
				itemView = new CatgParsItemView();
				convertView = layoutInflater.inflate(R.layout.item_parents_menu, null);
				itemView.tvLayout = (LinearLayout) convertView.findViewById(R.id.LineLayParsItem);
				itemView.tv_parents_munu = (TextView) convertView.findViewById(R.id.tv_parents_munu);
				FontManager.setFont(itemView.tv_parents_munu, AddNewGoodsActivity.this, "fonts/xiyuan.ttf");
				convertView.setTag(itemView);
			} else {
				itemView = (CatgParsItemView) convertView.getTag();
			}

			itemView.category = category.get(pos);
			itemView.tv_parents_munu.setText(" " + itemView.category.categoryName);
			if (selectedPosition == pos) {
				itemView.tv_parents_munu.setSelected(true);
				itemView.tv_parents_munu.setPressed(true);

			} else {
				itemView.tv_parents_munu.setSelected(false);
				itemView.tv_parents_munu.setPressed(false);
			}

			return convertView;
		}

	}

	/**
	 * Position 0 holds the head entry `parseBusiness` inserts; choosing it reloads the unfiltered
	 * list at once. Any other row only records the pending brand and shows its sub-list; nothing
	 * loads until a sub-row is picked.
	 */
	class BusFirstMenuListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			busFlistAdp.setSelectedPosition(pos);
			busFlistAdp.notifyDataSetInvalidated();

			if (pos == 0) {
				selectAllGoods();
				tv_title_brand.setText(R.string.CkGoods_title_brand);
				setTextColor(R.id.tv_title_brand);
			} else {
				Business busniss = ((BusParsItemView) view.getTag()).business;

				busifmenu_pending = busniss.id;

				busParentName = busniss.businessName;

				// parseBusiness gives every brand an "all" sub-entry, so a parsed brand always
				// opens the sub-list. The filter mode changes once a sub-entry is chosen.
				if (busniss.subcategory.size() > 0) {
					listview_son.setVisibility(View.VISIBLE);
					listview_son.setOnItemClickListener(new SecdMenuListOnItemClickListener());
					listview_son.setAdapter(new SecondMenuListAdapter(AddNewGoodsActivity.this, busniss.subcategory));
				}
			}
		}
	}

	/**
	 * Position 0 reloads the unfiltered list. Any other row records the pending category and, when
	 * it has sub-entries, shows them together with the parent name used if the "all" sub-row is
	 * chosen.
	 */
	class CatgFirstMenuListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			catgFlistAdp.setSelectedPosition(pos);
			catgFlistAdp.notifyDataSetInvalidated();

			if (pos == 0) {
				selectAllGoods();
				tv_title_type.setText(R.string.CkGoods_title_type);

				tv_title_type.setTextColor(getResources().getColor(R.color.default_color_main));
				setTextColor(R.id.tv_title_type);
			} else {

				Category category = ((CatgParsItemView) view.getTag()).category;
				catgfmenu_pending = category.categoryId;
				if (category.subcategory.size() > 0) {
					categoryParentName = category.categoryName;
					listview_son.setVisibility(View.VISIBLE);
					listview_son.setOnItemClickListener(new SecdMenuListOnItemClickListener());
					listview_son.setAdapter(new SecondMenuListAdapter(AddNewGoodsActivity.this, category.subcategory));
				}
			}
		}
	}

	/**
	 * Commits the pending first-level choice of whichever menu is open (category is checked first)
	 * and starts a fresh filtered query from page 1. It then closes the menu after the task has
	 * started.
	 */
	class SecdMenuListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

			SubCategory subc = ((SonItemView) view.getTag()).subCategory;

			smenu_select = subc.subCategoryId;
			String categoryName = subc.subCategoryName;
			String[] par = null;

			// Sub-row 0 is the "all" entry both parsers put first, so `secdall` makes the param
			// builders filter by the parent instead.
			if (pos == 0) {
				secdall = true;
			} else {
				secdall = false;
			}
			tvStock.setTextColor(getResources().getColor(R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(R.color.default_text_content));
			if (catgBTselect) {
				catgfmenu_select = catgfmenu_pending;
				freshfrom = FRESH_FROM_CATEGORY;
				tv_title_brand.setTextColor(getResources().getColor(R.color.default_text_content));
				tv_title_type.setTextColor(getResources().getColor(R.color.default_color_main));
				if (pos == 0) {
					tv_title_type.setText(categoryParentName);
					insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "sort_by-category:"
							+ categoryParentName);
				} else {
					tv_title_type.setText(categoryName);
					insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "sort_by-category:"
							+ categoryName);
				}
				tv_title_brand.setText(R.string.CkGoods_title_brand);
				page = 1;
				ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);
				par = buildRefreshParmsFromCatg();
			} else if (busiBTselect) {
				busifmenu_select = busifmenu_pending;
				freshfrom = FRESH_FROM_BUSINESS;
				tv_title_brand.setTextColor(getResources().getColor(R.color.default_color_main));
				tv_title_type.setTextColor(getResources().getColor(R.color.default_text_content));
				if (pos == 0) {
					tv_title_brand.setText(busParentName);
					insertCodeOnClick(getString(R.string.addgoods_activity_add_goods),
							"sort_by-category:" + busParentName);
				} else {
					tv_title_brand.setText(categoryName);
					insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "sort_by-category:"
							+ categoryName);
				}
				tv_title_type.setText(R.string.CkGoods_title_type);
				page = 1;
				ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);
				par = buildRefreshParmsFromBusi();

			}
			allJsonArray = new JSONArray();
			adapter.notifyDataSetChanged();
			getProductLibraryTask_ = new getProductLibraryTask(AddNewGoodsActivity.this, handler);
			getProductLibraryTask_.execute(par);
			drawbackAllMenu();
		}
	}

	/**
	 * Sets the flag even for an empty list but shows the overlay only when there are rows. A new
	 * adapter each time resets the highlighted row to none.
	 */
	public void expendBusMenu() {
		busiBTselect = true;
		if (business.size() > 0) {
			lay_menu_bg.setVisibility(View.VISIBLE);
			listview_pars.setVisibility(View.VISIBLE);
			listview_son.setVisibility(View.GONE);
			listview_pars.setOnItemClickListener(new BusFirstMenuListOnItemClickListener());

			busFlistAdp = new BusinessFMenuListAdapter(AddNewGoodsActivity.this);
			listview_pars.setAdapter(busFlistAdp);

		}
	}

	public void expandCatgMenu() {
		catgBTselect = true;
		if (category.size() > 0) {
			lay_menu_bg.setVisibility(View.VISIBLE);
			listview_pars.setVisibility(View.VISIBLE);
			listview_son.setVisibility(View.GONE);
			listview_pars.setOnItemClickListener(new CatgFirstMenuListOnItemClickListener());

			catgFlistAdp = new CatgFMenuListAdapter(AddNewGoodsActivity.this);
			listview_pars.setAdapter(catgFlistAdp);
		}
	}

	/**
	 * Only logs the current list length.
	 */
	private void addGoodsListView() throws JSONException {
		Log.i(TAG, "addGoodsListView=allJsonArray.length()=" + allJsonArray.length());
	}

	/**
	 * Queries page 1 with "0" in slot 2, then sets `freshfrom` to 1 (`FRESH_FROM_DEFAULT`). Later
	 * pages are therefore built with all filter slots null.
	 */
	private void selectAllGoods() {
		// 创建显示框
		ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);
		page = 1;
		String[] par = new String[] { String.valueOf(storeId), String.valueOf(page), "0", null, null, null, null };
		allJsonArray = new JSONArray();
		adapter.notifyDataSetChanged();
		getProductLibraryTask_ = new getProductLibraryTask(AddNewGoodsActivity.this, handler);
		getProductLibraryTask_.execute(par);
		freshfrom = 1;
		drawbackAllMenu();
	}

	/**
	 * Brand parameters at the current `page`, so callers set `page` first. With brand "7" and
	 * sub-category "31" and `secdall` false this gives `[storeId, page, "7", "31", null, null,
	 * null]`; with `secdall` true slot 3 is null.
	 */
	private String[] buildRefreshParmsFromBusi() {

		String[] par;
		if (secdall) {
			par = new String[] { String.valueOf(storeId), String.valueOf(page), busifmenu_select, null, null, null,
					null };
		} else {
			par = new String[] { String.valueOf(storeId), String.valueOf(page), busifmenu_select, smenu_select, null,
					null, null };
		}
		return par;
	}

	/**
	 * Category queries leave slot 2 null and put one id in slot 3: the committed parent category
	 * when `secdall` is set, otherwise the chosen sub-category.
	 */
	private String[] buildRefreshParmsFromCatg() {

		String[] par;
		if (secdall) {
			par = new String[] { String.valueOf(storeId), String.valueOf(page), null, catgfmenu_select, null, null,
					null };
		} else {
			par = new String[] { String.valueOf(storeId), String.valueOf(page), null, smenu_select, null, null, null };
		}
		return par;
	}

	/**
	 * Cancels and nulls every held task. Nulling the references lets the guards in
	 * `runGetCategoryTask`, `runAddProductsTask` and the confirm branch start new tasks.
	 */
	private void stopAllTask() {
		if (addProductsTask != null) {
			addProductsTask.cancel(true);
			addProductsTask = null;
		}

		if (getBusinessTask != null) {
			getBusinessTask.cancel(true);
			getBusinessTask = null;
		}

		if (getCategoryTask != null) {
			getCategoryTask.cancel(true);
			getCategoryTask = null;
		}

		if (getProductLibraryTask_ != null) {
			getProductLibraryTask_.cancel(true);
			getProductLibraryTask_ = null;
		}
	}

	/**
	 * `Data` holds a JSON array as text. The literal "null" or an empty value gives an empty list,
	 * and any exception gives null, which the menu code treats like empty. When there is at least
	 * one element, an "all goods" entry is put before the first one. Each category gets an "all
	 * goods" sub-entry with id "" ahead of its children, and the list is then sorted.
	 */
	private ArrayList<Category> parseCategory(JSONObject json) {
		ArrayList<Category> list = null;
		try {
			list = new ArrayList<Category>();
			JSONObject jo = json;

			if (!jo.getString("Data").equalsIgnoreCase("null") && jo.getString("Data").length() > 0) {
				JSONArray ja = new JSONArray(jo.getString("Data"));
				Log.i(TAG, "parseCategory-size=" + ja.length());
				for (int i = 0; i < ja.length(); i++) {
					jo = ja.getJSONObject(i);

					if (i == 0) {
						Category cg = new Category();
						cg.categoryId = "";
						cg.categoryName = getString(R.string.CkGoods_all_goods);
						cg.categoryParentId = "0";
						cg.categorySortId = "0";
						list.add(cg);
					}

					Category cg = new Category();
					cg.categoryId = jo.getString("Id");
					cg.categoryName = jo.getString("Name");
					cg.categoryParentId = jo.getString("Pid");
					// The sort key is the category's own `Id`, so `sortCategory` orders by id and
					// a non-numeric id makes the parse fail as a whole.
					cg.categorySortId = jo.getString("Id");

					JSONArray subja = new JSONArray(jo.getString("Childs"));

					SubCategory scg = new SubCategory();
					scg.subCategoryId = "";
					scg.subCategoryName = getString(R.string.CkGoods_all_goods);
					scg.subCategorySortId = "0";
					cg.subcategory.add(scg);

					for (int j = 0; j < subja.length(); j++) {

						jo = subja.getJSONObject(j);

						SubCategory scg1 = new SubCategory();
						scg1.subCategoryId = jo.getString("Id");
						scg1.subCategoryName = jo.getString("Name");
						scg1.subCategoryParentId = jo.getString("Pid");
						scg1.subCategorySortId = "0";
						cg.subcategory.add(scg1);
					}

					list.add(cg);
				}
				sortCategory(list);
			}

		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Keeps any sub-entry named with the "all goods" string ahead of the rest, then orders the
	 * others by numeric sort id.
	 */
	private void sortCategorySubCategory(Category cg) {
		Comparator<SubCategory> subCategory = new Comparator<SubCategory>() {
			public int compare(SubCategory lhs, SubCategory rhs) {
				int i = 0;
				if (lhs.subCategoryName.equals(getString(R.string.CkGoods_all_goods))) {
					i = -1;
				} else if (rhs.subCategoryName.equals(getString(R.string.CkGoods_all_goods))) {
					i = 1;
				} else {
					int intLhs = Integer.parseInt(lhs.subCategorySortId);
					int intRhs = Integer.parseInt(rhs.subCategorySortId);
					i = (intLhs != intRhs) ? intLhs - intRhs : 0;
				}
				return i;
			}
		};
		Collections.sort(cg.subcategory, subCategory);
	}

	/**
	 * Ascending by the integer value of `categorySortId`; `Collections.sort` is stable, so equal
	 * keys keep their parsed order.
	 */
	private void sortCategory(ArrayList<Category> result) {
		Comparator<Category> categoryComparator = new Comparator<Category>() {
			public int compare(Category lhs, Category rhs) {
				int s1 = Integer.parseInt(lhs.categorySortId);
				int s2 = Integer.parseInt(rhs.categorySortId);
				return (s1 != s2) ? s1 - s2 : 0;
			}
		};
		Collections.sort(result, categoryComparator);
	}

	HashMap<String, ArrayList<SubCategory>> subsMap = new HashMap<String, ArrayList<SubCategory>>();

	/**
	 * Builds one `Business` per brand from `BrandId`, `BrandName` and its `Categorys` array. Each
	 * brand's sub-list starts with an "all goods" entry whose id is "0". A head entry with id "0"
	 * and the brand-title label goes to index 0 only when `Data` held a list, and that head entry
	 * has no sub-entries. No sorting is applied; any exception returns null.
	 */
	private ArrayList<Business> parseBusiness(JSONObject json) {
		ArrayList<Business> list = null;
		try {
			subsMap.clear();
			list = new ArrayList<Business>();
			JSONObject jo = json;

			if (!jo.getString("Data").equalsIgnoreCase("null") && jo.getString("Data").length() > 0) {
				JSONArray ja = new JSONArray(jo.getString("Data"));
				Log.i("shb", "abc:" + ja.length());
				for (int i = 0; i < ja.length(); i++) {

					Business bs = new Business();
					bs.id = ja.getJSONObject(i).getString("BrandId");
					bs.businessName = ja.getJSONObject(i).getString("BrandName");
					bs.businessSortId = ja.getJSONObject(i).getString("BrandId");

					JSONArray subja = ja.getJSONObject(i).getJSONArray("Categorys");
					for (int j = 0; j < subja.length(); j++) {
						JSONObject temp = subja.getJSONObject(j);

						SubCategory scg = new SubCategory();
						scg.subCategoryId = temp.getString("Id");
						scg.subCategoryName = temp.getString("Name");
						scg.subCategorySortId = "0";
						bs.subcategory.add(scg);
					}
					SubCategory scg = new SubCategory();
					scg.subCategoryId = "0";
					scg.subCategoryName = getString(R.string.CkGoods_all_goods);
					scg.subCategorySortId = "0";
					bs.subcategory.add(0, scg);

					list.add(bs);

				}
				Business bs = new Business();
				bs.id = "0";
				bs.businessName = getString(R.string.CkGoods_title_brand);
				bs.businessSortId = "0";
				list.add(0, bs);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("shb", e.toString());
			list = null;
		}
		return list;
	}

	/**
	 * Parser for a reply with a `business` array whose items use the keys `id`, `businessName`,
	 * `businessSortId` and `category`. Sub-lists and the brand list are sorted by numeric sort id,
	 * with an "all goods" entry first at both levels.
	 */
	private ArrayList<Business> parseBusinessOld(JSONObject json) {
		ArrayList<Business> list = null;
		try {
			list = new ArrayList<Business>();
			JSONObject jo = json;

			JSONArray ja = new JSONArray(jo.getString("business"));
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);

				if (i == 0) {
					Business bs = new Business();
					bs.id = "";
					bs.businessName = getString(R.string.CkGoods_all_goods);
					bs.businessSortId = "0";
					list.add(bs);
				}

				Business bs = new Business();
				bs.id = jo.getString("id");
				bs.businessName = jo.getString("businessName");
				bs.businessSortId = jo.getString("businessSortId");
				JSONArray subja = new JSONArray(jo.getString("category"));

				SubCategory scg = new SubCategory();
				scg.subCategoryId = "";
				scg.subCategoryName = getString(R.string.CkGoods_all_goods);
				scg.subCategorySortId = "0";
				bs.subcategory.add(scg);

				for (int j = 0; j < subja.length(); j++) {
					jo = subja.getJSONObject(j);

					SubCategory scg1 = new SubCategory();
					scg1.subCategoryId = jo.getString("categoryId");
					scg1.subCategoryName = jo.getString("categoryName");
					scg1.subCategorySortId = jo.getString("categorySortId");

					bs.subcategory.add(scg1);
				}
				sortBussSubCategory(bs);
				list.add(bs);
			}
			sortBussiness(list);
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Ascending by the integer value of `businessSortId`; a non-numeric value throws inside the
	 * sort.
	 */
	private void sortBussiness(ArrayList<Business> result) {
		Comparator<Business> bussinessComparator = new Comparator<Business>() {
			public int compare(Business lhs, Business rhs) {
				int s1 = Integer.parseInt(lhs.businessSortId);
				int s2 = Integer.parseInt(rhs.businessSortId);
				return (s1 != s2) ? s1 - s2 : 0;
			}
		};
		Collections.sort(result, bussinessComparator);
	}

	private void sortBussSubCategory(Business bs) {
		Comparator<SubCategory> subCategoryComparator = new Comparator<SubCategory>() {
			public int compare(SubCategory lhs, SubCategory rhs) {
				int i = 0;
				if (lhs.subCategoryName.equals(getString(R.string.CkGoods_all_goods))) {
					i = -1;
				} else if (rhs.subCategoryName.equals(getString(R.string.CkGoods_all_goods))) {
					i = 1;
				} else {
					int s1 = Integer.parseInt(lhs.subCategorySortId);
					int s2 = Integer.parseInt(rhs.subCategorySortId);
					i = (s1 != s2) ? s1 - s2 : 0;
				}
				return i;
			}
		};
		Collections.sort(bs.subcategory, subCategoryComparator);
	}

	private class ItemView {
		TextView tv_goods_name;
		ImageView iv_image;
		ImageView img_quan;
		TextView tv_price;
		LinearLayout ll_sort_good_add;
		LinearLayout ll_sort_good_share;
		LinearLayout ll_goods;
		TextView tv_rebates;
	}

	/**
	 * Reads `allJsonArray` on every call, so assigning a new array and calling
	 * `notifyDataSetChanged` is enough to redraw the grid.
	 */
	private class MyGridAdapter extends BaseAdapter {

		LayoutInflater layoutInflater;

		public MyGridAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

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

			ItemView itemView = null;
			if (convertView == null) {
				itemView = new ItemView();
				convertView = LayoutInflater.from(AddNewGoodsActivity.this).inflate(R.layout.item_sort_sale, null);
				itemView.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_sort_good);
				FontManager.setFont(itemView.tv_goods_name, AddNewGoodsActivity.this, "fonts/xiyuan.ttf");
				itemView.iv_image = (ImageView) convertView.findViewById(R.id.iv_sort_good);
				itemView.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
				itemView.tv_price = (TextView) convertView.findViewById(R.id.tv_sort_good_price);
				itemView.tv_rebates = (TextView) convertView.findViewById(R.id.tv_sort_good_rebate);
				itemView.tv_rebates.setVisibility(View.VISIBLE);
				FontManager.setFont(itemView.tv_price, AddNewGoodsActivity.this, "fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tv_rebates, AddNewGoodsActivity.this, "fonts/xiyuan.ttf");
				itemView.ll_goods = (LinearLayout) convertView.findViewById(R.id.ll_goods_main_sale);
				itemView.ll_sort_good_add = (LinearLayout) convertView.findViewById(R.id.ll_sort_good_add);
				itemView.ll_sort_good_share = (LinearLayout) convertView.findViewById(R.id.ll_sort_good_share);
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			// Name, rebates, image, id and price are required keys. If one is missing, `getString`
			// throws and the catch leaves the recycled row as it was.
			try {
				JSONObject json = allJsonArray.getJSONObject(position);
				String productName = json.getString("productName");
				String rebates = json.getString("rebates");
				String productImage = json.getString("productImage_300_300");
				String id = json.getString("id");
				String productPrice = json.getString("productPrice");
				// The coupon badge shows only when `IsEnableUseECoupon` is present and equals 1.
				if (json.has("IsEnableUseECoupon")) {
					if (json.getInt("IsEnableUseECoupon") == 1) {
						itemView.img_quan.setVisibility(View.VISIBLE);
					} else {
						itemView.img_quan.setVisibility(View.GONE);
					}
				} else {
					itemView.img_quan.setVisibility(View.GONE);
				}

				// 加载网络图片
				DisplayImageOptions options = UILApplication.setOptions();
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(productImage, itemView.iv_image, options);

				itemView.tv_goods_name.setText(productName + "\n");

				itemView.tv_price.setText(getResources().getString(R.string.SortSaleActivity_unit_yuan) + productPrice);

				// The rebate text is filled only for a logged-in user; otherwise it is hidden but
				// keeps its space.
				if (LoginLogoutAction.isLoginSuccess()) {
					itemView.tv_rebates.setText(StringUtils.buildRebateString(mContext, rebates));
				} else {
					itemView.tv_rebates.setVisibility(View.INVISIBLE);
				}

				// The row position is stored as a tag on both the row and its add button; the
				// click listeners parse it back into an index into `allJsonArray`.
				itemView.ll_goods.setTag(position);
				itemView.ll_goods.setOnClickListener(new AddNewGoodsActivity.GoodsOnClickListener(json, id));

				itemView.ll_sort_good_add.setTag(position);
				itemView.ll_sort_good_add.setVisibility(View.VISIBLE);
				itemView.ll_sort_good_add.setOnClickListener(listener);

				itemView.ll_sort_good_share.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	// -----------------------------------------------------------------
	// 出错处理和时间处理
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Log.i(TAG, "msg.what=" + msg.what);

			JSONObject jsonObject = null;
			try {
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}

				switch (msg.what) {
				case 0:
					ProgressDialogOperate.dismissProgressDialog();
					toast.setText(getString(R.string.common_network_timeout));
					toast.show();
					stopAllTask();
					break;
				case 155:
					stopAllTask();
					break;
				// Stores the parsed brand list and opens the menu only if the user is still
				// waiting for it; a null or empty list clears the flag instead.
				case 70:
					business = parseBusiness(jsonObject);
					if (busiBTselect) {
						if (business != null && business.size() > 0) {
							expendBusMenu();
						} else {
							busiBTselect = false;
						}
					}
					break;
				// Clears the task reference first so `runGetCategoryTask` can fetch again after
				// this reply.
				case 72:
					getCategoryTask = null;
					category = parseCategory(jsonObject);
					if (catgBTselect) {
						if (category != null && category.size() > 0) {
							expandCatgMenu();
						} else {
							catgBTselect = false;
						}
					}
					break;
				case 73:
					getCategoryTask = null;
					catgBTselect = false;
					ProgressDialogOperate.dismissProgressDialog();
					ll_pullview.onRefreshComplete();
					break;

				// Appends a page of products. An empty or "null" `Data` shows the no-more-goods
				// message and ends the pull animation.
				case 76:
					ProgressDialogOperate.dismissProgressDialog();
					try {

						JSONArray j = new JSONArray();
						if (!jsonObject.getString("Data").equalsIgnoreCase("null") && jsonObject.getString("Data").length() > 0) {
							j = jsonObject.getJSONArray("Data");
						}

						Log.i(TAG, "REFRASH_PRODUCT_LIBRARY_SUCCESSj.length()" + j.length());

						if (j.length() == 0) {
							toast.setText(getString(R.string.addgoods_nomore_goods));
							toast.show();
							ll_pullview.onRefreshComplete();
							break;
						}

						if (j.length() > 0) {

							int index = allJsonArray.length();
							for (int i = 0; i < j.length(); i++) {

								// Skips an item whose JSON text already appears inside the text of
								// the whole list, so a page fetched again after an add does not
								// duplicate rows. `put(index, …)` with `index` starting at the
								// current length appends.
								if (!allJsonArray.toString().contains(j.get(i).toString())) {
									allJsonArray.put(index, j.get(i));
									index++;
								}
							}

							adapter.notifyDataSetChanged();

							ll_pullview.onRefreshComplete();
						}

					} catch (Exception e) {
						Log.i("lihe", "这是和啦？");
						toast.setText(e.getMessage());
						toast.show();
					}
					break;
				// Undoes the increment made in `onRefresh`: a failed request for page 3 leaves
				// `page` at 2, so the next pull asks for 3 again.
				case 77:
					ProgressDialogOperate.dismissProgressDialog();
					page--;
					ll_pullview.onRefreshComplete();
					toast.setText(getString(R.string.common_network_timeout));
					toast.show();
					break;
				case 75:
					ProgressDialogOperate.dismissProgressDialog();
					page = 1;
					toast.setText(getString(R.string.common_network_timeout));
					toast.show();
					ll_pullview.onRefreshComplete();
					break;
				// Replaces the whole list with `Data`, also clearing `listjson`, and swaps in the
				// empty-state layout when nothing came back.
				case 74:

					try {

						ProgressDialogOperate.dismissProgressDialog();

						listjson.clear();
						allJsonArray = new JSONArray();

						if (!jsonObject.getString("Data").equalsIgnoreCase("null") && jsonObject.getString("Data").length() > 0) {

							JSONArray ja = jsonObject.getJSONArray("Data");
							allJsonArray = ja;

						}

						page = 1;

						if (allJsonArray.length() == 0) {
							ll_null_goods.setVisibility(View.VISIBLE);
							ll_pullview.setVisibility(View.GONE);
						} else {
							ll_null_goods.setVisibility(View.GONE);
							ll_pullview.setVisibility(View.VISIBLE);
						}

						adapter.notifyDataSetChanged();

					} catch (Exception e) {
						Log.i("lihe", "yichang :" + e.toString());
						toast.setText(getString(R.string.common_network_timeout));
						toast.show();
					}

					break;

				// Reads a `product` array: page 1 replaces the list, later pages are appended item
				// by item, and an empty array leaves the list unchanged.
				case 18:

					ProgressDialogOperate.dismissProgressDialog();

					JSONArray array = jsonObject.getJSONArray("product");

					if (array.length() != 0) {

						if (page == 1) {
							allJsonArray = array;
						} else {
							int arraylength = array.length();
							if (arraylength > 0) {
								for (int i = 0; i < arraylength; i++) {
									allJsonArray.put(array.getJSONObject(i));
								}
							}
						}
					}
					break;
				// The add succeeded. The other screens are flagged, the added entry at `pop_index`
				// is dropped, and the current page is requested again with the active filter.
				// Clearing `addProductsTask` allows the next add.
				case 124:
					ProgressDialogOperate.dismissProgressDialog();
					addgoodSuc = true;
					addProductsTask = null;

					String[] par = null;
					// 刷新
					RecommendFragment.setRefreshRecommendGoods();
					MyShopFragment.setRefreshGoods();

					switch (freshfrom) {
					case FRESH_FROM_DEFAULT:
						par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, null, null, null };
						break;
					case FRESH_FROM_BUSINESS:
						par = buildRefreshParmsFromBusi();
						break;
					case FRESH_FROM_CATEGORY:
						par = buildRefreshParmsFromCatg();
						break;
					case FRESH_FROM_SEARCH:
						par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, searchText,
								null, null };
						break;
					case FRESH_FROM_Type:
						par = new String[] { String.valueOf(storeId), String.valueOf(page), null, null, searchText,
								"" + mSort, String.valueOf(sequence) };
						break;
					default:
						break;
					}

					JSONArray tmpJA = new JSONArray();
					for (int i = 0; i < allJsonArray.length(); i++) {
						if (i != pop_index) {
							tmpJA.put(allJsonArray.get(i));
						}
					}
					allJsonArray = tmpJA;

					getProductLibraryTask_ = new getProductLibraryTask(AddNewGoodsActivity.this, handler);
					getProductLibraryTask_.execute(par);
					toast.setText(jsonObject.getString("Message"));
					toast.show();
					break;
				// The add failed. The task reference is cleared so a later add can start, and the
				// server's `Message` is shown.
				case 125:
					// 关闭显示款
					ProgressDialogOperate.dismissProgressDialog();
					addProductsTask = null;

					toast.setText(jsonObject.getString("Message"));
					toast.show();
					break;
				default:
					ProgressDialogOperate.dismissProgressDialog();
					ll_pullview.onRefreshComplete();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ProgressDialogOperate.dismissProgressDialog();
				toast.setText(getString(R.string.common_network_timeout));
				toast.show();
				stopAllTask();
			}
		}
	};

	/**
	 * Handles the add button inside grid rows; the row tag becomes `pop_index` before the add
	 * starts.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v1) {

			switch (v1.getId()) {
			case R.id.ll_sort_good_add:
				pop_index = Integer.parseInt(v1.getTag().toString());

				onAddGoods();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * @Description: 点击事件跳转商品详情
	 */
	class GoodsOnClickListener implements View.OnClickListener {

		JSONObject json = null;
		String id = null;

		public GoodsOnClickListener(JSONObject json, String id) {
			this.json = json;
			this.id = id;
		}

		@Override
		public void onClick(View v) {

			try {
				pop_index_for_addbackground = Integer.parseInt(v.getTag().toString());

				String LinkUrl = json.getString("LinkUrl");

				if (LinkUrl != null && !LinkUrl.equals("")) {
					Intent intent = new Intent(AddNewGoodsActivity.this, WebActivity.class);
					String telphone = "telphone=" + sharedPreferencesHelper.getStringValue(" username");
					byte[] buffer = Base64.encode(telphone.getBytes(), Base64.NO_WRAP);
					String base64_url = new String(buffer);

					LinkUrl = LinkUrl + "?" + base64_url;

					intent.putExtra("url", LinkUrl);
					startActivity(intent);
				} else {
					// The value is discarded, but a missing `previewUrl` throws here, so the
					// detail screen opens only for items that have that key.
					json.getString("previewUrl");

					insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "product-" + id);
					Intent intent = new Intent(AddNewGoodsActivity.this, GoodsDetailActivity.class);
					intent.putExtra("addgoods", true);
					intent.putExtra("id", id);
					intent.putExtra("isRebateShown", true);
					startActivityForResult(intent, 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Takes the id of the product at `pop_index` and starts the add. The dialog is shown only if
	 * not already visible, so it is not stacked.
	 */
	private void onAddGoods() {
		try {
			if (!ProgressDialogOperate.isShowing()) {
				ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);
			}
			addProID = allJsonArray.getJSONObject(pop_index).getString("id");
			insertCodeOnClick(getString(R.string.addgoods_activity_add_goods), "add_product-" + addProID);
			runAddProductsTask();
		} catch (JSONException e) {
			e.printStackTrace();
			toast.setText(getString(R.string.common_network_timeout));
			toast.show();
		}
	}

	/**
	 * Allows one add request at a time. While a task is held, a tap shows the
	 * `common_network_exist` message instead; cases 124 and 125 and `stopAllTask` clear the
	 * reference.
	 */
	private void runAddProductsTask() {
		if (addProductsTask == null) {

			if (!ProgressDialogOperate.isShowing()) {
				ProgressDialogOperate.showProgressDialog(AddNewGoodsActivity.this, handler);
			}

			addProductsTask = new AddProductsTask(AddNewGoodsActivity.this, handler);
			String[] params = new String[] { addProID };
			addProductsTask.execute(params);
		} else {
			toast.setText(getString(R.string.common_network_exist));
			toast.show();
		}
	}
}
