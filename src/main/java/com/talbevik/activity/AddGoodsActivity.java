/*
 * Shows a store's product list so the user can tick products, then either submits the ticked ids
 * to the server or hands the ticked products back to the launching screen. onCreate binds views
 * before initValue reads the launch extras. The "addgoods" extra sets item: 2 starts brand,
 * category and product-library requests, and any other value copies preselected products from the
 * "jsongoods" extra before requesting the list. Every task gets handler, whose message codes
 * replace or extend allJsonArray and build the list through addGoodsListView. Ticked products live
 * in listjson, matched by "id". Pulling the list's end loads the next page of whichever query
 * freshfrom names, and the confirm button ends the flow.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.GetBusinessTask;
import com.talbevik.task.GetCategoryTask;
import com.talbevik.task.GetProductListAsyncTask;
import com.talbevik.task.getProductLibraryTask;
import com.talbevik.util.Business;
import com.talbevik.util.Category;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.SubCategory;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGoodsActivity extends FragmentActivity {

	private String TAG = "AddGoodsActivity";

	/**
	 * Request code for the product page opened by GoodsOnClickListener; onActivityResult handles
	 * only this code.
	 */
	private static final int RESULT_ADD_GOODS = 1;

	/**
	 * Values for freshfrom, which records the kind of the last product query so the pull-to-load
	 * listener in addGoodsListView can repeat it for the next page.
	 */
	private static final int FRESH_FROM_DEFAULT = 1;
	private static final int FRESH_FROM_BUSINESS = 2;
	private static final int FRESH_FROM_CATEGORY = 3;
	private static final int FRESH_FROM_SEARCH = 4;
	private static final int FRESH_FROM_Type = 5;

	private TextView tvTopTitle = null;

	private LinearLayout ivSearch = null;
	private RelativeLayout topSearchBar = null;
	private EditText etSearchText = null;
	private boolean isTopSearchBarShown = false;

	/**
	 * Store id sent as slot 0 of every product request; in the item 2 path a value of -1 is
	 * replaced by the id saved in shared preferences.
	 */
	private int storeId = 0;
	/**
	 * Copy of the "addgoods" extra: 2 means confirm sends ids to the server, any other value means
	 * confirm returns the ticked products in the result intent.
	 */
	private int item = 0;
	/**
	 * One-based page number sent as slot 1. New queries reset it to 1, each pull adds 1, and reply
	 * 77 takes 1 back off.
	 */
	private int page = 1;
	/**
	 * Number of loaded products, set from allJsonArray by the handler; the two checkbox listeners
	 * add nothing while listjson already holds this many entries.
	 */
	private int length = 0;
	public String productId = null;
	private ListView listview = null;
	private MyListAdapter adapter = null;
	private TextView tvStock = null;
	private TextView tvRebates = null;
	private TextView tvPrice = null;
	private TextView tvSales = null;
	private TextView tv_title_type = null;
	private TextView tv_title_brand = null;
	/**
	 * Ticked products. getView reads it to set each checkbox, confirm reads it to build the
	 * result, and reply 74 clears it while reply 16 keeps it.
	 */
	private List<JSONObject> listjson = new ArrayList<JSONObject>();
	/**
	 * Products currently loaded and shown by MyListAdapter; handler replies replace it or append
	 * to it, and onActivityResult can drop one entry.
	 */
	private JSONArray allJsonArray = new JSONArray();

	private TextView tv_bottom_num, tv_bottom_confirm, tv_select_all;
	private ListView listview_pars = null;
	private ListView listview_son = null;
	private CatgFMenuListAdapter catgFlistAdp = null;
	private BusinessFMenuListAdapter busFlistAdp = null;
	private SecondMenuListAdapter secdlistAdp = null;
	private ImageView img_dropmenu_left = null;
	private ImageView img_dropmenu_right = null;
	private LinearLayout lay_menu_bg = null;
	private RelativeLayout lay_goods = null;
	private LinearLayout lay_menu = null;
	private LinearLayout ll_back = null;
	private LinearLayout ll_title_left = null;
	private LinearLayout ll_title_right = null;
	private LinearLayout ll_null_goods = null;
	private LinearLayout Top = null;
	
	private Button btn_category;
	private Button btn_business;
	private Button btn_search;

	private Intent cbintent;

	/**
	 * Ids picked in the drop-down menus; the buildRefreshParms methods put them into the request
	 * slots.
	 */
	private String busifmenu_select = null;
	private String catgfmenu_select = null;
	private String smenu_select = null;

	/**
	 * True while the brand or category drop-down is open. Back, confirm and the second-level list
	 * check these before doing anything else.
	 */
	private boolean busiBTselect = false;
	private boolean catgBTselect = false;

	private ArrayList<Business> business = null;
	private ArrayList<Category> category = null;

	private PullToRefreshListView ll_pullview;

	private boolean isChecked = false;

	/**
	 * State of the select-all toggle; its background colour follows it and allSelect is driven by
	 * it.
	 */
	private boolean lastselectall = false;

	private int freshfrom = FRESH_FROM_DEFAULT;

	private String searchText = null;

	/**
	 * Sort code from the last tapped header tab, 1 to 4 as set in mListener; the pull listener
	 * reuses it for the next pages.
	 */
	private int mSort = 0;

	/**
	 * True when the first second-level row, the added "all goods" entry, was chosen, so the
	 * request carries the first-level id instead of a sub-category id.
	 */
	private boolean secdall = false;

	private boolean mTopSearch = false;

	/**
	 * Set when a server add succeeds or a product page reports a loaded product as added;
	 * onBackPressed then returns RESULT_OK.
	 */
	private boolean addgoodSuc = false;

	private SharedPreferencesHelper sharedPreferencesHelper;

	private AddProductsTask addProductsTask = null;
	private GetProductListAsyncTask getProductListAsyncTask = null;
	private GetBusinessTask getBusinessTask = null;
	private GetCategoryTask getCategoryTask = null;
	private getProductLibraryTask getProductLibraryTask_ = null;

	/**
	 * Comma-joined ids from the last confirm in item 2 mode, returned under "id" by onBackPressed.
	 */
	private String mIds;

	private String mRebates;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The search field sits in the layout, so the keyboard is kept hidden until the user opens
		// the search bar.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_add_goods);
		// Views must be bound first, because initValue starts requests whose replies, and the
		// progress dialog, touch these fields.
		initTitleBar();
		initView();
		initValue();
	}

	private void initTitleBar() {
		Top = (LinearLayout) findViewById(R.id.view_top);

		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(R.string.addgoods_activity_add_goods);

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(mListener);
		ll_back.setVisibility(View.VISIBLE);

		// The search bar starts hidden; the back and search buttons both branch on this flag.
		isTopSearchBarShown = false;
		topSearchBar = (RelativeLayout) findViewById(R.id.top_search_bar);
		ivSearch = (LinearLayout) findViewById(R.id.img_search);
		ivSearch.setOnClickListener(mListener);
		ivSearch.setVisibility(View.VISIBLE);
		etSearchText = (EditText) findViewById(R.id.et_search_text);
	}

	private void initView() {
		tv_bottom_num = (TextView) findViewById(R.id.tv_bottom_num);
		tv_bottom_confirm = (TextView) findViewById(R.id.tv_bottom_confirm);
		tv_select_all = (TextView) findViewById(R.id.tv_select_all);
		img_dropmenu_left = (ImageView) findViewById(R.id.img_drop_menu_left);
		img_dropmenu_right = (ImageView) findViewById(R.id.img_drop_menu_right);
		ll_title_left = (LinearLayout) findViewById(R.id.title_layout_left);
		ll_title_right = (LinearLayout) findViewById(R.id.title_layout_right);
		ll_null_goods = (LinearLayout) findViewById(R.id.ll_null_goods);
		tv_title_type = (TextView) findViewById(R.id.tv_title_type);
		tv_title_brand = (TextView) findViewById(R.id.tv_title_brand);
		ll_title_left.setOnClickListener(mListener);
		ll_title_right.setOnClickListener(mListener);
		tv_bottom_confirm.setOnClickListener(mListener);
		tv_select_all.setOnClickListener(mListener);

		lay_menu_bg = (LinearLayout) findViewById(R.id.lay_menu_bg);
		lay_menu = (LinearLayout) findViewById(R.id.lay_menu);
		listview_pars = (ListView) findViewById(R.id.list_menu_parents);
		listview_son = (ListView) findViewById(R.id.list_menu_son);
		lay_menu_bg.setOnClickListener(mListener);
		lay_menu.setOnClickListener(mListener);

		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_ref_add_list);
		listview = (ListView) findViewById(R.id.listview);

		tvStock = (TextView) findViewById(R.id.tv_stock);
		tvStock.setOnClickListener(mListener);

		tvRebates = (TextView) findViewById(R.id.tv_rebates);
		tvRebates.setOnClickListener(mListener);

		tvPrice = (TextView) findViewById(R.id.tv_price);
		tvPrice.setOnClickListener(mListener);

		tvSales = (TextView) findViewById(R.id.tv_sales);
		tvSales.setOnClickListener(mListener);
	}

	private void initValue() {
		cbintent = getIntent();
		// getInt returns 0 for a missing key, so a launch without "addgoods" takes the
		// return-selection path.
		Bundle bundle = cbintent.getExtras();
		item = bundle.getInt("addgoods");
		storeId = bundle.getInt("storeId");
		Log.i("AddGoodsActivity", "storeId=" + storeId + ",item=" + item);
		if (2 == item) {
			ProgressDialogOperate.showProgressDialog(AddGoodsActivity.this,
					handler);

			// -1 asks for the store id saved in shared preferences instead of the passed one.
			if (-1 == storeId) {

				storeId = getStroeID();
			}
			page = 1;
			// Sets up the menus and the first unfiltered page of the product library.
			getMenuInitValue();
		} else {
			// The preselected products arrive as {"product":[...]}, the same shape confirm sends
			// back. They go into listjson so their rows show ticked. If parsing fails, the trace
			// is printed and the screen starts with nothing ticked.
			String jsons = bundle.getString("jsongoods");
			try {
				JSONObject jo = new JSONObject(jsons);
				JSONArray ja = jo.getJSONArray("product");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject json = ja.getJSONObject(i);
					listjson.add(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getProductListTask();
		}
	}

	private int getStroeID() {
		/* 商家门店 */
		sharedPreferencesHelper = SharedPreferencesHelper
				.getInstance(AddGoodsActivity.this);
		// parseInt throws NumberFormatException when the stored value is missing or not a decimal
		// integer, and no caller catches it.
		String id = sharedPreferencesHelper.getStringValue("storeid");
		return Integer.parseInt(id);
	}

	/**
	 * Appends json to the selection unless an entry with the same "id" is already there. optInt
	 * gives 0 for a missing id, so two products without ids count as one.
	 */
	private void addCbList(JSONObject json) {
		boolean flag = true;
		// Products are matched by their numeric "id", so a preselected product and its loaded row
		// count as one.
		for (JSONObject cbjson : listjson) {

			if (cbjson.optInt("id") == json.optInt("id")) {
				flag = false;
			}
		}
		Log.i(TAG, "addCbList-json=" + json);
		if (flag) {
			listjson.add(json);
		}
	}

	/**
	 * The loop runs to the end, so itemid ends at the last entry with the same "id", and only that
	 * one entry is removed; no match leaves the list unchanged.
	 */
	private void removeCbList(JSONObject json) {
		int itemid = -1;
		Log.i(TAG, "removeCbList-json=" + json);
		for (int i = 0; i < listjson.size(); i++) {
			if (listjson.get(i).optInt("id") == json.optInt("id")) {
				itemid = i;
			}
		}
		Log.i(TAG, "removeCbList-itemid=" + itemid);
		if (itemid > -1) {
			listjson.remove(itemid);
		}
	}

	private void getProductListTask() {

		ProgressDialogOperate.showProgressDialog(this, handler);
		// Sends the store id plus the fixed second argument used by this request.
		String[] par = { String.valueOf(storeId), String.valueOf(5) };
		getProductListAsyncTask = new GetProductListAsyncTask(handler,
				AddGoodsActivity.this);
		getProductListAsyncTask.execute(par);
	}

	private void getMenuInitValue() {

		// 获取品牌类目
		getBusinessTask = new GetBusinessTask(this, handler);
		// The three requests below run side by side and may reply in any order; each reply code is
		// handled on its own in handler.
		getBusinessTask.execute(new String[0]);

		// 获取商品类目
		runGetCategoryTask();

		// 获取商品列表
		String[] par = { String.valueOf(storeId), String.valueOf(page), null,
				null, null, null, null };
		getProductLibraryTask_ = new getProductLibraryTask(this, handler);
		getProductLibraryTask_.execute(par);
	}

	private void runGetCategoryTask() {
		// Starts a request only when no task reference is held. The reference is cleared only by
		// stopAllTask, so after one request, further calls start nothing until stopAllTask has
		// run.
		if (getCategoryTask == null) {
			getCategoryTask = new GetCategoryTask(this, handler);
			String[] categoryPar = { "0", "0" };
			getCategoryTask.execute(categoryPar);
		}
	}

	private void showTopSearchBar() {
		isTopSearchBarShown = true;
		tvTopTitle.setVisibility(View.GONE);
		topSearchBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Colours the tapped sort tab with the main colour and the other three tabs plus both menu
	 * titles with the content colour. Any other id, such as the title layouts passed by mListener,
	 * matches no case and changes nothing.
	 */
	private void setTextColor(int id) {
		switch (id) {
		case R.id.tv_stock:
			tvStock.setTextColor(getResources().getColor(
					R.color.default_color_main));
			tvRebates.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tv_title_brand.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tv_title_type.setTextColor(getResources().getColor(
					R.color.default_text_content));

			break;
		case R.id.tv_rebates:
			tvStock.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(
					R.color.default_color_main));
			tvPrice.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tv_title_brand.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tv_title_type.setTextColor(getResources().getColor(
					R.color.default_text_content));

			break;
		case R.id.tv_price:
			tvStock.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(
					R.color.default_color_main));
			tvSales.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tv_title_brand.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tv_title_type.setTextColor(getResources().getColor(
					R.color.default_text_content));

			break;
		case R.id.tv_sales:
			tvStock.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(
					R.color.default_color_main));
			tv_title_brand.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tv_title_type.setTextColor(getResources().getColor(
					R.color.default_text_content));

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
	 * Starts a new sorted query from page 1 and records it in freshfrom and mSort so later pulls
	 * keep the same sort. For the price tab, sort 3 gives {storeId, "1", null, null, null, "3"}.
	 */
	private void getProductLibraryBySort(int sort) {
		ProgressDialogOperate.showProgressDialog(AddGoodsActivity.this,
				handler);
		freshfrom = FRESH_FROM_Type;
		mSort = sort;

		page = 1;
		String p[] = { String.valueOf(storeId), String.valueOf(page), null,
				null, null, mSort + "" };
		getProductLibraryTask_ = new getProductLibraryTask(this, handler);
		getProductLibraryTask_.execute(p);
	}

	/**
	 * Requests the brand tree again; reply 70 stores it and opens the menu only while busiBTselect
	 * is true.
	 */
	private void getBusinessInitValue() {
		getBusinessTask = new GetBusinessTask(this, handler);
		getBusinessTask.execute(new String[0]);
	}

	private void changeViewRightDropdown() {
	}

	private void changeViewLeftDropdown() {
	}

	/**
	 * Closes whichever menu is open by clearing both flags and hiding the overlay; the drop-down
	 * icons are left as they are.
	 */
	private void drawbackAllMenu() {
		catgBTselect = false;
		busiBTselect = false;
		lay_menu_bg.setVisibility(View.GONE);
	}

	/**
	 * Closes the brand menu and puts back the right-hand menu icon; the category flag is not
	 * touched.
	 */
	private void drawbackBusinessBT() {
		busiBTselect = false;
		img_dropmenu_right.setBackgroundResource(R.drawable.ic_menu);
		lay_menu_bg.setVisibility(View.GONE);
	}

	private void drawbackCategoryBT() {
		catgBTselect = false;
		img_dropmenu_left.setBackgroundResource(R.drawable.ic_menu);
		lay_menu_bg.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes an open menu. handler reply 124 also calls this method
		// after a successful add, and with a menu open that call only closes the menu.
		if (busiBTselect || catgBTselect) {
			drawbackAllMenu();
		} else {
			// mIds is null here when the success flag came from onActivityResult rather than from
			// a confirmed add.
			if (addgoodSuc) {
				Intent intent = new Intent();
				intent.putExtra("id", mIds);
				setResult(RESULT_OK, intent);
			}
			super.onBackPressed();
		}
	}
	
	@Override
	public void onDestroy() {
		// Everything runs in one try block. If actualListView is still null, because no product
		// list was ever shown, the first loop throws and the rest of the cleanup is skipped, but
		// super.onDestroy still runs.
		try {
			stopAllTask();

			// Each visible row's product image loses its background before the list views are
			// emptied.
			for (int i = 0; i < actualListView.getChildCount(); i++) {
				destroyView(actualListView.getChildAt(i).findViewById(R.id.iv_image));
			}
			actualListView.removeAllViewsInLayout();
			actualListView.destroyDrawingCache();
			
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
		super.onDestroy();
	}

	/**
	 * Only views that have a background are changed: the drawable's callback is cleared so it no
	 * longer points back at the view, then the background is removed.
	 */
	private void destroyView(View v) {
		if (null != v) {
			try {
				Drawable d = v.getBackground();
				if (null != d) {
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
	 * Handles a tap in the first-level category list. Position 0 is taken as the "all goods" row
	 * that parseCategory adds with sort id 0, so it reloads the unfiltered list and resets the
	 * select-all toggle.
	 */
	class CatgFirstMenuListOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
				long arg3) {

			catgFlistAdp.setSelectedPosition(pos);
			// Invalidating makes the list redraw so getView can move the highlight to the new
			// selectedPosition.
			catgFlistAdp.notifyDataSetInvalidated();
			if (0 == pos) {
				selectAllGoods();
				cancelSelectAllImg();
			} else {
				CatgParsItemView itemview = (CatgParsItemView) v.getTag();
				Category category = itemview.category;
				catgfmenu_select = category.categoryId;
				SecondMenuListAdapter cateSecAdp = null;
				// Categories from parseCategory always hold at least the added "all goods" sub
				// entry. Only the first level is recorded here; no product request starts until a
				// second-level row is tapped.
				if (category.subcategory.size() > 0) {
					freshfrom = FRESH_FROM_CATEGORY;
					listview_son.setVisibility(View.VISIBLE);
					listview_son
							.setOnItemClickListener(new SecdMenuListOnItemClickListener());
					cateSecAdp = new SecondMenuListAdapter(
							AddGoodsActivity.this, category.subcategory);
					listview_son.setAdapter(cateSecAdp);
				}
			}
		}
	}

	/**
	 * Same flow as the category listener, but for the brand tree: position 0 reloads everything,
	 * and other rows record the brand id and show its sub list.
	 */
	class BusFirstMenuListOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
				long arg3) {

			busFlistAdp.setSelectedPosition(pos);
			busFlistAdp.notifyDataSetInvalidated();
			if (0 == pos) {
				selectAllGoods();
				cancelSelectAllImg();
			} else {
				BusParsItemView itemview = (BusParsItemView) v.getTag();
				Business busniss = itemview.business;
				busifmenu_select = busniss.id;
				SecondMenuListAdapter carteddAdp = null;
				if (busniss.subcategory.size() > 0) {
					freshfrom = FRESH_FROM_BUSINESS;
					listview_son.setVisibility(View.VISIBLE);
					listview_son
							.setOnItemClickListener(new SecdMenuListOnItemClickListener());
					carteddAdp = new SecondMenuListAdapter(
							AddGoodsActivity.this, busniss.subcategory);
					listview_son.setAdapter(carteddAdp);
				}
			}
		}
	}

	/**
	 * Runs the product query for the chosen second-level row. The row's SubCategory comes from the
	 * view tag, because SecondMenuListAdapter.getItem returns null.
	 */
	class SecdMenuListOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
				long arg3) {
			SonItemView sonView = (SonItemView) v.getTag();
			SubCategory sc = sonView.subCategory;
			smenu_select = sc.subCategoryId;
			String[] par = null;
			// Row 0 is the added "all goods" entry, which the sub-category comparators sort first.
			if (0 == pos) {
				secdall = true;
			} else {
				secdall = false;
			}
			tvStock.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvRebates.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvPrice.setTextColor(getResources().getColor(
					R.color.default_text_content));
			tvSales.setTextColor(getResources().getColor(
					R.color.default_text_content));
			// The flags must be read before drawbackAllMenu below clears them, because they decide
			// whether brand or category parameters are sent.
			if (catgBTselect) {
				tv_title_brand.setTextColor(getResources().getColor(
						R.color.default_text_content));
				tv_title_type.setTextColor(getResources().getColor(
						R.color.default_color_main));
				page = 1;
				// The count text is blanked until reply 74 writes it again for the new result.
				tv_bottom_num.setText("");
				ProgressDialogOperate.showProgressDialog(AddGoodsActivity.this,
						handler);
				par = buildRefreshParmsFromCatg();
			} else if (busiBTselect) {
				tv_title_brand.setTextColor(getResources().getColor(
						R.color.default_color_main));
				tv_title_type.setTextColor(getResources().getColor(
						R.color.default_text_content));

				page = 1;
				tv_bottom_num.setText("");
				ProgressDialogOperate.showProgressDialog(AddGoodsActivity.this,
						handler);
				par = buildRefreshParmsFromBusi();
			}

			getProductLibraryTask_ = new getProductLibraryTask(
					AddGoodsActivity.this, handler);
			getProductLibraryTask_.execute(par);
			tv_select_all.setBackgroundResource(R.color.default_text_tab);
			drawbackAllMenu();
			cancelSelectAllImg();
		}
	}

	/**
	 * Starts a text search from page 1. For the text "tea" the parameters are {storeId, "1", null,
	 * null, "tea"}. The back button calls this with the field emptied before it hides the search
	 * bar.
	 */
	private void searchProduct() {
		freshfrom = FRESH_FROM_SEARCH;
		tv_select_all.setBackgroundResource(R.color.default_text_tab);
		searchText = etSearchText.getText().toString().trim();
		Log.i(TAG, "text_search=" + searchText);
		drawbackAllMenu();
		page = 1;
		ProgressDialogOperate.showProgressDialog(AddGoodsActivity.this,
				handler);
		String[] par = { String.valueOf(storeId), String.valueOf(page), null,
				null, searchText };
		getProductLibraryTask_ = new getProductLibraryTask(
				AddGoodsActivity.this, handler);
		getProductLibraryTask_.execute(par);
	}

	/**
	 * 全选，全不选
	 */
	private void allSelect(boolean flag) {
		try {
			Log.i("addgoodsactivity", "flag=" + flag + ",allJsonArray.length()="
					+ allJsonArray.length());
			// Both branches clear first, so the selection ends up as exactly the loaded products
			// or as nothing. notifyDataSetChanged then makes getView reset every visible checkbox.
			if (flag) {
				listjson.clear();

				// Select-all copies only the products loaded so far, and reuses the same
				// instances, so the id check in addCbList sees them as present.
				for (int i = 0; i < allJsonArray.length(); i++) {
					listjson.add(allJsonArray.getJSONObject(i));
				}
			} else {
				listjson.clear();
			}
			adapter.notifyDataSetChanged();
			ll_pullview.onRefreshComplete();
			setBottomButtonText();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the brand menu open; the list is shown only when brands were loaded, while the flag
	 * stays set either way. A fresh adapter is made on each opening, so no earlier highlight
	 * carries over.
	 */
	public void expendBusMenu() {
		busiBTselect = true;
		changeViewRightDropdown();
		if (business.size() > 0) {
			lay_menu_bg.setVisibility(View.VISIBLE);

			listview_pars.setVisibility(View.VISIBLE);
			listview_son.setVisibility(View.GONE);
			listview_pars
					.setOnItemClickListener(new BusFirstMenuListOnItemClickListener());
			busFlistAdp = new BusinessFMenuListAdapter(AddGoodsActivity.this);
			listview_pars.setAdapter(busFlistAdp);
		}
	}

	/**
	 * Category counterpart of expendBusMenu, reading the category field.
	 */
	public void expandCatgMenu() {
		catgBTselect = true;
		changeViewLeftDropdown();
		if (category.size() > 0) {
			lay_menu_bg.setVisibility(View.VISIBLE);

			listview_pars.setVisibility(View.VISIBLE);
			listview_son.setVisibility(View.GONE);
			listview_pars
					.setOnItemClickListener(new CatgFirstMenuListOnItemClickListener());
			catgFlistAdp = new CatgFMenuListAdapter(AddGoodsActivity.this);
			listview_pars.setAdapter(catgFlistAdp);
		}
	}



	
	/**
	 * List adapter over allJsonArray. It reads the field each time, so replacing or appending to
	 * the array only needs a notify or a new adapter.
	 */
	private class MyListAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		public MyListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return allJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsons = null;
			try {
				jsons = allJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsons;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "getView=position=" + position);
			ItemView itemView;
			// Rows are inflated once and reused, with their child views cached in an ItemView tag.
			if (convertView == null) {
				itemView = new ItemView();

				convertView = LayoutInflater.from(AddGoodsActivity.this)
						.inflate(R.layout.item_add_goods, null);

				itemView.tv_goods_name = (TextView) convertView
						.findViewById(R.id.tv_goods_name);
				itemView.iv_image = (ImageView) convertView
						.findViewById(R.id.iv_image);
				itemView.tv_price = (TextView) convertView
						.findViewById(R.id.tv_price);
				itemView.tv_rebates = (TextView) convertView
						.findViewById(R.id.tv_rebates);
				itemView.tv_favour = (TextView) convertView
						.findViewById(R.id.tv_favour);
				itemView.cbAddGood = (CheckBox) convertView
						.findViewById(R.id.cb_add_good);
				itemView.ll_goods_add = (LinearLayout) convertView
						.findViewById(R.id.ll_goods_add);
				itemView.ll_goods = (LinearLayout) convertView
						.findViewById(R.id.ll_goods_info);
				convertView.setTag(itemView);
			} else {

				itemView = (ItemView) convertView.getTag();
			}
			// mListener has no case for this checkbox's id, so a tap on it is handled only by the
			// checked-change listener set below.
			itemView.cbAddGood.setOnClickListener(mListener);

			try {

				// getString throws when a product lacks any of these keys; the catch below then
				// skips the rest of the binding, and a reused row keeps its previous product's
				// content.
				JSONObject json = allJsonArray.getJSONObject(position);
				itemView.jsons = json;
				String productName = json.getString("productName");
				String stock = json.getString("stock");
				String sales = json.getString("sales");
				String rebates = json.getString("rebates");
				String productImage = json.getString("productImage");
				String id = json.getString("id");
				String productPrice = json.getString("productPrice");
				boolean ischeck = false;

				itemView.tv_goods_name.setText("" + productName + "\n");

				try {
					Integer.parseInt(id);
				} catch (Exception e) {
					e.printStackTrace();
				}

				itemView.tv_price.setText(productPrice);

				itemView.tv_rebates.setText(rebates);
				itemView.tv_favour.setText(json.getString("Superb"));
				if (TextUtils.isEmpty(stock)) {

				}
				if (TextUtils.isEmpty(sales)) {

				}
				
				// 滚动停止时才加载图片
				if (viewStatus == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					itemView.iv_image.setTag(productImage);
					DownloadImageFile downloadImageFile=new DownloadImageFile();
					downloadImageFile.loadimage(itemView.iv_image, productImage,
							itemView.iv_image);
				} else {
					// 销毁itemView.iv_image背景资源
					Drawable d = itemView.iv_image.getBackground();
					
					if (null != d) {
						d.setCallback(null);
					}
					itemView.iv_image.destroyDrawingCache();
					itemView.iv_image.setBackgroundDrawable(null);
					
				}
				
				// New listeners are made on every bind because each one captures this row's
				// product; a reused row would otherwise act on the product it showed before.
				MyOnClickListener myClickListener = new MyOnClickListener(
						itemView.cbAddGood, json);
				itemView.ll_goods_add.setOnClickListener(myClickListener);

				MyOnCheckedChangeListener myCheckedChangeListener = new MyOnCheckedChangeListener(
						json);
				itemView.cbAddGood
						.setOnCheckedChangeListener(myCheckedChangeListener);

				GoodsOnClickListener mygoodsListener = new GoodsOnClickListener(
						json, id);
				itemView.ll_goods.setOnClickListener(mygoodsListener);
				// The checked-change listener is already attached, so these setChecked calls run
				// it. Ticking an already chosen product is dropped by addCbList's id check, and
				// unticking one that isn't chosen finds nothing to remove.
				for (JSONObject cbjson : listjson) {
					if (cbjson.getInt("id") == json.getInt("id")) {
						Log.i(TAG, "itemView.img_check.setChecked(true)");
						itemView.cbAddGood.setChecked(true);

						ischeck = true;
						break;
					}
				}
				if (!ischeck) {
					Log.i(TAG, "itemView.img_check.setChecked(false)-check="
							+ ischeck);
					itemView.cbAddGood.setChecked(false);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		// 选择
		class MyOnClickListener implements View.OnClickListener {
			CheckBox cb_add;
			JSONObject json;

			public MyOnClickListener(CheckBox cb, JSONObject json) {
				this.cb_add = cb;
				this.json = json;
			}

			@Override
			public void onClick(View v) {
				try {
					Log.i(TAG, "MyOnClickListener-onClick-img length="
							+ length);

					if (!cb_add.isChecked()) {
						cb_add.setChecked(true);

						// The checkbox is already ticked at this point; only the list update and
						// the count text are skipped.
						if (listjson.size() == length) {
							return;
						}
						addCbList(json);

					} else {
						cb_add.setChecked(false);
						if (listjson.size() == 0) {
							return;
						}
						removeCbList(json);

					}
					setBottomButtonText();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		/**
		 * Opens the product's "url" page with the product id; its result comes back to
		 * onActivityResult under RESULT_ADD_GOODS.
		 */
		class GoodsOnClickListener implements View.OnClickListener {
			JSONObject json;
			String id;

			public GoodsOnClickListener(JSONObject json, String id) {
				this.json = json;
				this.id = id;
			}

			@Override
			public void onClick(View v) {
				String url;
				try {
					url = json.getString("url");
					Intent intent = new Intent(AddGoodsActivity.this,
							WebActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("addgoods", true);
					intent.putExtra("productId", String.valueOf(id));
					startActivityForResult(intent, RESULT_ADD_GOODS);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

		/**
		 * Keeps listjson in step with a checkbox. It runs for user taps and for the setChecked
		 * calls in getView and MyOnClickListener.
		 */
		class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

			JSONObject json;

			public MyOnCheckedChangeListener(JSONObject json) {
				this.json = json;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				try {
					Log.i(TAG, "setOnCheckedChangeListener-isChecked="
							+ isChecked + ",length=" + length);

					// At the cap set by length, or with an empty selection when unticking, it
					// returns before the count text is updated.
					if (isChecked) {

						if (listjson.size() == length) {
							return;
						}
						addCbList(json);

					} else {

						if (listjson.size() == 0) {
							return;
						}
						removeCbList(json);
					}

					if (listjson.size() < length) {
						setBottomButtonText();
					} else {
						setBottomButtonText();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Only resets the toggle's flag and colour; the products already ticked stay in listjson.
	 */
	private void cancelSelectAllImg() {
		if (lastselectall) {
			lastselectall = false;
			tv_select_all.setBackgroundResource(R.color.default_text_tab);
		}
	}

	/**
	 * Reloads the unfiltered first page. Reply 74 then clears the selection, and later pulls
	 * repeat the default query.
	 */
	private void selectAllGoods() {
		ProgressDialogOperate.showProgressDialog(AddGoodsActivity.this,
				handler);
		page = 1;
		String par[] = { String.valueOf(storeId), String.valueOf(page), null,
				null, null };
		getProductLibraryTask_ = new getProductLibraryTask(this, handler);
		getProductLibraryTask_.execute(par);
		freshfrom = FRESH_FROM_DEFAULT;
		drawbackAllMenu();
	}

	/**
	 * Slot 2 carries the chosen brand id; slot 3 holds the sub-category id unless the "all" row
	 * was chosen. For brand "12", sub "34" and page 2 the result is {storeId, "2", "12", "34",
	 * null, null, null}.
	 */
	private String[] buildRefreshParmsFromBusi() {
		String[] par = null;
		if (secdall == true) {
			par = new String[] { String.valueOf(storeId), String.valueOf(page),
					busifmenu_select, null, null, null, null };
		} else {
			par = new String[] { String.valueOf(storeId), String.valueOf(page),
					busifmenu_select, smenu_select, null, null, null };
		}
		return par;
	}

	/**
	 * Slot 2 stays null. Slot 3 carries the first-level category id when the "all" row was chosen,
	 * or the chosen sub-category id otherwise.
	 */
	private String[] buildRefreshParmsFromCatg() {
		String[] par = null;
		if (secdall == true) {
			par = new String[] { String.valueOf(storeId), String.valueOf(page),
					null, catgfmenu_select, null, null, null, null };
		} else {
			par = new String[] { String.valueOf(storeId), String.valueOf(page),
					null, smenu_select, null, null, null };
		}
		return par;
	}

	private void setBottomButtonText() {
		// The count shown is the number of ticked products, including preselected ones that are
		// not in the loaded list.
		tv_bottom_num.setText(getString(R.string.CkGoods_add_btn)
				+ listjson.size() + getString(R.string.CkGoods_add_btn_right));
	}

	/**
	 * Shared click handler; it branches on the tapped view's id, and ids with no case do nothing.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.lay_topbar:
				drawbackAllMenu();
				break;
			case R.id.lay_menu_bg:
				drawbackAllMenu();
				break;
			case R.id.tv_stock:
				setTextColor(R.id.tv_stock);
				getProductLibraryBySort(1);
				break;
			case R.id.tv_rebates:
				setTextColor(R.id.tv_rebates);
				getProductLibraryBySort(2);
				break;
			case R.id.tv_price:
				setTextColor(R.id.tv_price);
				getProductLibraryBySort(3);
				break;
			case R.id.tv_sales:
				setTextColor(R.id.tv_sales);
				getProductLibraryBySort(4);
				break;
			// Closes the brand menu if open, then toggles the category menu. When categories are
			// missing it only requests them, and reply 72 opens the menu only if catgBTselect is
			// already true.
			case R.id.title_layout_left:
				setTextColor(R.id.title_layout_left);
				if (busiBTselect) {
					drawbackBusinessBT();
				}
				if (catgBTselect) {
					drawbackCategoryBT();
				} else {
					if (category == null || category.size() <= 0) {
						runGetCategoryTask();
					} else {
						expandCatgMenu();
					}

				}
				break;
			// Mirror of the left title: closes the category menu, then toggles the brand menu or
			// requests brands when none are loaded.
			case R.id.title_layout_right:
				setTextColor(R.id.title_layout_right);
				if (catgBTselect) {
					drawbackCategoryBT();
				}
				if (busiBTselect) {
					drawbackBusinessBT();
				} else {
					if (business != null && business.size() > 0) {
						expendBusMenu();
					} else {
						getBusinessInitValue();
					}
				}
				break;

			case R.id.tv_select_all:
				Log.i("addgoodsactivity", "selectall=" + lastselectall);

				if (lastselectall) {
					lastselectall = false;
					tv_select_all
							.setBackgroundResource(R.color.default_text_tab);

				} else {
					lastselectall = true;
					tv_select_all
							.setBackgroundResource(R.color.default_color_main);
				}

				allSelect(lastselectall);

				break;
			case R.id.tv_bottom_confirm:
				// With a menu open or nothing ticked, confirm only closes the menus.
				if ((busiBTselect || catgBTselect) || listjson.size() == 0) {
					drawbackAllMenu();
				} else {
					if (2 == item) {

						// Joins the ticked ids with commas and no trailing comma; ids 7, 9 and 12
						// give "7,9,12". An id that can't be read is left out, but its comma is
						// still added.
						int allidsize = listjson.size();

						String ids = "";

						for (int i = 0; i < allidsize; i++) {

							try {
								ids += listjson.get(i).getString("id");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (i != allidsize - 1) {
								ids += ",";
							}

						}
						mIds = ids;
						// Only one add request runs at a time. The reference is cleared only by
						// stopAllTask, so after a rejected add, further taps send nothing until
						// that runs.
						if (addProductsTask == null) {
							ProgressDialogOperate.showProgressDialog(
									AddGoodsActivity.this, handler);
							addProductsTask = new AddProductsTask(
									AddGoodsActivity.this, handler);
							String[] params = new String[] { ids };
							addProductsTask.execute(params);
						}
					} else {
						try {
							// Wraps the selection in the same {"product":[...]} shape that
							// initValue reads. It is put into the launching intent, so the
							// caller's other extras stay in place, and returned with result code
							// 3.
							JSONObject jo1 = new JSONObject();
							JSONArray ja = new JSONArray();
							for (int i = 0; i < listjson.size(); i++) {
								ja.put(listjson.get(i));
							}
							jo1.put("product", ja);
							cbintent.putExtra("jsongoods", jo1.toString());
							setResult(3, cbintent);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				break;

			case R.id.ll_back:
				// With the search bar open, back clears the text, reruns the search and hides the
				// bar. Otherwise it finishes directly, without the RESULT_OK that onBackPressed
				// may set.
				if (isTopSearchBarShown) {
					String text = "";
					etSearchText.setText(text);
					searchProduct();
					hideTopSearchBar();
				} else
					finish();
				break;
			// The first tap opens the search bar; taps while it is open run the search.
			case R.id.img_search:
				if (isTopSearchBarShown) {
					searchProduct();
				} else {
					showTopSearchBar();
				}
				break;
			default:
				break;

			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.i(TAG, "msg.what=" + msg.what);
			// Any exception in a case, including a null json for a code that reads it, lands in
			// the catch below, which shows the timeout toast and cancels every task.
			try {
				JSONObject json = null;
				if (null != msg.obj)
					json = new JSONObject(msg.obj.toString());
				switch (msg.what) {
				case 0:
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(AddGoodsActivity.this,getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				// Reply to the initial list request: the loaded products are replaced but listjson
				// is kept, so preselected products show ticked.
				case 16:
					ProgressDialogOperate.dismissProgressDialog();
					allJsonArray = json.getJSONArray("product");
					length = allJsonArray.length();
					addGoodsListView();					
					break;
				// Brand tree reply; parseBusiness returns null on bad data, and the menu opens
				// only if the brand button is still marked open.
				case 70:
					business = parseBusiness(json);
					if (busiBTselect) {
						expendBusMenu();
					}
					break;
				// Page 1 replaces the loaded products and later pages are appended. An empty page
				// changes nothing. The adapter is not notified here.
				case 18:

					ProgressDialogOperate.dismissProgressDialog();
					JSONArray j2 = json.getJSONArray("product");
					if (j2.length() == 0) {

					} else {
						if (page == 1) {
							allJsonArray = j2;
						} else {
							int arraylength = j2.length();
							if (arraylength > 0) {
								for (int i = 0; i < arraylength; i++) {
									allJsonArray.put(j2.getJSONObject(i));
								}
							}
						}
						length = allJsonArray.length();
					}
					setBottomButtonText();
					break;
				case 72:
					category = parseCategory(json);
					if (catgBTselect) {
						expandCatgMenu();
					}
					break;
				// Reply to a new query (sort, menu, search or select-all): the selection is
				// cleared and the list is rebuilt with a fresh adapter, starting again at page 1.
				case 74:
					try {
						ProgressDialogOperate.dismissProgressDialog();
						listjson.clear();
						JSONArray ja = json.getJSONArray("product");
						allJsonArray = new JSONArray();
						
						page = 1;
						allJsonArray = ja;
						Log.i(TAG, "ja.length()" + ja.length());
						addGoodsListView();
						if (ja.length() == 0) {
							setBottomButtonText();
						} else {
							length = allJsonArray.length();
							setBottomButtonText();
						}
					} catch (Exception e) {
						Toast.makeText(
								AddGoodsActivity.this,
								getString(R.string.CkGoods_refresh_error),
								Toast.LENGTH_SHORT).show();
					}
					break;
				/*
				 * 加载更多
				 */
				case 76:
					ProgressDialogOperate.dismissProgressDialog();
					try {
						JSONArray j = json.getJSONArray("product");
						Log.i(TAG, "REFRASH_PRODUCT_LIBRARY_SUCCESS"
								+ "j.length()" + j.length());
						if (j.length() == 0) {
							Toast.makeText(
									AddGoodsActivity.this,
									getString(R.string.addgoods_nomore_goods),
									Toast.LENGTH_SHORT).show();
							ll_pullview.onRefreshComplete();
						} else {
							if (j.length() > 0) {
								int index = allJsonArray.length();
								for (int i = 0; i < j.length(); i++) {
									// A product is skipped when its JSON text already appears
									// inside the loaded array's text, so an entry identical to a
									// loaded one is not added twice.
									if(!allJsonArray.toString().contains(j.get(i).toString())){
										allJsonArray.put(index, j.get(i));
										index++;
									}
								}
								length = allJsonArray.length();
								setBottomButtonText();
								adapter.notifyDataSetChanged();
								ll_pullview.onRefreshComplete();
							}
						}
					} catch (Exception e) {
						Toast.makeText(
								AddGoodsActivity.this,
								getString(R.string.CkGoods_refresh_error),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 77:
					ProgressDialogOperate.dismissProgressDialog();
					// Takes back the increment made by the pull listener, so the next pull asks
					// for the same page again.
					page--;
					ll_pullview.onRefreshComplete();
					Toast.makeText(AddGoodsActivity.this,
							getString(R.string.CkGoods_refresh_error),
							Toast.LENGTH_SHORT).show();
					break;
				case 75:

					ProgressDialogOperate.dismissProgressDialog();
					// A failed new query leaves the old list shown and restarts paging at 1.
					page = 1;

					Toast.makeText(AddGoodsActivity.this,
							getString(R.string.CkGoods_refresh_error),
							Toast.LENGTH_SHORT).show();
					break;
				/*
				 * 添加商品回调
				 */
				case 124:
					ProgressDialogOperate.dismissProgressDialog();
					// On success the flag makes onBackPressed return RESULT_OK with mIds and close
					// the screen; either way the server's "Message" text is shown.
					if (json.getBoolean("result")) {
						addgoodSuc = true;
						onBackPressed();
						Toast.makeText(AddGoodsActivity.this,
								json.getString("Message"), Toast.LENGTH_SHORT)
								.show();

					} else {
						Toast.makeText(AddGoodsActivity.this,
								json.getString("Message"), Toast.LENGTH_SHORT)
								.show();
					}
					break;
				/**
				 * 终止所有
				 */
				case 155:
					stopAllTask();
					break;
				default:
					// Unknown codes only close the progress dialog.
					ProgressDialogOperate.dismissProgressDialog();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ProgressDialogOperate.dismissProgressDialog();
				Toast.makeText(AddGoodsActivity.this,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	};


	/**
	 * An empty result shows the empty-state view and hides the list, leaving any earlier adapter
	 * in place. Otherwise it attaches a pull listener, a new adapter and the scroll listener;
	 * actualListView is first set here.
	 */
	private void addGoodsListView() throws JSONException {
		Log.i(TAG, "addGoodsListView=" + "allJsonArray.length()="
				+ allJsonArray.length());
		if (allJsonArray.length() == 0) {
			ll_null_goods.setVisibility(View.VISIBLE);
			ll_pullview.setVisibility(View.GONE);
		} else {
			ll_null_goods.setVisibility(View.GONE);
			ll_pullview.setVisibility(View.VISIBLE);
			ll_pullview
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// The page is raised before the parameters are built, so they ask for
							// the next page.
							page = page + 1;
							Log.i(TAG, "page=" + page + ",freshfrom="
									+ freshfrom);
							String[] par = null;
							// page was already incremented, and freshfrom picks which query the
							// next page repeats. The slots as built in this class are: 0 store id,
							// 1 page, 2 business id, 3 category or sub-category id, 4 search text,
							// 5 sort code. For example, after a price sort and one pull the array
							// is {storeId, "2", null, null, null, "3", null}.
							switch (freshfrom) {
							case FRESH_FROM_DEFAULT: {
								par = new String[] { String.valueOf(storeId),
										String.valueOf(page), null, null, null,
										null, null };
								break;
							}
							case FRESH_FROM_BUSINESS:
								par = buildRefreshParmsFromBusi();
								break;
							case FRESH_FROM_CATEGORY:
								par = buildRefreshParmsFromCatg();
								break;
							case FRESH_FROM_SEARCH:
								par = new String[] { String.valueOf(storeId),
										String.valueOf(page), null, null,
										searchText, null, null };
								break;
							case FRESH_FROM_Type:
								par = new String[] { String.valueOf(storeId),
										String.valueOf(page), null, null,
										null, mSort + "", null };
								break;
							default:
								break;
							}
							getProductLibraryTask_ = new getProductLibraryTask(
									AddGoodsActivity.this, handler);
							getProductLibraryTask_.execute(par);

						}
					});
			Log.i(TAG, "call-MyListAdapter=");
			adapter = new MyListAdapter(AddGoodsActivity.this);

			// Only pulling up from the bottom of the list triggers onRefresh, so refresh here
			// always means loading more.
			ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

			actualListView = ll_pullview.getRefreshableView();

			// Need to tell the Context Menu where the click happened...
			registerForContextMenu(actualListView);

			actualListView.setAdapter(adapter);
			actualListView.setOnScrollListener(scrollListener);
		}

	}
	
	/**
	 * Cancels each running task with interruption and drops the reference, which lets
	 * runGetCategoryTask and confirm start new tasks later.
	 */
	private void stopAllTask() {

		if (addProductsTask != null) {
			addProductsTask.cancel(true);
			addProductsTask = null;
		}

		if (getProductListAsyncTask != null) {
			getProductListAsyncTask.cancel(true);
			getProductListAsyncTask = null;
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
	 * Row holder for the second-level list; subCategory is set on every bind so the click listener
	 * can read the tapped row's entry from the view tag.
	 */
	private static class SonItemView {
		SubCategory subCategory;
		TextView tv_son_munu;
	}

	/**
	 * Row holder for the category list; category is refreshed on every bind and read back by
	 * CatgFirstMenuListOnItemClickListener.
	 */
	private static class CatgParsItemView {
		Category category;
		TextView tv_parents_munu;
		LinearLayout tvLayout;
	}

	/**
	 * Row holder for the brand list; business is refreshed on every bind and read back by
	 * BusFirstMenuListOnItemClickListener.
	 */
	private static class BusParsItemView {
		Business business;
		TextView tv_parents_munu;
		LinearLayout tvLayout;
	}

	/**
	 * Row holder for a product row; jsons holds the product bound last.
	 */
	private class ItemView {
		CheckBox cbAddGood;
		TextView tv_favour;
		TextView tv_rebates;
		TextView tv_price;
		TextView tv_goods_name;
		ImageView iv_image;
		LinearLayout ll_goods_add;
		LinearLayout ll_goods;
		JSONObject jsons = null;
	}


	/**
	 * Adapter over one brand's or category's sub list, passed in by the first-level listeners;
	 * getItem returns null, so clicks use the row tag.
	 */
	public class SecondMenuListAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		ArrayList<SubCategory> subcategory = null;

		public SecondMenuListAdapter(Context context,
				ArrayList<SubCategory> subcategory) {
			layoutInflater = LayoutInflater.from(context);
			this.subcategory = subcategory;
		}

		@Override
		public int getCount() {
			return subcategory.size();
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
			SonItemView itemView;
			if (convertView == null) {
				itemView = new SonItemView();
				convertView = layoutInflater.inflate(R.layout.item_son_menu,
						null);
				itemView.tv_son_munu = (TextView) convertView
						.findViewById(R.id.tv_son_munu);

				convertView.setTag(itemView);
			} else {
				itemView = (SonItemView) convertView.getTag();
			}
			itemView.subCategory = subcategory.get(position);
			// The three leading spaces indent sub rows under their first-level entry.
			itemView.tv_son_munu.setText("   "
					+ itemView.subCategory.subCategoryName);
			return convertView;
		}

	}

	/**
	 * Reads the outer category list on each call, so it must not be null while the list is shown.
	 * selectedPosition starts at -1 so no row is highlighted.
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

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setSelectedPosition(int pos) {
			selectedPosition = pos;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CatgParsItemView itemView;
			if (convertView == null) {
				itemView = new CatgParsItemView();
				convertView = layoutInflater.inflate(
						R.layout.item_parents_menu, null);
				itemView.tvLayout = (LinearLayout) convertView
						.findViewById(R.id.LineLayParsItem);
				itemView.tv_parents_munu = (TextView) convertView
						.findViewById(R.id.tv_parents_munu);

				convertView.setTag(itemView);
			} else {

				itemView = (CatgParsItemView) convertView.getTag();
			}
			itemView.category = category.get(position);
			itemView.tv_parents_munu.setText(" "
					+ itemView.category.categoryName);
			// The highlight is shown through the selected and pressed states, and every reused row
			// resets both.
			if (selectedPosition == position) {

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
	 * Brand counterpart of CatgFMenuListAdapter, reading the outer business list.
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

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		public void setSelectedPosition(int pos) {
			selectedPosition = pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BusParsItemView itemView;
			if (convertView == null) {
				itemView = new BusParsItemView();
				convertView = layoutInflater.inflate(
						R.layout.item_parents_menu, null);
				itemView.tvLayout = (LinearLayout) convertView
						.findViewById(R.id.LineLayParsItem);
				itemView.tv_parents_munu = (TextView) convertView
						.findViewById(R.id.tv_parents_munu);

				convertView.setTag(itemView);
			} else {
				itemView = (BusParsItemView) convertView.getTag();
			}

			Business busin = business.get(position);
			itemView.tv_parents_munu.setText(" " + busin.businessName);
			itemView.business = busin;
			setSelectBGColor(position, itemView);
			return convertView;
		}

		private void setSelectBGColor(int position, BusParsItemView itemView) {
			if (selectedPosition == position) {
				itemView.tv_parents_munu.setSelected(true);
				itemView.tv_parents_munu.setPressed(true);
			} else {
				itemView.tv_parents_munu.setSelected(false);
				itemView.tv_parents_munu.setPressed(false);
			}
		}
	}

    /**
     * Builds the category tree from the "category" string in the reply. If that string can't be
     * parsed, ja stays null and ja.length() throws into the outer catch, which makes the method
     * return null. An empty array gives an empty list with no "all" entry. Any missing key or
     * non-numeric sort id also returns null.
     */
    private ArrayList<Category> parseCategory(JSONObject json) {
		ArrayList<Category> result = null;
		try {
			result = new ArrayList<Category>();
			JSONObject jo = json;
			JSONArray ja = null;
			try {
				ja = new JSONArray(jo.getString("category"));
			} catch (Exception e) {
				Log.i(TAG, "JSONArray-build-Exception");
				e.printStackTrace();
			}
			Log.i(TAG, "parseCategory-size=" + ja.length());
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				// An "all goods" category with an empty id and sort id "0" is added ahead of the
				// first real one.
				if (i == 0) {

					Category cg = new Category();
					cg.categoryId = "";
					cg.categoryName = getString(R.string.CkGoods_all_goods);
					cg.categoryParentId = "0";
					cg.categorySortId = "0";
					result.add(cg);
				}

				Category cg = new Category();
				cg.categoryId = jo.getString("categoryId");
				cg.categoryName = jo.getString("categoryName");
				cg.categoryParentId = jo.getString("categoryParentId");
				cg.categorySortId = jo.getString("categorySortId");
				JSONArray subja = new JSONArray(jo.getString("subCategory"));
				// Every category gets its own "all goods" sub entry with an empty id, which
				// SecdMenuListOnItemClickListener treats as row 0.
				SubCategory scg = new SubCategory();
				scg.subCategoryId = "";
				scg.subCategoryName = getString(R.string.CkGoods_all_goods);
				scg.subCategorySortId = "0";
				cg.subcategory.add(scg);

				for (int j = 0; j < subja.length(); j++) {
					jo = subja.getJSONObject(j);
					SubCategory scg1 = new SubCategory();
					scg1.subCategoryId = jo.getString("subCategoryId");
					scg1.subCategoryName = jo.getString("subCategoryName");
					scg1.subCategoryParentId = jo
							.getString("subCategoryParentId");
					scg1.subCategorySortId = jo.getString("subCategorySortId");
					cg.subcategory.add(scg1);
				}
				sortCategorySubCategory(cg);
				result.add(cg);
			}
			sortCategory(result);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	} 

	/**
	 * A sub entry named like the "all goods" string sorts first; the rest sort by numeric sort id
	 * in ascending order, so ids "3" and "1" come out as 1, 3.
	 */
	private void sortCategorySubCategory(Category cg) {
		Comparator<SubCategory> subCategory = new Comparator<SubCategory>() {

			@Override
			public int compare(SubCategory lhs, SubCategory rhs) {
				int i = 0;
				if (lhs.subCategoryName
						.equals(getString(R.string.CkGoods_all_goods))) {
					i = -1;
				} else if (rhs.subCategoryName
						.equals(getString(R.string.CkGoods_all_goods))) {
					i = 1;
				} else {
					int intLhs = Integer.parseInt(lhs.subCategorySortId);
					int intRhs = Integer.parseInt(rhs.subCategorySortId);
					if (intLhs != intRhs) {
						i = intLhs - intRhs;
					}
				}
				return i;
			}
		};
		Collections.sort(cg.subcategory, subCategory);
	}

	/**
	 * Sorts by numeric sort id, ascending. Collections.sort is stable, so the added entry with "0"
	 * stays ahead of real categories that also use 0.
	 */
	private void sortCategory(ArrayList<Category> result) {
		Comparator<Category> categoryComparator = new Comparator<Category>() {
			@Override
			public int compare(Category lhs, Category rhs) {
				int s1 = Integer.parseInt(lhs.categorySortId);
				int s2 = Integer.parseInt(rhs.categorySortId);
				return s1 == s2 ? 0 : s1 - s2;
			}
		};
		Collections.sort(result, categoryComparator);
	}

    /**
     * Same build as parseCategory for brands: "business" holds the brands, each brand's "category"
     * array becomes its sub list, and an added "all goods" brand and sub entry come first. Any
     * failure returns null.
     */
    private ArrayList<Business> parseBusiness(JSONObject json) {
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
	 * Ascending by numeric brand sort id; equal ids keep their order.
	 */
	private void sortBussiness(ArrayList<Business> result) {
		Comparator<Business> bussinessComparator = new Comparator<Business>() {

			@Override
			public int compare(Business lhs, Business rhs) {

				int s1 = Integer.parseInt(lhs.businessSortId);
				int s2 = Integer.parseInt(rhs.businessSortId);
				return s1 == s2 ? 0 : s1 - s2;
			}
		};
		Collections.sort(result, bussinessComparator);
	}

	/**
	 * Same ordering as sortCategorySubCategory, applied to a brand's sub list.
	 */
	private void sortBussSubCategory(Business bs) {
		Comparator<SubCategory> subCategoryComparator = new Comparator<SubCategory>() {

			@Override
			public int compare(SubCategory lhs, SubCategory rhs) {
				int i = 0;
				if (lhs.subCategoryName
						.equals(getString(R.string.CkGoods_all_goods))) {
					i = -1;
				} else if (rhs.subCategoryName
						.equals(getString(R.string.CkGoods_all_goods))) {
					i = 1;
				} else {
					int s1 = Integer.parseInt(lhs.subCategorySortId);
					int s2 = Integer.parseInt(rhs.subCategorySortId);
					i = s1 == s2 ? 0 : s1 - s2;
				}
				return i;
			}
		};
		Collections.sort(bs.subcategory, subCategoryComparator);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG, "CkGoodsActivity requestCode=" + requestCode
				+ ",resultCode=" + resultCode + ",data=" + data);
		switch (requestCode) {
		case RESULT_ADD_GOODS:
			if (resultCode == RESULT_OK) {
				int addproductid = 0;
				JSONArray freshJsonArray = new JSONArray();
				// The product page reports the added product as "add_goods_id"; a missing extra
				// leaves 0, and a non-numeric value throws from parseInt.
				if (null != data) {
					String addid = data.getStringExtra("add_goods_id");
					if (null != addid) {
						addproductid = Integer.parseInt(addid);
					}
				}
				// The matching product is dropped from the loaded list and the success flag is
				// set. With loaded ids 5, 8 and 9 and "8" returned, the list becomes 5, 9.
				// listjson and length are left as they were.
				if (addproductid > 0) {
					try {
						for (int i = 0; i < allJsonArray.length(); i++) {
							JSONObject json = allJsonArray.getJSONObject(i);
							int id = json.getInt("id");
							if (id == addproductid) {
								addgoodSuc = true;
								Log.i("addGood", "id=" + id + ",i=" + i);
							} else {
								freshJsonArray.put(json);
							}
						}
						allJsonArray = freshJsonArray;
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Last scroll state seen. Its starting value 0 equals SCROLL_STATE_IDLE, so images load on the
	 * first layout.
	 */
	int viewStatus = 0;
	/**
	 * Inner list of the pull-to-refresh view; it stays null until addGoodsListView shows a
	 * non-empty list.
	 */
	ListView actualListView = null;
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			viewStatus = scrollState;
			// When scrolling stops, the visible rows are rebound so they load their images.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
}
