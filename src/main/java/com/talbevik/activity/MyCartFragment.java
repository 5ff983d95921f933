/*
 * Shows the user's shopping cart. A background task fetches the cart, and the per-store JSON it
 * returns is flattened into one row per product, with that product's gift and sale add-ons
 * attached. The rows go into a list whose checkboxes drive a running total and the JSON payload
 * handed to order confirmation. Every task reports back through one handler, which clears the
 * matching task field, updates state and often reloads the cart. Checked state and line prices sit
 * in two maps keyed by cart line id. When the cart is empty, recommended products appear three to
 * a page, taken from a cached preference or fetched.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.ClearShopCartByProductIdTask;
import com.talbevik.task.ClearShopCartTask;
import com.talbevik.task.GainCartListTask;
import com.talbevik.task.GetTodayRecommedTask;
import com.talbevik.task.ModifyProductNumTask;
import com.talbevik.task.SetProductNumTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.GoodNumerDialog;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCartFragment extends BaseFragment {
	/**
	 * Request code passed when the product detail screen is started from a cart row or a
	 * recommendation cell.
	 */
	private static final int RESULT_ADD_CART = 3;
	private PullToRefreshListView ll_pullview = null;
	private ListView actualListView = null;
	private LinearLayout viewTop = null, viewBottom = null;
	private LinearLayout ll_back = null;
	private TextView tv_top_title = null;
	private Button btn_pay_bill = null, btn_pay_del = null;
	private CheckBox cbSelectAll = null;
	private TextView tvPrice = null, tv_total = null, tv_free_shipping = null;
	private LinearLayout ll_right_title = null;
	private TextView tv_right_title = null;
	private LinearLayout ll_null_product, ll_cart_products, ll_recommend_products;
	private TextView tv_null_info;
	private ViewPager vp_product;
	private LinearLayout ll_product_points;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private CartListAdapter adapter = null;
	private ArrayList<ProductItemView> lstItemView = null;
	/**
	 * Cart line id to checked flag. Entries appear only when a row, store box or select-all sets
	 * them, so an id with no entry falls back to the select-all state in setMarkCheckedState.
	 */
	private HashMap<String, Boolean> itemCheckedStatus = new HashMap<String, Boolean>();
	/**
	 * Mirrors the select-all checkbox; its change listener writes it on every toggle.
	 */
	private boolean isAllChecked = false;
	/**
	 * Comma-terminated list of checked line ids rebuilt by updateTotalPrice, such as "12,15,". The
	 * delete button trims the last comma before sending it.
	 */
	private String delProId = "";
	/**
	 * Comma-joined goodsid of every cart entry in response order, built by getProductsId from each
	 * full cart load and sent with checkout tracking and the confirmation intent.
	 */
	private String productsId = "";
	/**
	 * True while the cart is in edit mode: rows show their quantity controls and the delete button
	 * replaces the pay button.
	 */
	private boolean isEdit = false;
	/**
	 * Set in onCreateView to the fragment that most recently built its view.
	 */
	public static MyCartFragment instance = null;
	/**
	 * Set when the fragment becomes visible, so that a later hide cancels tasks only if a visible
	 * phase came first.
	 */
	public boolean TAG_VISIBLE = false;

	/**
	 * Rebuilt by every updateTotalPrice call and null before the first one; the pay button treats
	 * null the same as an empty array.
	 */
	private JSONArray checkedCartArray = null;// 存放被选中的item的信息
	private JSONArray shoppingCartJsonArray = new JSONArray();
	/**
	 * Cart line id to that line's price including sale add-ons. recordProductPrice overwrites
	 * entries on each load and never removes them, so only ids that are also checked in
	 * itemCheckedStatus reach the total.
	 */
	private HashMap<String, Double> productPrice = new HashMap<String, Double>();
	/**
	 * Store id to the header checkbox on that store's first row, filled while rows are bound and
	 * cleared by initStatus.
	 */
	HashMap<String, CheckBox> storeCheckBoxContainer =new HashMap<String, CheckBox>();

	private SharedPreferencesHelper sharedPreferencesHelper;

	/**
	 * Each task field is non-null while its task runs; the matching run method will not start a
	 * second one, and the handler nulls the field when a result arrives.
	 */
	private GainCartListTask getGainCartListTask = null;
	private ModifyProductNumTask modifyProductNumTask = null;
	private ClearShopCartByProductIdTask clearShopCartByProductIdTask = null;
	private SetProductNumTask setProductNumTask = null;
	private ClearShopCartTask clearShopCartTask = null;

	private ArrayList<CartItem> cartItemList = new ArrayList<CartItem>();
	private GetTodayRecommedTask getTodayRecommedTask = null;
	/**
	 * Single-thread pool used only by the recommendation task; showNullView makes a new one if
	 * this one was shut down.
	 */
	private ExecutorService threadPool = Executors.newSingleThreadExecutor();

	private int IsEnableUseECoupon =0;

	/**
	 * Every task posts its result here. msg.obj, when present, is parsed as JSON first, and any
	 * exception in a case, including a missing key, falls to the catch that shows the timeout
	 * toast and cancels all tasks.
	 */
	private Handler cartHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonObject = null;
			try {
				// With no obj, jsonObject stays null, so the cases that read it would throw into
				// the catch below.
				if (msg.obj != null)
					jsonObject = new JSONObject(msg.obj.toString());
				switch (msg.what) {
				// Code 0 closes the dialog, shows the timeout toast and cancels every running
				// task.
				case 0:
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 180:
					ProgressDialogOperate.dismissProgressDialog();
					getGainCartListTask = null;
					// productsId is taken from the same payload before the rows are rebuilt, so
					// checkout uses ids from the latest load.
					getProductsId(jsonObject);
					getGainCartListSuccess(jsonObject);
					break;
				case 181:
					ProgressDialogOperate.dismissProgressDialog();
					getGainCartListTask = null;
					// Code 181 empties the rows and selection without reading the payload, then
					// redraws the empty list.
					initStatus();
					adapter.notifyDataSetChanged();
					break;
				case 186:
					ProgressDialogOperate.dismissProgressDialog();
					modifyProductNumTask = null;
					// The quantity step reply carries the cart data itself, so the rows are
					// rebuilt straight from it without another load.
					getGainCartListSuccess(jsonObject);
					break;
				case 187:
					ProgressDialogOperate.dismissProgressDialog();
					modifyProductNumTask = null;
					// The server's Message text is shown as it stands.
					Toast.makeText(mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					break;
				case 200:
					ProgressDialogOperate.dismissProgressDialog();
					clearShopCartByProductIdTask = null;
					// Nulling the load task before initValue lets runGetGainCartListTask start a
					// fresh load even if an earlier load's reference is still held.
					getGainCartListTask = null;
					initValue();
					Toast.makeText(mContext,
							getString(R.string.cart_delete_seccuss),
							Toast.LENGTH_SHORT).show();
					break;
				case 201:
					ProgressDialogOperate.dismissProgressDialog();
					clearShopCartByProductIdTask = null;
					Toast.makeText(mContext,
							getString(R.string.cart_delete_fail),
							Toast.LENGTH_SHORT).show();
					break;
				case 202:
					ProgressDialogOperate.dismissProgressDialog();
					clearShopCartTask = null;
					// Same order as the single-line delete: clear both task fields, then reload
					// the whole cart.
					getGainCartListTask = null;
					Toast.makeText(mContext,
							getString(R.string.cart_del_all_seccuss),
							Toast.LENGTH_SHORT).show();
					initValue();
					break;
				case 203:
					ProgressDialogOperate.dismissProgressDialog();
					clearShopCartTask = null;
					Toast.makeText(mContext,
							getString(R.string.cart_del_all_fail),
							Toast.LENGTH_SHORT).show();
					break;
				case 204:
					ProgressDialogOperate.dismissProgressDialog();
					setProductNumTask = null;
					// A successful absolute quantity change is followed by a full reload rather
					// than a local update.
					getGainCartListTask = null;
					Toast.makeText(mContext,
							getString(R.string.cart_num_seccuss),
							Toast.LENGTH_SHORT).show();
					initValue();
					break;
				case 205:
					ProgressDialogOperate.dismissProgressDialog();
					setProductNumTask = null;
					Toast.makeText(mContext, getString(R.string.cart_num_fail),
							Toast.LENGTH_SHORT).show();
					break;
				case 103:
					// Code 103 is the recommendation reply; it does not touch the progress dialog.
					handTodayRecommendTaks(jsonObject);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	};

	/**
	 * Walks Data, an array of stores each holding a CartList, and joins every entry's goodsid with
	 * commas, with no filtering by type. A comma follows each entry except the last entry of the
	 * last store: stores [a,b] and [c] give "a,b,c". On a JSON error, productsId keeps whatever
	 * was appended before the failure.
	 */
	private void getProductsId(JSONObject jsonObject) {
		StringBuilder json = new StringBuilder();
		try {
			String data = jsonObject.getString("Data");
			// An empty Data string leaves productsId as "".
			if (null != data && data.length() > 0) {
				JSONArray allData = new JSONArray(data);

				for (int i = 0; i < allData.length(); i++) {
					JSONArray cartList = allData.getJSONObject(i)
							.getJSONArray("CartList");

					for (int j = 0; j < cartList.length(); j++) {
						json.append(cartList.getJSONObject(j).getString(
								"goodsid"));
						if (allData.length() - 1 != i
								|| cartList.length() - 1 != j)
							json.append(',');
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		productsId = json.toString();
	}
	
	/**
	 * Rebuilds cartItemList from Data. A type "1" entry becomes a row. A type "2" entry is added
	 * to the gift array, and a type "3" entry to the sale array, of every row whose ID equals its
	 * parentid. Children are matched only against rows already added, so a child listed before its
	 * parent is dropped, and other types are ignored.
	 */
	private void getGainCartListSuccess(JSONObject jsonObject) {
		if (cartItemList.size() > 0) {
			cartItemList.clear();
		}
		try {
			String data = jsonObject.getString("Data");
			if (null != data && data.length() > 0) {
				JSONArray allData = new JSONArray(data);

				for (int i = 0; i < allData.length(); i++) {
					JSONObject jsonAllItemsInOneShop = allData.getJSONObject(i);
					Log.i("", "jsonAllItemsInOneShop: "+jsonAllItemsInOneShop);
					JSONArray cartList = jsonAllItemsInOneShop
							.getJSONArray("CartList");

					String name = jsonAllItemsInOneShop.getString("storeName");
					String id = jsonAllItemsInOneShop.getString("storeid");

					for (int j = 0; j < cartList.length(); j++) {
						JSONObject jsonItem = cartList.getJSONObject(j);
						if (jsonItem.getString("type").equals("1")) {
							CartItem item = new CartItem();
							item.storeName = name;
							item.goodJson = jsonItem;
							item.storeID = id;
							item.ID = jsonItem.getString("id");
							// The store header shows only on the row built from the store's first
							// CartList entry; if that entry is a gift or sale line, none of the
							// store's rows shows it.
							if (j > 0) {
								item.showStoreInfo = false;
							} else {
								item.showStoreInfo = true;
							}
							cartItemList.add(item);
						} else if (jsonItem.getString("type").equals("2")) {
							String parentid = jsonItem.getString("parentid");
							// The search covers rows of every store seen so far, not only the
							// current one.
							for (int k = 0; k < cartItemList.size(); k++) {
								if (parentid.equals(cartItemList.get(k).ID)) {
									cartItemList.get(k).giftJsonArray
											.put(jsonItem);
								}
							}
						} else if (jsonItem.getString("type").equals("3")) {
							String parentid = jsonItem.getString("parentid");
							for (int k = 0; k < cartItemList.size(); k++) {
								if (parentid.equals(cartItemList.get(k).ID)) {
									cartItemList.get(k).saleJsonArray
											.put(jsonItem);
								}
							}
						}
					}
				}
				// The list is redrawn here only when Data is non-empty; the empty case is handled
				// by showNullView below.
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure replaces the list with an empty one and clears select-all, so the
			// code below shows the empty view.
			cartItemList = new ArrayList<CartItem>();
			adapter.notifyDataSetChanged();
			cbSelectAll.setChecked(false);
		}
		// Prices and the total are recomputed after every load, including a failed one, before the
		// refresh indicator is reset and the list or empty view is chosen.
		recordProductPrice();	
		updateTotalPrice();
		ll_pullview.onRefreshComplete();
		if (cartItemList.size() <= 0) {
			showNullView();
		} else {
			ll_cart_products.setVisibility(View.VISIBLE);
			ll_null_product.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the empty-cart panel. Any cached recommendation string is used as stored, and the
	 * fetch runs only when the preference returns null.
	 */
	private void showNullView() {
		ll_null_product.setVisibility(View.VISIBLE);
		ll_cart_products.setVisibility(View.GONE);
		try {
			String products = SharedPreferencesHelper.getInstance(mContext)
					.getStringValue("today_recomend_good");
			if (products != null) {
				JSONArray recommendProductJA = new JSONArray(products);
				vp_product.setAdapter(new RecommendProductsAdapter(
						recommendProductJA));
				vp_product
						.setOnPageChangeListener(new RecommendProductsPageChangeListener(
								recommendProductJA));
				ll_recommend_products.setVisibility(View.VISIBLE);
			} else {
				// The pool is recreated if needed, because the task runs on it through
				// executeOnExecutor.
				if (threadPool == null || threadPool.isShutdown()) {
					threadPool = Executors.newSingleThreadExecutor();
				}
				runGetTodayRecommendTaks();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the recommendation fetch on the single-thread pool only when none is pending; its
	 * reply arrives as code 103.
	 */
	private void runGetTodayRecommendTaks() {
		if (getTodayRecommedTask == null) {
			getTodayRecommedTask = new GetTodayRecommedTask(mContext,
					cartHandler);
			getTodayRecommedTask.executeOnExecutor(threadPool,
					new String[] { "" });
		}
	}
	
	/**
	 * Accepts the reply only when ResultCode is "1000" and Data is neither empty nor the text
	 * "null"; otherwise it toasts Message and leaves the pager unchanged. getJSONArray throws if
	 * Data is not an array, and the handler's catch takes that. A non-empty array fills the pager
	 * and is cached with the current time for the next empty cart.
	 */
	private void handTodayRecommendTaks(JSONObject value) throws JSONException {
		getTodayRecommedTask = null;
		if (!value.getString("ResultCode").equals("1000")
				|| value.getString("Data").equalsIgnoreCase(
						"null")
				|| value.getString("Data").length() <= 0) {
			Toast.makeText(mContext,
					value.getString("Message"),
					Toast.LENGTH_SHORT).show();
			return;
		}
		JSONArray recommendProductJA = new JSONArray();
		recommendProductJA = value.getJSONArray("Data");
		if (recommendProductJA == null || recommendProductJA.length() == 0) {
			ll_recommend_products.setVisibility(View.GONE);
		} else {
			vp_product.setAdapter(new RecommendProductsAdapter(
					recommendProductJA));
			vp_product
					.setOnPageChangeListener(new RecommendProductsPageChangeListener(
							recommendProductJA));
			ll_recommend_products.setVisibility(View.VISIBLE);
			sharedPreferencesHelper.putStringValue("today_recomend_good",
					recommendProductJA.toString());
			sharedPreferencesHelper.putLongValue("today_recomend_time",
					System.currentTimeMillis());
		}
	}
	
	/**
	 * For each row, price = currentPrice × goodsnum plus the sum of its sale add-ons; gifts add
	 * nothing. Example: price "12.5", goodsnum "2" and one sale line "3" × "1" give 25 + 3 = 28. A
	 * JSON error stops the loop but keeps the prices already stored, while a non-numeric string
	 * makes Double.valueOf throw NumberFormatException out to the caller.
	 */
	private void recordProductPrice() {
		try {
			for (int i = 0; i < cartItemList.size(); i++) {
				JSONObject json = cartItemList.get(i).goodJson;
				String goodsid = json.getString("goodsid");
				String currentPrice = json.getString("currentPrice");
				String goodsNum = json.getString("goodsnum");
				double dPrice = Double.valueOf(currentPrice)
						* Double.valueOf(goodsNum);// 一个商品总价
				String id = json.getString("id");
				double haveGift = getProductPrice(cartItemList.get(i).saleJsonArray);
				dPrice = dPrice + haveGift;

				productPrice.put(id, dPrice);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 刷新动态价格 */
	private void setPriceVisible(boolean isVisible) {
		// Shows or hides the quantity controls on every row holder collected in lstItemView.
		for (int i = 0; i < lstItemView.size(); i++) {
			if (isVisible) {
				lstItemView.get(i).llDynamicInfoLayout
						.setVisibility(View.VISIBLE);
			} else {
				lstItemView.get(i).llDynamicInfoLayout.setVisibility(View.GONE);
			}
		}
	}

	/** 更新总价 */
	private void updateTotalPrice() {
		// Walks the checked map and, for each id that is true and has a price, adds the price,
		// appends the row and its children to checkedCartArray, and appends the id to delProId.
		// The order follows HashMap iteration, not the list order.
		delProId = "";
		double dTotalPrice = 0;
		checkedCartArray = new JSONArray();
		Set<Map.Entry<String, Boolean>> set = itemCheckedStatus.entrySet();
		Iterator<Map.Entry<String, Boolean>> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String, Boolean> entry = (Map.Entry<String, Boolean>) it.next();
			String id = entry.getKey();
			Boolean isCheck = entry.getValue();
			if (isCheck && productPrice.containsKey(id)) {
				dTotalPrice += productPrice.get(id);
				// 保存选中的item信息
				getCheckedProductJson(id);
				delProId += id+",";
			}
		}
		// This pattern drops the leading zero below 1, so 0.5 would print ".50"; the middle branch
		// prepends "0" to give "0.50". A total of 28 prints "28.00", and exactly 0 is written out
		// as "0.00".
		DecimalFormat df = new DecimalFormat("########.00");
		if (dTotalPrice == 0) {
			tvPrice.setText(getString(R.string.SortSaleActivity_unit_yuan) + "0.00");
		} else if (dTotalPrice < 1) {
			tvPrice.setText(getString(R.string.SortSaleActivity_unit_yuan) + "0" +df.format(dTotalPrice));
		} else {
			tvPrice.setText(getString(R.string.SortSaleActivity_unit_yuan) + df.format(dTotalPrice));
		}
	}

	/**
	 * Adds every row whose id matches, followed by its gifts and then its sale lines, in that
	 * order, to the checkout payload.
	 */
	private void getCheckedProductJson(String id) {
		try {
			for (int i = 0; i < cartItemList.size(); i++) {
				JSONObject json = cartItemList.get(i).goodJson;
				String goodsid = json.getString("goodsid");
				String idtmp = json.getString("id");
				if (idtmp.equals(id)) {
					checkedCartArray.put(json);
					getCheckedGiveProductJson(cartItemList.get(i).giftJsonArray);
					getCheckedSaleProductJson(cartItemList.get(i).saleJsonArray);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies each sale add-on of a checked row into the payload.
	 */
	private void getCheckedSaleProductJson(JSONArray saleJsonArray) {
		try {
			for (int i = 0; i < saleJsonArray.length(); i++) {
				checkedCartArray.put(saleJsonArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each gift of a checked row into the payload.
	 */
	private void getCheckedGiveProductJson(JSONArray giftJsonArray) {
		try {
			for (int i = 0; i < giftJsonArray.length(); i++) {
				checkedCartArray.put(giftJsonArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sums currentPrice × goodsnum over the array; an empty array gives 0, and a JSON error
	 * returns the sum reached so far.
	 */
	private double getProductPrice(JSONArray saleJsonArray) {
		double dPrice = 0;
		try {
			for (int i = 0; i < saleJsonArray.length(); i++) {
				String currentPriceSale = saleJsonArray.getJSONObject(i)
						.getString("currentPrice");

				String goodsNumSale = saleJsonArray.getJSONObject(i)
						.getString("goodsnum");
				dPrice = dPrice
						+ (Double.valueOf(currentPriceSale) * Double
								.valueOf(goodsNumSale));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dPrice;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_cart, container, false);
		// mContext and the preference helper must be set before initView and initBottom, which use
		// them for fonts, inflation and the adapter.
		mContext = getActivity();
		instance = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
		options = UILApplication.setOptions();
		imageLoader = ImageLoader.getInstance();

		// Must exist before the adapter binds rows, since every bind may add a holder to it.
		lstItemView = new ArrayList<ProductItemView>();
		// Cart data is not loaded here; initValue runs from setUserVisibleHint, and it needs
		// tvPrice and cbSelectAll, so it must follow this method.
		initView(v);
		initBottom(v);
		return v;
	}

	private void initView(View v) {
		ll_null_product = (LinearLayout) v.findViewById(R.id.ll_null_product);
		ll_recommend_products = (LinearLayout) v
				.findViewById(R.id.ll_recommend_products);
		ll_cart_products = (LinearLayout) v.findViewById(R.id.ll_cart_products);
		tv_null_info = (TextView) v.findViewById(R.id.tv_null_info);
		FontManager.setFont(tv_null_info, mContext,
				"fonts/xiyuan.ttf");
		vp_product = (ViewPager) v.findViewById(R.id.vp_product);
		ll_product_points = (LinearLayout) v
				.findViewById(R.id.ll_product_points);

		ll_pullview = (PullToRefreshListView) v
				.findViewById(R.id.pull_shopping_cart);
		// Pull gestures are off, so the list is only ever refreshed from code; the later
		// onRefreshComplete calls merely reset the widget.
		ll_pullview.setMode(PullToRefreshBase.Mode.DISABLED);
		actualListView = ll_pullview.getRefreshableView();

		adapter = new CartListAdapter();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 初始化相关//刚进入运行程序 或者刷新时
	 */
	private void initValue() {
		initStatus();
		insertCodeLoading("购物车加载");
		runGetGainCartListTask();
	}
	/**
	 * 改变状态相关
	 * **/
	private void initStatus(){
		tvPrice.setText("");
		itemCheckedStatus.clear();
		cbSelectAll.setChecked(false);
		cartItemList.clear();
		itemCheckedStatus.clear();
		storeCheckBoxContainer.clear();
	}

	/** InsertCode相关方法 */
	private void inserCodeOnClick(String title, String decrip) {
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper
					.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	/**
	 * Same user tagging as inserCodeOnClick, followed by a page-loading event.
	 */
	private void insertCodeLoading(String str) {
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper
					.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageLoading(str);
	}
	
	/** Task相关方法 */
	public void refreshValue(boolean isLoginSuccess) {
		itemCheckedStatus.clear();
		cbSelectAll.setChecked(false);
		if (isLoginSuccess) {
			runGetGainCartListTask();
		} else {
			cartItemList.clear();
			adapter.notifyDataSetChanged();
			showNullView();
		}
	}

	/** 获取购物车列表 */
	private void runGetGainCartListTask() {
		// The dialog is shown even when a load is already pending, in which case no new task
		// starts and the pending reply dismisses it.
		ProgressDialogOperate.showProgressDialog(mContext, cartHandler);
		if (getGainCartListTask == null) {
			getGainCartListTask = new GainCartListTask(mContext, cartHandler);
			String[] par = new String[] { "" };
			getGainCartListTask.execute(par);
		}
	}
	/** 删除购物车中有一个或多个指定商品 */
	private void runClearShopCartByProductIdTask(String productId) {
		ProgressDialogOperate.showProgressDialog(mContext, cartHandler);
		if (clearShopCartByProductIdTask == null) {
			clearShopCartByProductIdTask = new ClearShopCartByProductIdTask(
					mContext, cartHandler);
			String[] par = new String[] { productId };
			clearShopCartByProductIdTask.execute(par);
		}
	}
	/** 修改商品数量 */
	private void runModifyPrpductNumTask(String productId, String type,
			String skuid) {
		ProgressDialogOperate.showProgressDialog(mContext, cartHandler);
		if (modifyProductNumTask == null) {
			modifyProductNumTask = new ModifyProductNumTask(mContext,
					cartHandler);
			String[] par = new String[] { productId, type, skuid };
			modifyProductNumTask.execute(par);
		}
	}
	/** 修改商品数量 */
	private void runSetPrpductNumTask(String productId, String num,
			String skuid) {
		ProgressDialogOperate.showProgressDialog(mContext, cartHandler);
		if (setProductNumTask == null) {
			setProductNumTask = new SetProductNumTask(mContext, cartHandler);
			Log.i("lihe", "num:" + num);
			String[] par = new String[] { productId, num, skuid };
			setProductNumTask.execute(par);
		}
	}
	
	/** 初始化底部栏 */
	private void initBottom(View v) {
		viewBottom = (LinearLayout) v.findViewById(R.id.view_shopping_choise);
		cbSelectAll = (CheckBox) v.findViewById(R.id.chChoise);
		btn_pay_bill = (Button) v.findViewById(R.id.btn_pay_bill);
		btn_pay_del = (Button) v.findViewById(R.id.btn_pay_del);
		btn_pay_del.setText(getString(R.string.choise_delete));
		// Delete stays hidden until edit mode, toggled in onClickRightTitle.
		btn_pay_del.setVisibility(View.GONE);
		btn_pay_bill.setText(getString(R.string.cart_commfit));
		tvPrice = (TextView) v.findViewById(R.id.tvPrice);
		tv_total = (TextView) v.findViewById(R.id.tv_total);
		tv_free_shipping = (TextView) v.findViewById(R.id.tv_free_shipping);

		/** 设置字体 */
		FontManager.setFont(cbSelectAll, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tvPrice, mContext, "fonts/xiyuan.ttf");
		FontManager
				.setFont(btn_pay_bill, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_total, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_free_shipping, mContext,
				"fonts/xiyuan.ttf");

		cbSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By click time the box already holds its new state, so every row id is set to
				// that state explicitly; the redraw then makes each row checkbox follow.
				changeAllItemCheckedStatus(cbSelectAll.isChecked());
				/** 此处需要重新调用 adapter.notifyDataSetChanged();方法更新状态 */
				updateTotalPrice();
				adapter.notifyDataSetChanged();
				ll_pullview.onRefreshComplete();
			}
		});
		cbSelectAll
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						isAllChecked = isChecked;
					}
				});

		// Checkout sends the payload from the last updateTotalPrice call, so it matches what the
		// total shows.
		btn_pay_bill.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkedCartArray == null || checkedCartArray.length() <= 0) {
					// The message tells an empty cart apart from a cart with nothing checked.
					if (cartItemList.size() <= 0) {
						Toast.makeText(mContext,
								getString(R.string.please_add_cart),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext,
								getString(R.string.check_pay_goods),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					inserCodeOnClick("购物车", "结算");
					InsertCodeUtil.insertCodeProcess("shopCart_product-"+productsId, "21", null);
					Intent intent = new Intent(mContext,
							ConfirmOrderActivity.class);
					intent.putExtra("data",
							checkedCartArray.toString());
					intent.putExtra("isBuy", false);
					intent.putExtra("activityType", 3); // 购物车
					intent.putExtra("productsId", productsId);
					mContext.startActivity(intent);
				}
			}
		});

		// Sends the checked ids as one comma list, such as "12,15," trimmed to "12,15". delProId
		// is emptied after the click either way, so a second click deletes nothing until a
		// selection change rebuilds it.
		btn_pay_del.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(delProId.length()>0){
					delProId = delProId.substring(0, delProId.length()-1);
					runClearShopCartByProductIdTask(delProId);
				}else{
					Toast.makeText(mContext,
							getString(R.string.please_choise_pro),
							Toast.LENGTH_SHORT).show();
				}
				delProId = "";
			}
		});
	}

	/** 改变全选状态 */
	private void changeAllItemCheckedStatus(boolean isChecked) {
		// 将不存在的key放入,存在的key改变Value
		try {
			for (int i = 0; i < cartItemList.size(); i++) {

				JSONObject json = cartItemList.get(i).goodJson;
				String goodsid = json.getString("goodsid");
				String id = json.getString("id");
				String skuid = json.getString("skuid");
				changeOneItemCheckedStatus(id, isChecked);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 改变单个产品选中状态 */
	private void changeOneItemCheckedStatus(String id, boolean isCheck) {
		if (itemCheckedStatus.containsKey(id)) {
			itemCheckedStatus.remove(id);
		}
		itemCheckedStatus.put(id, isCheck);
	}

	/** 改变店家下边所有商品的选中状态 */
	private void changeItemCheckedStatusByStoreID(String storeID,boolean isCheck){
		Log.i("", "storeID: "+storeID);
		for(int i =0;i<cartItemList.size();i++){
				if(storeID.equals(cartItemList.get(i).storeID)){
					String id = cartItemList.get(i).ID;
					if (itemCheckedStatus.containsKey(id)) {
						itemCheckedStatus.remove(id);
					}
					itemCheckedStatus.put(id, isCheck);
				}
		}
	}
	
	/**
	 * Becoming visible records a process event and reloads the cart. Hiding cancels tasks only
	 * after a visible phase; a hide without one does nothing.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser == true) {
			TAG_VISIBLE = true;
			InsertCodeUtil.insertCodeProcess(
					"shopCart_product", "20", null);
			initValue();
		} else {
			if (TAG_VISIBLE == true) {
				TAG_VISIBLE = false;
				destroyValue();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void destroyValue() {
		stopAllTask();
	}

	/** 停止所有Task */
	private void stopAllTask() {
		if (getGainCartListTask != null) {
			getGainCartListTask.cancel(true);
			getGainCartListTask = null;
		}
		if (getTodayRecommedTask != null) {
			getTodayRecommedTask.cancel(true);
			getTodayRecommedTask = null;
		}
		if (modifyProductNumTask != null) {
			modifyProductNumTask.cancel(true);
			modifyProductNumTask = null;
		}

		if (setProductNumTask != null) {
			setProductNumTask.cancel(true);
			setProductNumTask = null;
		}

		if (clearShopCartByProductIdTask != null) {
			clearShopCartByProductIdTask.cancel(true);
			clearShopCartByProductIdTask = null;
		}

		if (clearShopCartTask != null) {
			clearShopCartTask.cancel(true);
			clearShopCartTask = null;
		}
	}

	/**
	 * Returns the stored flag for the id, or the select-all state when there is none, so rows
	 * bound after select-all are checked.
	 */
	private boolean setMarkCheckedState(String id) {

		// 一开始没有选项
		if (itemCheckedStatus == null) {
			return cbSelectAll.isChecked();
		} else if (itemCheckedStatus.containsKey(id)) {
			return itemCheckedStatus.get(id);
		} else {
			return cbSelectAll.isChecked();
		}
	}
	
	/**
	 * Returns false for every shop id.
	 */
	private boolean getShopSeclectStatus(String shopID){
		
		return false;
	}

	/** 改变减数量按钮状态 */
	private void changeBtnMinusImage(EditText et_num, ImageButton ib_minus) {
		if (et_num.getText().toString().equals("1")) {
			ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
		} else {
			ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
		}
	}

	/** 更新选取CheckBox 状态 */
	private void updateSelectAllCheckBoxStatus() {
		int notCheckedNum = 0;
		int checkedNum = 0;
		Set<Map.Entry<String, Boolean>> set = itemCheckedStatus.entrySet();
		Iterator<Map.Entry<String, Boolean>> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String, Boolean> entry = (Map.Entry<String, Boolean>) it.next();
			if(entry.getValue() == true){
				checkedNum++;
			}else{
				notCheckedNum++;
			}	
		}
		if(cartItemList.size() == notCheckedNum){
			cbSelectAll.setChecked(false);
		}
		if(cartItemList.size() == checkedNum){
			cbSelectAll.setChecked(true);
		}
	}

	/** 打开商品详情界面 */
	private void openGoodsDetailActivity(String productId) {
		Intent intent = new Intent(mContext, GoodsDetailActivity.class);
		inserCodeOnClick("购物车",
				"product" + "-" + productId);
		intent.putExtra("id", productId);//ProductId
		startActivityForResult(intent, RESULT_ADD_CART);
	}

	/** 对右上角按钮进行点击事件 */
	public void onClickRightTitle(TextView title, boolean isInViewMode) {//点击事件
		if (isInViewMode) {
			title.setText(getString(R.string.cart_edit));
			isEdit = false;
			btn_pay_del.setVisibility(View.GONE);
			btn_pay_bill.setVisibility(View.VISIBLE);
		} else {
			title.setText(getString(R.string.cart_edit_gone));
			title.setFocusable(true);
			title.requestFocus();
			isEdit = true;
			btn_pay_del.setVisibility(View.VISIBLE);
			btn_pay_bill.setVisibility(View.GONE);
			FontManager.setFont(btn_pay_del, mContext,
					"fonts/xiyuan.ttf");
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Tag values for recycled row views; the adapter only ever writes and checks the product type.
	 */
	private class ItemType {
		public static final int TYPE_BLANK = 0;
		public static final int TYPE_SHOPPINGINFO = 1;
		public static final int TYPE_PRODUCT_TYPE = 2;
	}

	/**
	 * Stored as a row view's tag so a recycled view can be recognised and its holder reused
	 * without new lookups.
	 */
	private class ItemTag {
		int type;
		ProductItemView item;
	}
	
	/**
	 * One type "1" cart line, with its gift (type "2") and sale (type "3") children attached by
	 * getGainCartListSuccess.
	 */
	private class CartItem{
		boolean showStoreInfo;
		String storeName;
		String ID;
		String storeID;
		JSONObject goodJson;
		JSONArray giftJsonArray = new JSONArray();
		JSONArray saleJsonArray = new JSONArray();
	}

	/**
	 * View holder for one cart row, including the store header shown on a store's first row.
	 */
	private class ProductItemView {
		LinearLayout llProduct, ll_product_detail;
		CheckBox cbSelect;
		ImageView ivGoodInfo;
		TextView tvGoodInfo;
		LinearLayout llStaticInfoLayout;
		TextView tvGoodSizeTextView;
		TextView tvGoodColorTextView;
		TextView tvGoodPriceTextView;
		TextView tvGoodAmountTextView;
		TextView tvGoodGiftTextView;
		TextView tvGoodPackage;
		LinearLayout llGiftInfo;
		LinearLayout llDynamicInfoLayout;
		ImageButton ib_add, ib_minus, ib_del;
		EditText et_num;
		ImageView ll_null_wishes, img_quan;
		TextView tvGiftTextView;
		List<GiftInfoView> lstGiftInfoView;
		LinearLayout ll_shop_info;
		CheckBox cb_store_select;
		TextView tv_store_name;
	}

	private class GiftInfoView {
		LinearLayout llGift;
		ImageView ivGiftImageView;
		TextView tvGiftTextView;
		TextView tvGiftCountTextView;
	}

	/** 商品列表适配器 */
	private class CartListAdapter extends BaseAdapter {
		private int count = 0;
		private int countAll = 0;
		/**
		 * Reassigned on every bind to the holder of the row being bound.
		 */
		ProductItemView itemView = null;
		ArrayList<String> selectedStoreName = new ArrayList<String>();

		@Override
		public int getCount() {
			// Also keeps the row count that caps how many holders lstItemView collects.
			count = cartItemList.size();
			countAll = count;
			return count;
		}

		@Override
		public Object getItem(int position) {
			return cartItemList.get(position).goodJson;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/** 循环调用所有类 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View productitem = addProductView(position, convertView);
			// 返回最后要刷新的视图
			return productitem;
		}
		/** 加载商品类 */
		private View addProductView(int position, View convertView) {
			// A recycled view is reused only if its tag marks it as a product row; otherwise a new
			// row is inflated and its holder filled.
			if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_PRODUCT_TYPE)) {
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.item;
			} else {
				itemView = new ProductItemView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_cart_good, null);
				// 店家信息->商品商家信息
				itemView.ll_shop_info = (LinearLayout) convertView.findViewById(R.id.ll_shop_info);
				itemView.cb_store_select = (CheckBox) convertView.findViewById(R.id.cb_store_select);
				itemView.tv_store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
				// 商品信息
				itemView.llProduct = (LinearLayout) convertView.findViewById(R.id.ll_product);
				itemView.ll_product_detail = (LinearLayout) convertView.findViewById(R.id.ll_product_detail);
				itemView.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
				itemView.ivGoodInfo = (ImageView) convertView.findViewById(R.id.iv_good_info);
				itemView.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
				itemView.tvGoodInfo = (TextView) convertView.findViewById(R.id.tv_good_info);
				itemView.llStaticInfoLayout = (LinearLayout) convertView.findViewById(R.id.ll_good_static_info);
				itemView.tvGoodSizeTextView = (TextView) convertView.findViewById(R.id.tv_good_size);
				itemView.tvGoodColorTextView = (TextView) convertView.findViewById(R.id.tv_good_color);
				itemView.tvGoodPriceTextView = (TextView) convertView.findViewById(R.id.tv_good_prices);
				itemView.tvGoodAmountTextView = (TextView) convertView.findViewById(R.id.tv_good_amount);
				itemView.tvGoodGiftTextView = (TextView) convertView.findViewById(R.id.tv_good_gift);
				itemView.tvGoodPackage = (TextView) convertView.findViewById(R.id.tv_good_package);
				itemView.llDynamicInfoLayout = (LinearLayout) convertView.findViewById(R.id.ll_good_dynamic_info);
				// Hidden by default; each bind then shows it or hides it according to isEdit.
				itemView.llDynamicInfoLayout.setVisibility(View.GONE);
				itemView.ib_minus = (ImageButton) convertView.findViewById(R.id.ib_minus);
				itemView.ib_add = (ImageButton) convertView.findViewById(R.id.ib_add);
				itemView.et_num = (EditText) convertView.findViewById(R.id.et_num);
				// Not focusable, so a tap opens the number dialog instead of the keyboard.
				itemView.et_num.setFocusable(false);
				itemView.ib_del = (ImageButton) convertView.findViewById(R.id.ib_del);
				itemView.llGiftInfo = (LinearLayout) convertView.findViewById(R.id.ll_gift_list);
				itemView.lstGiftInfoView = new ArrayList<GiftInfoView>();
				itemView.tvGiftTextView = (TextView) convertView.findViewById(R.id.tv_good_gift_text);
				// 设置字体
				FontManager.setFont(itemView.tvGiftTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.et_num, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tvGoodSizeTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tvGoodColorTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tvGoodPriceTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tvGoodAmountTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tvGoodGiftTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tvGoodInfo, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tvGoodPackage, mContext,
						"fonts/xiyuan.ttf");

		
				ItemTag tag = new ItemTag();

				tag.type = ItemType.TYPE_PRODUCT_TYPE;
				tag.item = itemView;
				convertView.setTag(tag);
			}
			try {
				final CartItem cartItem =cartItemList.get(position);
				final JSONObject json = cartItem.goodJson;				
				// A missing key throws here, and the catch below skips the rest of the binding,
				// leaving that row with whatever a recycled view last showed.
				String type = json.getString("type");
				// 商品类数据结构
				String img_url = json.getString("img_url");
				String zhaiyao = json.getString("title");
				String currentPrice = json.getString("currentPrice");
				String goodsNum = json.getString("goodsnum");
				final String productId = json.getString("goodsid");
				
				final String id = json.getString("id");
				final String skuiId = json.getString("skuid");
				String stock = json.getString("stock");// 库存
				String color_title = json.getString("color_title");
				String unit_id = json.getString("unit_id");// 尺寸空：0 有 !0
				String unit_basetitle = json.getString("unit_basetitle");
				String unit_title = json.getString("unit_title");
				String color_id = json.getString("color_id");// 0 没有颜色
				String color_basetitle = json.getString("color_basetitle");
				String color_title2 = json.getString("color_title");
				String package_id = json.getString("package_id");
				String package_title = json.getString("package_title");
				String package_basetitle = json.getString("package_basetitle");
				
				//是否可用电子券
				if (json.has("IsEnableUseECoupon") && json.getInt("IsEnableUseECoupon")==1){
					IsEnableUseECoupon=1;
					itemView.img_quan.setVisibility(View.VISIBLE);
				} else {
					itemView.img_quan.setVisibility(View.GONE);
				}
				if (isEdit == true) {
					itemView.llDynamicInfoLayout.setVisibility(View.VISIBLE);
				} else {
					itemView.llDynamicInfoLayout.setVisibility(View.GONE);
				}

				//把店家信息显示在每个店家下边第一个商品上,作为加标题使用
				itemView.tv_store_name.setText(cartItem.storeName);
				
				//店家框架被点击选中的时候,所有店家下边产品就被选中
				itemView.cb_store_select.setTag(cartItem.storeID);
				// A store header click applies the box's new state to every row of that store,
				// then updates select-all, the total and the redraw.
				itemView.cb_store_select.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.i("", "storeID: "+cartItem.storeID);

						boolean isChecked = ((CheckBox) v).isChecked();
						Log.i("", "isChecked: "+isChecked);
						changeItemCheckedStatusByStoreID(cartItem.storeID, isChecked);
						updateSelectAllCheckBoxStatus();

						updateTotalPrice();
						adapter.notifyDataSetChanged();
					}
				});
				if(cartItem.showStoreInfo == true){
					itemView.ll_shop_info.setVisibility(View.VISIBLE);
					// The map keeps the checkbox from the latest bind of the store's first row,
					// since recycled views move between rows.
					if(storeCheckBoxContainer.containsKey(cartItem.storeID)){
						storeCheckBoxContainer.remove(cartItem.storeID);
					}
					storeCheckBoxContainer.put(cartItem.storeID, itemView.cb_store_select);
				}else{
					itemView.ll_shop_info.setVisibility(View.GONE);
				}
				
				int[] lls = { R.id.ll_gift1, R.id.ll_gift2, R.id.ll_gift3,
						R.id.ll_gift4, R.id.ll_gift5, };
				int[] cbs = { R.id.cb_gift_select1, R.id.cb_gift_select2,
						R.id.cb_gift_select3, R.id.cb_gift_select4,
						R.id.cb_gift_select5, };
				int[] ivs = { R.id.iv_gift_info1, R.id.iv_gift_info2,
						R.id.iv_gift_info3, R.id.iv_gift_info4,
						R.id.iv_gift_info5, };
				int[] tvs = { R.id.tv_gift_info1, R.id.tv_gift_info2,
						R.id.tv_gift_info3, R.id.tv_gift_info4,
						R.id.tv_gift_info5, };
				// A red prefix is followed by the gift titles. INVISIBLE keeps the line's space
				// when there is no gift.
				if (cartItem.giftJsonArray.length() > 0) {
					SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.ConfirmOrderActivity_have_gift));
					style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), 0, getString(R.string.ConfirmOrderActivity_have_gift).length(), 
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
					style.append(getGiftFromList(cartItem.giftJsonArray));
					itemView.tvGoodGiftTextView.setText(style);
					itemView.tvGoodGiftTextView.setVisibility(View.VISIBLE);
				} else {
					itemView.tvGoodGiftTextView.setVisibility(View.INVISIBLE);
				}
				 /** 以下是数据填充 */
				imageLoader.displayImage(img_url, itemView.ivGoodInfo, options);
				itemView.ivGoodInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openGoodsDetailActivity(productId);
					}
				});
				itemView.ll_product_detail.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						openGoodsDetailActivity(productId);					
					}
				});
				itemView.tvGoodInfo.setText(zhaiyao);
				itemView.et_num.setText(goodsNum);
			
				if (unit_id.equals("0")) {//是否有尺寸
					itemView.tvGoodSizeTextView.setVisibility(View.GONE);
				} else {
					itemView.tvGoodSizeTextView.setVisibility(View.VISIBLE);
					// A colon is appended to the label only when the label is non-empty.
					if (unit_basetitle.length() > 0) {//尺寸
						unit_basetitle += getString(R.string.good_colon);
					}
					itemView.tvGoodSizeTextView.setText(Html
							.fromHtml("<font color=#000000>" + unit_basetitle
									+ "</font> "
									+ "<font color=#ff0000>"
									+ unit_title
									+ "</font>"));
				}
				if (color_id.equals("0")) {//是否有颜色
					itemView.tvGoodColorTextView.setVisibility(View.GONE);
				} else {
					itemView.tvGoodColorTextView.setVisibility(View.VISIBLE);
					if (color_basetitle.length() > 0) {//颜色
						color_basetitle += getString(R.string.good_colon);
					}
					itemView.tvGoodColorTextView.setText(Html
							.fromHtml("<font color=#000000>"
									+ color_basetitle
									+ "</font> "
									+ "<font color=#ff0000>"
									+ color_title2
									+ "</font>"));
				}
				
				//商品包装
				if(package_id.equals("0")){
					itemView.tvGoodPackage.setVisibility(View.GONE);
				}else{
					itemView.tvGoodPackage.setVisibility(View.VISIBLE);
					// Same label rule as size and colour: the colon is appended only to a
					// non-empty label.
					if (package_basetitle.length() > 0) {//包装
						package_basetitle += getString(R.string.good_colon);
					}
					itemView.tvGoodPackage.setText(Html
							.fromHtml("<font color=#000000>"
									+ package_basetitle
									+ "</font> "
									+ "<font color=#ff0000>"
									+ package_title
									+ "</font>"));
				}
				
				itemView.tvGoodPriceTextView.setText(Html
						.fromHtml("<font color=#000000>"
								+ getString(R.string.good_prices)
								+ "</font> "
								+ "<font color=#ff0000>"
								+ currentPrice
								+ "</font>"));
				itemView.tvGoodAmountTextView.setText(Html
						.fromHtml("<font color=#000000>"
								+ getString(R.string.good_amount)
								+ "</font> "
								+ "<font color=#ff0000>"
								+ goodsNum
								+ "</font>"));
				// Set directly as well as through the text watcher, so a freshly bound row shows
				// the right minus image.
				if (goodsNum.equals("1")) {
					itemView.ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
				} else {
					itemView.ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
				}
				// Set before setChecked at the end of binding, which replaces any listener from an
				// earlier row, so setChecked can trigger this listener with the stored state.
				itemView.cbSelect
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								Log.i("", "itemView.cbSelect isChecked: "+isChecked);
								// Unchecking any row clears select-all at once.
								if (isChecked == false) {
									cbSelectAll.setChecked(false);
								}
								// After the row flag is stored, select-all, the store header and
								// the total are recomputed in that order.
								changeOneItemCheckedStatus(id, isChecked);
								
								updateSelectAllCheckBoxStatus();
								//修改店家选中状态
								updateStoreSelectedStatus(cartItem.storeID);
								updateTotalPrice();
							}
						});

				itemView.ib_minus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Nothing is sent at a quantity of 1, so this button never takes a line
						// below 1; it sends type "minus", and the add button sends "add".
						if (Integer.parseInt(goodsNum) > 1) {
							// Nulling the field first lets a new step request start even if an
							// earlier one is still pending.
							modifyProductNumTask = null;
							runModifyPrpductNumTask(productId, "minus", skuiId);
						}
					}
				});
				// Re-greys the minus button as the quantity text changes, including when the
				// number dialog sets it.
				itemView.et_num.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
						// 更改减数量按钮背景
						changeBtnMinusImage(itemView.et_num, itemView.ib_minus);
					}

					@Override
					public void afterTextChanged(Editable arg0) {
						// 更改减数量按钮背景
						changeBtnMinusImage(itemView.et_num, itemView.ib_minus);
					}
				});
				itemView.ib_add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// Same as minus: the field is cleared first and there is no upper
							// bound here, so stock limits rest with the server reply.
							modifyProductNumTask = null;
							runModifyPrpductNumTask(productId, "add", skuiId);
					}
				});
				// Captures this bind's holder so the dialog handler updates this row's quantity
				// field.
				final ProductItemView rowView = itemView;
				// The number dialog posts what 215 with the chosen quantity. Only a non-empty
				// value that differs from the bound goodsNum is applied: the field shows it at
				// once and an absolute quantity request is sent.
				final Handler changeHandler = new Handler(){
					public void handleMessage(Message msg) {
						if (msg.what == 215) {
							if (msg.obj != null && msg.obj.toString().length() > 0
									&& !msg.obj.toString().equals(goodsNum)) {
								rowView.et_num.setText(msg.obj.toString());
								runSetPrpductNumTask(productId, msg.obj.toString(),
										skuiId);
							}
						}
					};
				};
				itemView.et_num.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						// The dialog receives the stock string and the current quantity as its
						// starting values.
						GoodNumerDialog mDialog = new GoodNumerDialog(
								mContext, changeHandler, stock,
								Integer.parseInt(goodsNum));
						mDialog.show();
					};
				});
				// Restores the row's checked state; because the listener is already set, a change
				// here stores the flag and recomputes the totals.
				itemView.cbSelect.setChecked(setMarkCheckedState(id));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Holders are collected until there are as many as rows, for setPriceVisible.
			if (lstItemView.size() < count) {
				lstItemView.add(itemView);
			}
			return convertView;
		}
		
		/**
		 * Counts the store's rows and how many are checked, then checks the header only when all
		 * are, so 3 rows with 2 checked clear it. Rows with no map entry count as unchecked, and a
		 * store with no registered header is skipped.
		 */
		private void updateStoreSelectedStatus(String storeID) {
			int storeGoodsNum = 0;
			int storeGoodsCheckedNum = 0;
			for(int i =0;i<cartItemList.size();i++){
				CartItem item = cartItemList.get(i);
				if(item.storeID.equals(storeID)){
					storeGoodsNum++;
					if(itemCheckedStatus.containsKey(item.ID))
					if(itemCheckedStatus.get(item.ID)){
						storeGoodsCheckedNum++;
					}
				}
			}
			CheckBox storeBox = storeCheckBoxContainer.get(storeID);
			if (storeBox == null) {
				return;
			}
			if(storeGoodsNum ==storeGoodsCheckedNum){
				storeBox.setChecked(true);
			}else{
				storeBox.setChecked(false);
			}
		}

		/**
		 * True when any entry in shoppingCartJsonArray has a parentid equal to this object's id;
		 * any exception gives false.
		 */
		private Boolean haveGift(JSONObject jsonObject) {
			try {
				Log.i("song", "======" + String.valueOf(shoppingCartJsonArray));
				for (int i = 0; i < shoppingCartJsonArray.length(); i++) {
					if (shoppingCartJsonArray.getJSONObject(i)
							.getString("parentid")
							.equals(jsonObject.getString("id"))) {

						return true;
					}
				}
			} catch (Exception e) {
				return false;
			}
			return false;
		}
		
		/**
		 * Joins the titles of entries in shoppingCartJsonArray whose parentid matches, the first
		 * bare and the rest after a newline and tabs; an exception returns null.
		 */
		private String getGiftFromList(String parentId) {
			String str = "";
			try {
				int gNum = 0;
				for (int i = 0; i < shoppingCartJsonArray.length(); i++) {
					if (shoppingCartJsonArray.getJSONObject(i)
							.getString("parentid")
							.equals(parentId)) {
						if (gNum == 0) {
							str += shoppingCartJsonArray.getJSONObject(i)
									.getString("title");
						} else {
							str += "\n\t\t\t\t\t"
									+ shoppingCartJsonArray.getJSONObject(i)
											.getString("title");
						}

						gNum++;
					}
				}
			} catch (Exception e) {
				return null;
			}
			return str;
		}
		
		/**
		 * Joins every gift title, the first bare and the rest after a newline and indent; an
		 * exception returns null.
		 */
		private String getGiftFromList(JSONArray giftJsonArray) {
			String str = "";
			try {
				int gNum = 0;
				for (int i = 0; i < giftJsonArray.length(); i++) {
					if (gNum == 0) {
						str += giftJsonArray.getJSONObject(i).getString("title");
					} else {
						str += "\n\t\t\t\t "
								+ giftJsonArray.getJSONObject(i).getString("title");
					}

					gNum++;
				}
			} catch (Exception e) {
				return null;
			}
			return str;
		}

		/** 判断界面类型是否一致
		 *  @return 一致返回TRUE
		 * */
		private boolean isTypeCorrect(View convertView, int type) { 
			// A view with no tag, such as one from another adapter, is never reused.
			if (convertView == null || convertView.getTag() == null) {
				return false;
			}
			ItemTag tag = (ItemTag) convertView.getTag();
			if (tag.type != type) {
				return false;
			}
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		// Handles taps on recommendation cells; a cell gets its product JSON as a tag only when
		// its slot is filled, so a tap on an empty slot does nothing.
		switch (v.getId()) {
		case R.id.rl_bottom_hot_1:
		case R.id.rl_bottom_hot_2:
		case R.id.rl_bottom_hot_3:
			JSONObject json = (JSONObject) v.getTag();
			if (json != null) {
				try {
					openGoodsDetailActivity(json
							.getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
	/**
	 * Builds every page up front, three products per page. The page count is the product count
	 * divided by 3, rounded up: 7 products give 3 pages, the last holding one.
	 */
	private class RecommendProductsAdapter extends PagerAdapter {
		ArrayList<View> mlistview = new ArrayList<View>();

		public RecommendProductsAdapter(JSONArray ja) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			int len = ja.length() % 3 > 0 ? ja.length() / 3 + 1 : ja.length() / 3;
			Log.i("", "=====len: "+len);
			Log.i("", "=====ja.len: "+ja.length());
			for (int i = 0; i < len; i++) {
				RecommendProductsItemView item = new RecommendProductsItemView();
				View view = inflater.inflate(
						R.layout.item_cart_recommend_products, null);
				item.rl_bottom_hot_1 = (RelativeLayout) view
						.findViewById(R.id.rl_bottom_hot_1);
				item.rl_bottom_hot_1.setOnClickListener(MyCartFragment.this);
				item.img_bottom_hot_1 = (ImageView) view
						.findViewById(R.id.img_bottom_hot_1);
				item.img_quan1 = (ImageView) view
						.findViewById(R.id.img_quan1);
				item.tv_bottom_hot_1_name = (TextView) view
						.findViewById(R.id.tv_bottom_hot_1_name);
				item.tv_bottom_hot_1_price = (TextView) view
						.findViewById(R.id.tv_bottom_hot_1_price);
				
				item.rl_bottom_hot_2 = (RelativeLayout) view
						.findViewById(R.id.rl_bottom_hot_2);
				item.rl_bottom_hot_2.setOnClickListener(MyCartFragment.this);
				item.img_bottom_hot_2 = (ImageView) view
						.findViewById(R.id.img_bottom_hot_2);
				item.img_quan2 = (ImageView) view
						.findViewById(R.id.img_quan2);
				item.tv_bottom_hot_2_name = (TextView) view
						.findViewById(R.id.tv_bottom_hot_2_name);
				item.tv_bottom_hot_2_price = (TextView) view
						.findViewById(R.id.tv_bottom_hot_2_price);
				
				item.rl_bottom_hot_3 = (RelativeLayout) view
						.findViewById(R.id.rl_bottom_hot_3);
				item.rl_bottom_hot_3.setOnClickListener(MyCartFragment.this);
				item.img_bottom_hot_3 = (ImageView) view
						.findViewById(R.id.img_bottom_hot_3);
				item.img_quan3 = (ImageView) view
						.findViewById(R.id.img_quan3);
				item.tv_bottom_hot_3_name = (TextView) view
						.findViewById(R.id.tv_bottom_hot_3_name);
				item.tv_bottom_hot_3_price = (TextView) view
						.findViewById(R.id.tv_bottom_hot_3_price);
				try {
					// Slots past the end of the array keep the layout's default look and get no
					// tag.
					if ((i * 3) < ja.length()) {
						JSONObject jo1 = ja.getJSONObject(i * 3);
						if (jo1.has("IsEnableUseECoupon") && jo1.getInt("IsEnableUseECoupon")==1){						
							item.img_quan1.setVisibility(View.VISIBLE);
						}
						else{
							item.img_quan1.setVisibility(View.GONE);
						} 
						imageLoader.displayImage(
								jo1.getString("productImage_300_300"),
								item.img_bottom_hot_1, options);
						item.tv_bottom_hot_1_name.setText(jo1.getString("productName"));
						item.tv_bottom_hot_1_price.setText(getString(R.string.common_money_unit)+jo1.getString("productPrice"));
						item.rl_bottom_hot_1.setTag(jo1);
					}
					if ((i * 3 + 1) < ja.length()) {
						JSONObject jo2 = ja.getJSONObject(i * 3 + 1);
						if (jo2.has("IsEnableUseECoupon") && jo2.getInt("IsEnableUseECoupon")==1){						
							item.img_quan2.setVisibility(View.VISIBLE);
						}
						else{
							item.img_quan2.setVisibility(View.GONE);
						} 
						imageLoader.displayImage(
								jo2.getString("productImage_300_300"),
								item.img_bottom_hot_2, options);
						item.tv_bottom_hot_2_name.setText(jo2.getString("productName"));
						item.tv_bottom_hot_2_price.setText(getString(R.string.common_money_unit)+jo2.getString("productPrice"));
						item.rl_bottom_hot_2.setTag(jo2);
					}
					if ((i * 3 + 2) < ja.length()) {
						JSONObject jo3 = ja.getJSONObject(i * 3 + 2);
						if (jo3.has("IsEnableUseECoupon") && jo3.getInt("IsEnableUseECoupon")==1){						
							item.img_quan3.setVisibility(View.VISIBLE);
						}
						else{
							item.img_quan3.setVisibility(View.GONE);
						} 
						imageLoader.displayImage(
								jo3.getString("productImage_300_300"),
								item.img_bottom_hot_3, options);
						item.tv_bottom_hot_3_name.setText(jo3.getString("productName"));
						item.tv_bottom_hot_3_price.setText(getString(R.string.common_money_unit)+jo3.getString("productPrice"));
						item.rl_bottom_hot_3.setTag(jo3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mlistview.add(view);
			}
		}

		@Override
		public int getCount() {
			return mlistview.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view is detached from any parent it still has before being added, since
			// destroyItem does not always remove it.
			View childView = mlistview.get(position % mlistview.size());
			if (childView.getParent() != null) {
				ViewGroup prent = (ViewGroup) childView.getParent();
				prent.removeView(childView);
			}
			container.addView(childView);
			return childView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// With exactly three pages, views stay attached on destroy; instantiateItem detaches
			// them again before reuse.
			if (mlistview.size() != 3)
				container.removeView((View) object);
		}
	}

	private class RecommendProductsItemView {
		RelativeLayout rl_bottom_hot_1, rl_bottom_hot_2, rl_bottom_hot_3;
		ImageView img_bottom_hot_1, img_bottom_hot_2, img_bottom_hot_3,img_quan1,img_quan2,img_quan3;
		TextView tv_bottom_hot_1_name, tv_bottom_hot_2_name,
				tv_bottom_hot_3_name;
		TextView tv_bottom_hot_1_price, tv_bottom_hot_2_price,
				tv_bottom_hot_3_price;
	}
	
	/**
	 * Keeps the page dots in step with the pager; the constructor rebuilds the dots using the same
	 * page-count formula as the adapter.
	 */
	private class RecommendProductsPageChangeListener implements
			ViewPager.OnPageChangeListener {
		int last = 0;
		int pagesize = 0;

		public RecommendProductsPageChangeListener(JSONArray data) {
			pagesize = data.length() % 3 > 0 ? data.length() / 3 + 1
					: data.length() / 3;
			addActivityPoints(pagesize);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int id) {
			// The position is folded into the dot range, so with 3 pages position 4 lights dot 1.
			// The new dot is enabled and the previous one disabled.
			id = id % pagesize;
			ll_product_points.getChildAt(id).setEnabled(true);
			if (last != id) {
				ll_product_points.getChildAt(last).setEnabled(false);
				last = id;
			}
		}
	}
	
	private ImageView[] points;
	/**
	 * Replaces any old dots with one 12 by 12 pixel dot per page, 5 pixels apart, with only the
	 * first enabled.
	 */
	private void addActivityPoints(int page) {
		if (ll_product_points.getChildCount() > 0)
			ll_product_points.removeAllViews();
		points = new ImageView[page];
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
		params.setMargins(5, 0, 5, 0);
		for (int i = 0; i < page; i++) {
			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(params);
			points[i] = imageView;
			points[i].setBackgroundResource(R.drawable.bg_activity_point);
			if (i == 0) {
				points[i].setEnabled(true);
			} else {
				points[i].setEnabled(false);
			}
			ll_product_points.addView(points[i]);
		}
	}

	@Override
	public void onResume() {
		// Starts the analytics page timer, which onPause ends under the same page name.
		StatService.onPageStart(mContext, "购物车");// 调用百度统计
		super.onResume();
	}

	@Override
	public void onPause() {
		StatService.onPageEnd(mContext, "购物车");// 调用百度统计
		super.onPause();
	}
	
	/**
	 * Like initValue, but it records a process event instead of a loading event; a load task that
	 * is still pending blocks the new one.
	 */
	public void reflash(){
		InsertCodeUtil.insertCodeProcess(
				"shopCart_product", "20", null);
		initStatus();
		runGetGainCartListTask();
	}
}
