/*
 * Shows a product option dialog where the shopper picks a unit, colour and package value, sets a
 * quantity, and then either opens the order confirmation screen or sends an add-to-cart request.
 * The constructor parses the product JSON into three de-duplicated option lists and binds them to
 * three grid groups. From then on, every grid click re-runs a match over the SKU array, which sets
 * the shown price and stock and the chosen SKU object. The quantity field, its plus and minus
 * buttons and the confirm button all read the stock count back from the stock label's text.
 * Background tasks report through the inner handler, whose message codes decide whether to toast,
 * clear a task, or continue to buying or the cart.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.activity.ConfirmOrderActivity;
import com.talbevik.task.ActivityCheckTask;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.AddToShopCartAsyncTask;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for close, confirm and the plus and minus buttons; grid clicks go through
 * per-grid item listeners instead.
 */
public class ChooseInfoDialog extends Dialog implements View.OnClickListener {

	/**
	 * Root view inflated in the constructor; initView looks up views through it, while the two
	 * findViewById calls on the dialog itself reach the same content view after setContentView.
	 */
	private View mDialogView;

	private Context context;
	private ImageView bt_close, iv_goodinfo;
	private Button btn_ok;
	private TextView tv_price, tv_storecount, tv_description, tv_choose1,
			tv_choose2, tv_choose3,tv_buyorcart;
	private ImageButton ib_add, ib_minus;
	private EditText et_num;
	private MyGridAdapter myUnitAdapter, myColorAdapter, myPackageAdapter;
	/**
	 * Holders for the three option groups: vc_1 is unit, vc_2 is colour and vc_3 is package,
	 * matching the indexes of titleStrings and the three adapters.
	 */
	private view_choose_info vc_1, vc_2, vc_3;
	/**
	 * Option values in first-seen order with duplicates dropped; each adapter keeps a reference to
	 * its list, not a copy.
	 */
	private List<String> unitList = new ArrayList<String>();
	private List<String> colorList = new ArrayList<String>();
	private List<String> packageList = new ArrayList<String>();
	/**
	 * Group titles by index: 0 is unit, 1 is colour, 2 is package. An entry stays null when no SKU
	 * has a positive id for that dimension, and a null or blank title leaves the group unbound and
	 * excluded from CheckAllChosed.
	 */
	private String[] titleStrings = new String[3];
	private JSONArray jsonSkusArray;
	/**
	 * jsonTotolObject is the whole parsed product; jsonSkuObject is the SKU matched by the current
	 * selection, or null when the selection is incomplete or matches nothing, which the confirm
	 * button and both order paths check.
	 */
	private JSONObject jsonTotolObject,jsonSkuObject;
	/**
	 * Caller's handler, used only by sendMessageToDetail to forward a successful response.
	 */
	private Handler goodsDetailHandler;
	private String productid,mStoreid,mobile;
	private Boolean isHotSlae=false;
	private boolean isNeedVerifyCode=false;
	/**
	 * True for the buy-now flow, false for the add-to-cart flow; set once in the constructor from
	 * the title.
	 */
	private boolean TAG_BUY_OR_CART=false;

	/**
	 * Order and activity parameters, zero until setOrderParams or setActivityParam is called; they
	 * are read when the buy intent, the cart request or the activity check is built.
	 */
	private int activityId,  orderstyleid,ordertype, actid;
	/**
	 * Each task field is non-null while its request is running and is reset by stopAllTask or by
	 * the matching handler case.
	 */
	private AddToShopCartAsyncTask addToShopCartAsyncTask = null;
	private AddProductsTask addProductsTask = null;
	private ActivityCheckTask activityCheckTask = null;
	/**
	 * Set to true by handler case 124 and never reset inside this class.
	 */
	public Boolean isAddSucc=false;
	private SharedPreferencesHelper helper;
	/**
	 * Current quantity mirrored from et_num by the text watcher and onClick; starts at 1 and keeps
	 * its last value whenever the field text fails to parse.
	 */
	private int oldnum = 1;
	/**
	 * Builds the dialog in a fixed order: initData must fill the lists and titles before initView
	 * looks up the views and initValue binds one to the other. Any title other than the buy-now
	 * string, compared exactly, selects the cart flow.
	 */
	public ChooseInfoDialog(Context context,Handler handler,String title, String storeid,
			String json,Boolean isHotSlae) {
		super(context, R.style.WeidianAlertDialogTheme);
		mDialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_choose, null);
		setContentView(mDialogView);
		this.context = context;
		this.isHotSlae=isHotSlae;
		this.goodsDetailHandler=handler;
		WebtrendsConfigurator.ConfigureDC(context); 
		helper = SharedPreferencesHelper.getInstance(context);
		this.mStoreid = storeid;
		tv_buyorcart=(TextView)findViewById(R.id.tv_buyorcart);
		tv_buyorcart.setText(title);
		if(title.equals(context.getString(R.string.ChooseInfoDialog_buy_now))){
			this.TAG_BUY_OR_CART=true;
		}else{
			this.TAG_BUY_OR_CART=false;
		}

		initData(json);
		initView();
		initValue();


	}
	/**
	 * Reads the Data field as a JSON string, parses it again, and sets isNeedVerifyCode when its
	 * NeedVerificationCode is 1. Any parse failure leaves the flag as it was, which is false
	 * unless an earlier reply set it.
	 */
	private void verifyCode(String result){
		try {
			JSONObject jo=new JSONObject(result);
			if(new JSONObject(jo.getString("Data")).getInt("NeedVerificationCode")==1){
				isNeedVerifyCode=true;
			}else{
				isNeedVerifyCode=false;
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Stores the order type, activity id and order style id that sendtoBuy puts into the intent
	 * and runAddToShopCartAsyncTask puts into the request; call it before the confirm button is
	 * pressed.
	 */
	public void setOrderParams(int ordertype,int actid,int orderstyleid){
		this.ordertype=ordertype;
		this.actid=actid;
		this.orderstyleid=orderstyleid;
	}
	/**
	 * Stores the activity id and phone number that runCheckActivity sends as its first two
	 * parameters.
	 */
	public void setActivityParam(int activityId,String mobile){
		this.activityId=activityId;
		this.mobile=mobile;
	}
	/**
	 * Cancels each running task and nulls its field, so the null guards in runCheckActivity and
	 * addProduct let a later request start again.
	 */
	protected void stopAllTask() {
		if (addToShopCartAsyncTask != null) {
			addToShopCartAsyncTask.cancel(true);
			addToShopCartAsyncTask = null;
		}
		if (addProductsTask != null) {
			addProductsTask.cancel(true);
			addProductsTask = null;
		}
		if (activityCheckTask != null) {
			activityCheckTask.cancel(true);
			activityCheckTask = null;
		}
	}
	/**
	 * Builds the order line list for ConfirmOrderActivity: one main item of type 1, followed by
	 * one gift item of type 2 per Gifts entry, all with the same quantity. With a matched SKU the
	 * main item carries that SKU's ids, titles and Price; without one it carries zero ids, blank
	 * titles and the product SellPrice. Any exception ends the method silently, so no screen opens
	 * and the dialog stays.
	 */
	protected void sendtoBuy(int num) {
		Intent buyIntent = new Intent();
		buyIntent.setClass(context, ConfirmOrderActivity.class);
		JSONArray jsonToBuy = new JSONArray();
		JSONObject mainProduct;
		try {
			mainProduct = new JSONObject();
			mainProduct.put("img_url", jsonTotolObject
					.getString("Image_300_300"));
			mainProduct.put("type", "1");
			mainProduct.put("title", jsonTotolObject
					.getString("ProductName"));
			mainProduct.put("jgName", jsonTotolObject
					.get("BusinessName"));
			mainProduct.put("jgid", jsonTotolObject
					.get("JgId"));
			if(jsonSkuObject!=null){
				mainProduct.put("skuid", jsonSkuObject
						.get("Id"));
				mainProduct.put("unit_basetitle", jsonSkuObject
						.get("Unit_Basetitle"));
				mainProduct.put("color_basetitle", jsonSkuObject
						.get("Color_Basetitle"));
				mainProduct.put("color_id", jsonSkuObject.get("Color_Id"));
				mainProduct.put("unit_id", jsonSkuObject.get("Unit_Id"));
				mainProduct.put("package_id", jsonSkuObject.get("Package_Id"));
				mainProduct.put("package_basetitle", jsonSkuObject
						.get("Package_Basetitle"));
				mainProduct.put("color_title", jsonSkuObject.get("Color_Title"));
				mainProduct.put("unit_title", jsonSkuObject.get("Unit_Title"));
				mainProduct.put("package_title", jsonSkuObject
						.get("Package_Title"));
				mainProduct.put("currentPrice", jsonSkuObject.get("Price"));
			}else{
				// From onClick this branch is reached only when the SKU array is empty; handler
				// cases 124 and 218 can also reach it with an incomplete selection.
				mainProduct.put("skuid", "0");
				mainProduct.put("color_title", "");
				mainProduct.put("unit_title", "");
				mainProduct.put("package_title", "");
				mainProduct.put("unit_basetitle", "");
				mainProduct.put("color_basetitle", "");
				mainProduct.put("color_id", "0");
				mainProduct.put("unit_id", "0");
				mainProduct
				.put("package_id", "0");
				mainProduct.put("package_basetitle", "");
				mainProduct.put("currentPrice", jsonTotolObject
						.getString("SellPrice"));
			}

			mainProduct.put("goodsid", productid);

			mainProduct.put("parentid", "0");

			mainProduct.put("storeid", mStoreid);

			mainProduct.put("goodsnum", num);

			jsonToBuy.put(mainProduct);

			// Gift items are appended only when Gifts is non-empty; a product JSON without a Gifts
			// key throws here and the catch drops the whole purchase.
			if (jsonTotolObject.getJSONArray("Gifts").length() != 0) {
				putGiftProduct(jsonToBuy,num);
			}
			buyIntent.putExtra("data", jsonToBuy.toString());
			buyIntent.putExtra("isNeedVerifyCode", isNeedVerifyCode);
			buyIntent.putExtra("isBuy", true);
			buyIntent.putExtra("activityType", 1);
			buyIntent.putExtra("orderType", ordertype);
			buyIntent.putExtra("activityid", actid);
			buyIntent.putExtra("orderStyleid", orderstyleid);
			// The coupon flag is sent as a string, and productid is added only together with it.
			if (jsonTotolObject.has("IsEnableUseECoupon")) {
				buyIntent.putExtra("IsEnableUseECoupon", ""
						+ jsonTotolObject
								.getInt("IsEnableUseECoupon"));
				buyIntent.putExtra("productid", productid);
			}
			context.startActivity(buyIntent);
			// Closes the dialog only after the activity start call has returned.
			this.dismiss();
		} catch (Exception e) {
		}

	}
	/**
	 * Starts the activity check once; while activityCheckTask is set, further calls do nothing.
	 * The single item sends the matched SKU id and Price, or 0 and SellPrice, together with the
	 * current quantity oldnum. Handler case 218 clears the field and continues to sendtoBuy.
	 */
	private void runCheckActivity() {
		if (activityCheckTask == null) {
			ProgressDialogOperate.showProgressDialog(context, handler);
			activityCheckTask = new ActivityCheckTask(context, handler);
			
			JSONObject jo = new JSONObject();
			JSONArray ja = new JSONArray();
			try {
				jo.put("productid", productid);
				if(jsonSkuObject!=null){
					jo.put("skuid", jsonSkuObject.get("Id"));
					jo.put("unitprice", jsonSkuObject.get("Price"));
				}else{
					jo.put("skuid", 0);
					jo.put("unitprice", jsonTotolObject.getString("SellPrice"));
				}
				
				jo.put("quantum", oldnum);
				jo.put("storeid", mStoreid);
				ja.put(jo);
			} catch (Exception e) {
			}
			String[] p = { "" + activityId, mobile, ja.toString() };
			activityCheckTask.execute(p);
		}
	}
	/**
	 * Appends one gift item per Gifts entry, each linked to the main product through parentid and
	 * given the same quantity num as the main item. Its id fields are blank strings where the main
	 * item without a SKU uses "0". A JSONException stops the loop, leaving the gifts added so far
	 * in the list that sendtoBuy still sends.
	 */
	private void putGiftProduct(JSONArray jsonToBuy,int num) {
		try {
			JSONArray giftsArray = jsonTotolObject.getJSONArray("Gifts");
			JSONObject gift;

			for (int i = 0; i < giftsArray.length(); i++) {
				gift = new JSONObject();
				gift
						.put("img_url", giftsArray.getJSONObject(i)
								.getString("ImageUrl"));
				gift.put("type", "2");
				gift.put("title", giftsArray.getJSONObject(i).getString(
						"ProductName"));
				gift.put("skuid", "0");
				gift.put("color_title", "");
				gift.put("unit_title", "");
				gift.put("package_title", "");
				gift.put("color_basetitle", "");
				gift.put("unit_basetitle", "");
				gift.put("package_basetitle", "");
				gift.put("color_id", "");
				gift.put("unit_id", "");
				gift.put("package_id", "");
				gift.put("currentPrice", giftsArray.getJSONObject(i).get(
						"SellPrice"));
				gift.put("goodsid", giftsArray.getJSONObject(i).get("Id"));
				gift.put("parentid", productid);

				gift.put("storeid", mStoreid);

				gift.put("goodsnum", num);
				jsonToBuy.put(gift);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses the product JSON and, for each SKU, adds its unit, colour and package titles to their
	 * lists when that dimension's id parses to a number above zero. The group title is overwritten
	 * by every such SKU, so the last one wins. Example: SKUs with Unit_Id 3 titled S, Unit_Id 4
	 * titled M and Unit_Id 3 titled S give unitList [S, M]. A JSONException stops the scan and
	 * keeps what was collected up to then.
	 */
	private void initData(String json) {
		try {

			jsonTotolObject = new JSONObject(json);// 传递过来的所有数据封装到Object
			jsonSkusArray = jsonTotolObject.getJSONArray("Skus");// 拿出这个商品所有的skus.
			productid=jsonTotolObject.getString("Id");
			for (int i = 0; i < jsonSkusArray.length(); i++) {
				JSONObject jsonObject = jsonSkusArray.getJSONObject(i);
				if (Integer.parseInt(jsonObject.getString("Unit_Id")) > 0) {
					titleStrings[0] = jsonObject.getString("Unit_Basetitle");
					String temp = jsonObject.getString("Unit_Title");
					if (!unitList.contains(temp)) {
						unitList.add(temp);
					}
				}
				if (Integer.parseInt(jsonObject.getString("Color_Id")) > 0) {
					titleStrings[1] = jsonObject.getString("Color_Basetitle");
					String temp = jsonObject.getString("Color_Title");
					if (!colorList.contains(temp)) {
						colorList.add(temp);
					}
				}
				if (Integer.parseInt(jsonObject.getString("Package_Id")) > 0) {
					titleStrings[2] = jsonObject.getString("Package_Basetitle");
					String temp = jsonObject.getString("Package_Title");
					if (!packageList.contains(temp)) {
						packageList.add(temp);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the product-level image, price, stock and name. Then, for each dimension with a
	 * non-blank title, it makes that group visible and binds a new adapter with a click listener.
	 * Groups without a title get no adapter, which CheckAllChosed and SearchInSkus take into
	 * account.
	 */
	private void initValue() {

		DownloadImageFile downloadImageFile = new DownloadImageFile(640, 320);// 异步下载
		try {
			// 默认展示总商品的图片，选中sku后展示sku图片
			iv_goodinfo.setTag(jsonTotolObject.getString("Image_300_300"));
			downloadImageFile.loadimageFit(iv_goodinfo, jsonTotolObject
					.getString("Image_300_300"), null);

			tv_price.setText(context.getString(R.string.common_money_unit)
					+ jsonTotolObject.getString("SellPrice"));
			tv_storecount.setText(context.getString(R.string.ChooseInfoDialog_stock_start) 
					+ jsonTotolObject.getString("Stock") + context.getString(R.string.ChooseInfoDialog_stock_end));
			tv_description.setText(jsonTotolObject.getString("ProductName"));

			for (int i = 0; i < 3; i++) {
				if (!StringUtils.isBlank(titleStrings[i])) {
					switch (i) {
					case 0:
						// The last argument passed by each listener is the label restored when the
						// item is deselected; only the unit label carries the select prefix.
						tv_choose1.setText(context.getString(R.string.ChooseInfoDialog_select)
								+ titleStrings[0]);
						myUnitAdapter = new MyGridAdapter(unitList);
						vc_1.ll_vc.setVisibility(View.VISIBLE);
						vc_1.title.setText(titleStrings[0]);
						vc_1.gridView.setAdapter(myUnitAdapter);
						vc_1.gridView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {
										performOnClickEvent(myUnitAdapter,
												arg2,context.getString(R.string.ChooseInfoDialog_select)
												+ titleStrings[0]);
									}
								});
						break;
					case 1:
						tv_choose2.setText(titleStrings[1]);
						myColorAdapter = new MyGridAdapter(colorList);
						vc_2.ll_vc.setVisibility(View.VISIBLE);
						vc_2.title.setText(titleStrings[1]);
						vc_2.gridView.setAdapter(myColorAdapter);
						vc_2.gridView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {

										performOnClickEvent(myColorAdapter,
												arg2,titleStrings[1]);
									}
								});
						break;
					case 2:
						tv_choose3.setText(titleStrings[2]);
						myPackageAdapter = new MyGridAdapter(packageList);
						vc_3.ll_vc.setVisibility(View.VISIBLE);
						vc_3.title.setText(titleStrings[2]);
						vc_3.gridView.setAdapter(myPackageAdapter);
						vc_3.gridView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {

										performOnClickEvent(myPackageAdapter,
												arg2,titleStrings[2]);
									}
								});
						break;

					default:
						break;
					}
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Sets the analytics customer to null when nobody is logged in, otherwise to the value stored
	 * under the key as written, then logs a click with the given title and description.
	 */
	private void insertCodeOnClick(String title,String decrip){
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	/**
	 * Handles a click in any grid. The adapter identity picks the label, setSeclection toggles the
	 * item, and the label shows the quoted value when selected or the reset text str when
	 * deselected. notifyDataSetChanged redraws the highlight, and showChosedPriceAndStock then
	 * recomputes the price, stock and matched SKU.
	 */
	private void performOnClickEvent(MyGridAdapter mMyGridAdapter, int position,String str) {

		// Any adapter that is neither colour nor package, meaning the unit adapter, maps to
		// tv_choose1.
		TextView tv_choose = mMyGridAdapter == myColorAdapter ? tv_choose2
				: mMyGridAdapter == myPackageAdapter ? tv_choose3 : tv_choose1;
		if (mMyGridAdapter.setSeclection(position)) {
			tv_choose.setText("\""+mMyGridAdapter.getItem(position)+"\"");
		} else {
			tv_choose.setText(str);
		}
		if(TAG_BUY_OR_CART){
			insertCodeOnClick(context.getString(R.string.ChooseInfoDialog_buy_now), "商品属性-" + mMyGridAdapter.getItem(position));
		}else{
			insertCodeOnClick("加入购物车", "商品属性-"  + mMyGridAdapter.getItem(position));
		}
		
		mMyGridAdapter.notifyDataSetChanged();
		showChosedPriceAndStock();

		
		
	}

	/**
	 * Uses a SKU match only when every shown group has a selection. Otherwise it clears
	 * jsonSkuObject, so the confirm button refuses a product that has SKUs, and restores the
	 * product-level price and stock.
	 */
	private void showChosedPriceAndStock() {

		if (CheckAllChosed()) {// 如果全部已经选择，看skus里面search对应的sku.
			// 看看这个sku有没有，没有就提示已经卖完.
			SearchInSkus();
		} else {
			// 未全部选择时显示商品总的价格和库存.
			jsonSkuObject = null;
			try {
				tv_price.setText(context.getString(R.string.common_money_unit)
						+ jsonTotolObject.getString("SellPrice"));
				tv_storecount.setText(context.getString(R.string.ChooseInfoDialog_stock_start)
						+ jsonTotolObject.getString("Stock") + context.getString(R.string.ChooseInfoDialog_stock_end));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds the first SKU whose unit, colour and package titles equal the selected values, where a
	 * blank selected value matches anything. Example: with SKUs (S, Red) and (M, Red) and a
	 * selection of M and Red, the first fails on unit and the second matches, so its Price, Stock
	 * and http image are shown and it becomes jsonSkuObject. With no match, the labels show the
	 * sold-out text and zero stock, and jsonSkuObject stays null.
	 */
	private void SearchInSkus() {
		String unitString = "";
		String colorString = "";
		String packageString = "";
		// A group without an adapter leaves its value blank, which matches every SKU. Because this
		// method is reached only after CheckAllChosed passes, each existing adapter has a
		// selection and clickTemp is a valid index.
		if (myUnitAdapter != null
				&& myUnitAdapter.getItem(myUnitAdapter.clickTemp) != "")
			unitString = (String) myUnitAdapter.getItem(myUnitAdapter.clickTemp);
		if (myColorAdapter != null
				&& myColorAdapter.getItem(myColorAdapter.clickTemp) != "")
			colorString = (String) myColorAdapter
					.getItem(myColorAdapter.clickTemp);
		if (myPackageAdapter != null
				&& myPackageAdapter.getItem(myPackageAdapter.clickTemp) != "")
			packageString = (String) myPackageAdapter
					.getItem(myPackageAdapter.clickTemp);

		boolean find = false;
		for (int i = 0; i < jsonSkusArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonSkusArray.getJSONObject(i);
				boolean unitChecked, colorChecked, packageChecked;
				if (jsonObject.getString("Unit_Title").equals(unitString)
						|| StringUtils.isBlank(unitString)) {
					unitChecked = true;

				} else {
					unitChecked = false;
				}
				if (jsonObject.getString("Color_Title").equals(colorString)
						|| StringUtils.isBlank(colorString)) {
					colorChecked = true;
				} else {
					colorChecked = false;
				}
				if (jsonObject.getString("Package_Title").equals(packageString)
						|| StringUtils.isBlank(packageString)) {
					packageChecked = true;
				} else {
					packageChecked = false;
				}
				if (unitChecked && colorChecked && packageChecked) {
					// 所有选择项满足该sku，展示信息.
					tv_price.setText(context.getString(R.string.common_money_unit)
							+ jsonObject.getString("Price"));
					tv_storecount.setText(context.getString(R.string.ChooseInfoDialog_stock_start)
							+ jsonObject.getString("Stock") + context.getString(R.string.ChooseInfoDialog_stock_end));
					if (jsonObject.getString("Sku_Img").contains("http")) {
						// if sku_img有的话显示过来.
						DownloadImageFile downloadImageFile = new DownloadImageFile();
						iv_goodinfo.setTag(jsonObject.getString("Sku_Img"));
						downloadImageFile.loadimageFit(iv_goodinfo, jsonObject
								.getString("Sku_Img"), null);

					}// 否则不变
					jsonSkuObject = jsonObject;
					find = true;
					break;
				} else {
					// A non-matching SKU clears jsonSkuObject, so after a full scan without a
					// match it is null.
					jsonSkuObject = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!find) {
			tv_price.setText(context.getString(R.string.ChooseInfoDialog_no_good_short));
			tv_storecount.setText(context.getString(R.string.ChooseInfoDialog_stock_zero));
		}
	}

	/**
	 * Returns true when every group with a non-blank title has a selected item. Groups without a
	 * title count as chosen, so a product without options always passes. Only groups with a title
	 * have an adapter, so these clickTemp reads never meet a null adapter.
	 */
	private boolean CheckAllChosed() {
		boolean unitClick = true, colorClick = true, packageClick = true;
		if (!StringUtils.isBlank(titleStrings[0])
				&& myUnitAdapter.clickTemp == -1)// title没有数据就不用检查.否则判断是否选中某个
			unitClick = false;
		if (!StringUtils.isBlank(titleStrings[1])
				&& myColorAdapter.clickTemp == -1)
			colorClick = false;
		if (!StringUtils.isBlank(titleStrings[2])
				&& myPackageAdapter.clickTemp == -1)
			packageClick = false;
		if (unitClick && colorClick && packageClick)
			return true;
		else
			return false;
	}

	/**
	 * Looks up the views, applies fonts and wires the quantity controls. The three groups share
	 * child ids, so each grid and title is found inside its own container. The watcher keeps
	 * oldnum in step with the field, disables minus below 2, and clamps the value to the stock
	 * read from the stock label.
	 */
	private void initView() {

		bt_close = (ImageView) mDialogView.findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		btn_ok = (Button) mDialogView.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		iv_goodinfo = (ImageView) mDialogView.findViewById(R.id.iv_goodinfo);
		tv_price = (TextView) mDialogView.findViewById(R.id.tv_price);
		tv_storecount = (TextView) mDialogView.findViewById(R.id.tv_storecount);
		tv_description = (TextView) mDialogView
				.findViewById(R.id.tv_description);
		tv_choose1 = (TextView) mDialogView.findViewById(R.id.tv_choose1);
		tv_choose2 = (TextView) mDialogView.findViewById(R.id.tv_choose2);
		tv_choose3 = (TextView) mDialogView.findViewById(R.id.tv_choose3);
		FontManager.setFont(tv_price, context, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_storecount, context, "fonts/zhunyuan.ttf");
	
		FontManager.setFont(tv_description, context, "fonts/zhunyuan.ttf");
		
		FontManager.setFont(tv_choose1, context, "fonts/zhunyuan.ttf");

		FontManager.setFont(tv_choose2, context, "fonts/zhunyuan.ttf");
		
		FontManager.setFont(tv_choose3, context, "fonts/zhunyuan.ttf");
	
		FontManager.setFont((TextView)findViewById(R.id.tv_num), context, "fonts/zhunyuan.ttf");
	

		vc_1 = new view_choose_info();
		vc_2 = new view_choose_info();
		vc_3 = new view_choose_info();
		vc_1.ll_vc = (LinearLayout) mDialogView.findViewById(R.id.vc_1);
		vc_2.ll_vc = (LinearLayout) mDialogView.findViewById(R.id.vc_2);
		vc_3.ll_vc = (LinearLayout) mDialogView.findViewById(R.id.vc_3);
		vc_1.gridView = (GridView) vc_1.ll_vc.findViewById(R.id.gv_goodinfo);
		vc_2.gridView = (GridView) vc_2.ll_vc.findViewById(R.id.gv_goodinfo);
		vc_3.gridView = (GridView) vc_3.ll_vc.findViewById(R.id.gv_goodinfo);
		vc_1.title = (TextView) vc_1.ll_vc.findViewById(R.id.tv_title);
		vc_2.title = (TextView) vc_2.ll_vc.findViewById(R.id.tv_title);
		vc_3.title = (TextView) vc_3.ll_vc.findViewById(R.id.tv_title);
		FontManager.setFont(vc_1.title, context, "fonts/zhunyuan.ttf");

		FontManager.setFont(vc_2.title, context, "fonts/zhunyuan.ttf");
		
		FontManager.setFont(vc_3.title, context, "fonts/zhunyuan.ttf");
		
	
		ib_add = (ImageButton) mDialogView.findViewById(R.id.ib_add);
		ib_add.setOnClickListener(this);
		ib_minus = (ImageButton) mDialogView.findViewById(R.id.ib_minus);
		ib_minus.setOnClickListener(this);
		et_num = (EditText) mDialogView.findViewById(R.id.et_num);
		// Moves the caret to the end of the initial quantity text.
		CharSequence text = et_num.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
		et_num.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// A parse failure, such as an empty field, jumps to the catch and leaves
					// oldnum and both buttons as they were.
					oldnum = Integer.parseInt(et_num.getText().toString());
					// Both branches give the same result: any quantity of 1 or less greys and
					// disables minus.
					if (oldnum < 1) {
						ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
						ib_minus.setEnabled(false);
					} else if (oldnum < 2) {
						ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
						ib_minus.setEnabled(false);
					} else {
						ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
						ib_minus.setEnabled(true);
					}
					// The stock figure is taken from the label text by dropping its first four
					// characters and its last one; if that part is not a number, the parse throws
					// and the add button keeps its look. Example: with stock 5 and an entry of 8,
					// the field is reset to 5, the watcher runs again, finds 5 equal to the stock
					// and greys the add button.
					String stockString = tv_storecount.getText().toString();
					if (oldnum > Integer.parseInt(stockString.substring(4,
							stockString.length() - 1))) {
						ib_add.setBackgroundResource(R.drawable.bt_add_num_gray);
						et_num.setText(stockString.substring(4, stockString
								.length() - 1));

						// Keeps the caret at the end of the clamped value.
						CharSequence text = et_num.getText();
						if (text instanceof Spannable) {
							Spannable spanText = (Spannable) text;
							Selection.setSelection(spanText, text.length());
						}
					} else if (oldnum == Integer.parseInt(stockString
							.substring(4, stockString.length() - 1))) {
						ib_add.setBackgroundResource(R.drawable.bt_add_num_gray);
					} else {
						ib_add.setBackgroundResource(R.drawable.bt_add_num);
					}
				} catch (Exception e) {

				}

			}
		});
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_close) {
			InsertCodeUtil.insertCodeProcess("goodsDetail_product-" + productid , "-22", null);
			dismiss();
			return;
		}
		try {
			// The quantity is re-read from the field first. If the field is not a number, the
			// parse throws and the click is ignored, close excepted.
			oldnum = Integer.parseInt(et_num.getText().toString());
			String stockString = tv_storecount.getText().toString();
			switch (v.getId()) {
			case R.id.btn_ok:

				// Without a matched SKU, the purchase is refused unless the product has no SKUs at
				// all; a quantity below 1 is refused next.
				if (jsonSkuObject == null && jsonSkusArray.length() != 0) {
					Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_no_good), Toast.LENGTH_SHORT)
							.show();
				} else if (oldnum < 1) {
					Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_smaller_than_one),
							Toast.LENGTH_SHORT).show();
				} else {
					// Buy opens the confirm screen directly; cart goes through sendtoCart, which
					// checks the selection again before sending.
					if(TAG_BUY_OR_CART){
						InsertCodeUtil.insertCodeProcess("goodsDetail_product-" + productid, "22", null);
						insertCodeOnClick(context.getString(R.string.ChooseInfoDialog_buy_now), "确定");
						sendtoBuy(oldnum);
					}else{
						insertCodeOnClick("加入购物车", "确定");
						sendtoCart(oldnum);
					}
					
				}
				break;
			case R.id.bt_close:
				InsertCodeUtil.insertCodeProcess("goodsDetail_product-" + productid , "-22", null);
				dismiss();
				break;
			case R.id.ib_minus:
				// Compares the raw text, so the button does nothing at exactly 1. The new text
				// triggers the watcher, which updates oldnum and disables minus once the value
				// reaches 1. The analytics and caret steps run only when the field text is a
				// Spannable.
				if (!et_num.getText().toString().equals("1")) {
					et_num.setText((oldnum - 1) + "");
					CharSequence text = et_num.getText();
					if (text instanceof Spannable) {
						if(TAG_BUY_OR_CART){
							insertCodeOnClick(context.getString(R.string.ChooseInfoDialog_buy_now), "购买数量减一");
						}else{
							insertCodeOnClick("加入购物车", "购买数量减一");
						}
						Spannable spanText = (Spannable) text;
						Selection.setSelection(spanText, text.length());
					}

				}

				break;
			case R.id.ib_add:
				// Adds only while the new quantity stays at or below the stock parsed from the
				// label; a label that does not parse throws, and the click is dropped without a
				// toast.
				if (oldnum + 1 <= Integer.parseInt(stockString.substring(4,
						stockString.length() - 1))) {
					et_num.setText((oldnum + 1) + "");
					CharSequence text = et_num.getText();
					if (text instanceof Spannable) {
						if(TAG_BUY_OR_CART){
							insertCodeOnClick(context.getString(R.string.ChooseInfoDialog_buy_now), "购买数量加一");
						}else{
							insertCodeOnClick("加入购物车", "购买数量加一");
						}
						Spannable spanText = (Spannable) text;
						Selection.setSelection(spanText, text.length());
					}

				} else {
					Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_bigger_than_stock),
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Starts one product task for the id unless one is running; handler case 124 clears the field
	 * and continues with the chosen flow.
	 */
	private void addProduct(String productid) {
		if (addProductsTask == null) {
			ProgressDialogOperate.showProgressDialog(context, handler);
			addProductsTask = new AddProductsTask(context, handler);
			String[] params = { productid };
			addProductsTask.execute(params);
		}
	}
	/**
	 * Receives task results on the looper of the thread that built the dialog. A non-null obj is
	 * parsed as JSON first, and a JSONException there or in any case is only printed, so the rest
	 * of that message's steps are skipped.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			JSONObject jb = null;
			try {
				if (msg.obj != null)
					jb = new JSONObject(msg.obj.toString());

				switch (msg.what) {
				// Cases 0, 155, 125 and 219 cancel every task; cases 206 and 207 only clear the
				// cart task.
				case 0:
					ProgressDialogOperate.dismissProgressDialog();

					Toast.makeText(
							context,
							context.getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 155:
					ProgressDialogOperate.dismissProgressDialog();
					stopAllTask();
					break;
				case 206:
					addToShopCartAsyncTask = null;
					ProgressDialogOperate.dismissProgressDialog();
					try {
						// A Data field holding the text null gives the failure toast; any other
						// value shows the server Message.
						if (jb.getString("Data").equals("null")) {
							Toast
									.makeText(
											context,
											context.getString(R.string.ChooseInfoDialog_addtocart_fail),
											Toast.LENGTH_SHORT).show();
						} else {
							Toast
									.makeText(
											context,
											jb
													.getString("Message"),
											Toast.LENGTH_SHORT).show();

						}
					} catch (Exception e) {

					}
					break;
				case 207:
					addToShopCartAsyncTask = null;
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(context,
							context.getString(R.string.ChooseInfoDialog_addtocart_fail), Toast.LENGTH_SHORT)
							.show();
					break;
				case 125:
					ProgressDialogOperate.dismissProgressDialog();
					stopAllTask();
					Toast.makeText(
							context,
							jb.getString("Message"),
							Toast.LENGTH_SHORT).show();
					break;
				// After success the response is forwarded to the caller's handler before the order
				// continues, using the quantity held in oldnum.
				case 124:
					ProgressDialogOperate.dismissProgressDialog();
					addProductsTask = null;
	                isAddSucc=true;
	                sendMessageToDetail(msg.obj.toString());
					if (TAG_BUY_OR_CART) {
						sendtoBuy(oldnum);
					} else {
						sendtoCart(oldnum);

					}
					break;
				case 218:
					ProgressDialogOperate.dismissProgressDialog();
					activityCheckTask = null;
					// The verification flag is set from this reply before sendtoBuy copies it into
					// the intent.
					verifyCode(msg.obj.toString());
					sendtoBuy(oldnum);
					break;
				case 219:
					ProgressDialogOperate.dismissProgressDialog();
					stopAllTask();
					Toast.makeText(
							context,
							jb.getString("Message"),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		};
	};

	/**
	 * Sends the cart request only when every shown group has a selection, then closes the dialog
	 * at once, so the handler's toasts for the reply appear after it has gone. The parameter
	 * shadows the field of the same name.
	 */
	private void sendtoCart(int oldnum) {
		if (CheckAllChosed()) {// 如果全部已经选择，加到购物车里.
			runAddToShopCartAsyncTask(oldnum);
			dismiss();
			
		} else {
			Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_select_first),
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Sends product id, SKU id or "0", store id, a fixed "1", the quantity, order style id and
	 * activity id, in that order. A new task is created on every call and replaces the field; the
	 * progress dialog is opened only if none is showing.
	 */
	private void runAddToShopCartAsyncTask(int num) {
		try {
			String skuid="0";
			if(jsonSkuObject!=null){
				skuid =jsonSkuObject.getString("Id");
			}
			String[] p = { productid,skuid,
					mStoreid,"1", num + "" ,String.valueOf(orderstyleid),String.valueOf(actid) };
			if (!ProgressDialogOperate.isShowing())
				ProgressDialogOperate.showProgressDialog(context, handler);
			addToShopCartAsyncTask = new AddToShopCartAsyncTask(context,
					handler);
			addToShopCartAsyncTask.execute(p);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grid adapter for one option list with a single selection tracked in clickTemp: -1 means
	 * nothing is selected, and the initial 0 preselects the first item.
	 */
	private class MyGridAdapter extends BaseAdapter {
		private List<String> mlist;

		public MyGridAdapter(List<String> list) {
			this.mlist = list;
		}

		public int clickTemp = 0;

		/**
		 * Selecting another position moves the selection and returns true; selecting the current
		 * one clears it to -1 and returns false. Example: with clickTemp at 0, clicking 2 gives 2
		 * and true, and clicking 2 again gives -1 and false.
		 */
		public boolean setSeclection(int position) {
			boolean b = false;
			if (clickTemp != position) {
				clickTemp = position;
				b = true;
			} else {
				clickTemp = -1;
				b = false;
			}
			return b;

		}

		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public Object getItem(int position) {
			return mlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			TextView itemView;
			// Reuses a recycled row only when it carries the TextView set as its tag below.
			if (convertView != null && convertView.getTag() != null) {
				itemView = (TextView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_choose_info, null);
				itemView = (TextView) convertView.findViewById(R.id.tv_choice);
				FontManager.setFont(itemView, context, "fonts/xiyuan.ttf");
				convertView.setTag(itemView);
			}
			if (clickTemp == position) {
				convertView.setBackgroundResource(R.drawable.shape_btn_red);
				itemView.setTextColor(context.getResources().getColor(
						R.color.white));
				// Drawing the selected first item refreshes price and stock, so the default
				// selection of item 0 is matched against the SKUs when the grid is first drawn;
				// this call repeats on each redraw of that row.
				if (position == 0) {
					showChosedPriceAndStock();
				}
			} else {
				convertView.setBackgroundResource(R.drawable.shape_btn_white);
				itemView.setTextColor(context.getResources().getColor(
						R.color.black));
			}

			itemView.setText(mlist.get(position));

			return convertView;
		}
	}

	/**
	 * Views of one option group: its container, title and grid.
	 */
	private class view_choose_info {
		LinearLayout ll_vc;
		TextView title;
		GridView gridView;
	}

	
	/**
	 * Forwards the response text to the caller's handler with the fixed what value 0xd9.
	 */
	private void sendMessageToDetail(String msgstring) {
		Message msg = new Message();
		msg.what=0x000000d9;
		msg.obj=msgstring;
		goodsDetailHandler.sendMessage(msg);
		
	}
}
