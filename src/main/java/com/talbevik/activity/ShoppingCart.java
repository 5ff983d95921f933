/*
 * Shows the shopping cart screen: it loads the cart from the server, groups rows by store, and
 * lets the user tick rows, change quantities, delete rows and go to checkout. Each server call
 * runs as a task that reports back through cartHandler by message code; the handler clears that
 * task's field and then updates the list, the total or the screen. Ticks live in
 * itemCheckedStatus, keyed by cart row id, and prices live in productPrice under the same key.
 * updateTotalPrice combines these two maps into the total label, the checkout payload and the
 * delete id list. When the cart is empty, a paged strip of recommended products is shown instead;
 * it is read from a saved copy or fetched once.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 购物车界面,商品管理界面
 */
public class ShoppingCart extends FragmentActivity implements OnClickListener {

    /**
     * Points at the live screen so public methods such as refreshValue, reflash and
     * onClickRightTitle can be called on it; destroyValue clears it only when it still points at
     * this object.
     */
    public static ShoppingCart instance;

    private Context mContext;

    private PullToRefreshListView ll_pullview = null;

    private ListView actualListView = null;

    private LinearLayout viewTop = null;

    private LinearLayout viewBottom = null;

    private LinearLayout ll_back = null;

    private TextView tv_top_title = null;

    private Button btn_pay_bill = null;

    private Button btn_pay_del = null;

    private CheckBox cbSelectAll = null;

    private TextView tvPrice = null;

    private TextView tv_total = null;

    private TextView tv_free_shipping = null;

    private LinearLayout ll_right_title = null;

    private TextView tv_right_title = null;

    /**
     * Only one of the empty-cart layout and the cart-list layout is visible at a time:
     * showNullView shows the first, and a non-empty load in getGainCartListSuccess shows the
     * second.
     */
    private LinearLayout ll_null_product = null;
    private LinearLayout ll_cart_products = null;
    private LinearLayout ll_recommend_products = null;

    private TextView tv_null_info = null;

    private CartListAdapter adapter = null;
    /**
     * Row holders collected while binding, up to the row count last reported by getCount;
     * setPriceVisible walks them to show or hide each row's quantity editor.
     */
    private ArrayList<ProductItemView> lstItemView = null;

    /**
     * Tick state per cart row, keyed by the row's "id" field, not its goods id; rows missing from
     * the map follow the select-all box in setMarkCheckedState.
     */
    private HashMap<String, Boolean> itemCheckedStatus = new HashMap<String, Boolean>();//商品选中状态

    private boolean isAllChecked = false;//购物车商品选中状态

    private static final int RESULT_ADD_CART = 3;

    /**
     * delProId is rebuilt by updateTotalPrice as checked row ids each followed by a comma;
     * productsId holds the goods ids of the last loaded cart, joined by commas, for checkout and
     * tracking.
     */
    private String delProId = "";
    private String productsId = "";
    /**
     * True while the editor is open; addProductView reads it so rows bound later also show or hide
     * their quantity controls to match.
     */
    private boolean isEdit = false;
    public boolean TAG_VISIBLE = false;

    /**
     * Rebuilt on every updateTotalPrice call: each checked row's JSON followed by its gifts and
     * accessories; it is the payload handed to the order screen.
     */
    private JSONArray checkedCartArray = null;

    private JSONArray shoppingCartJsonArray = new JSONArray();

    /**
     * Line total per cart row id (unit price times quantity plus accessories), filled by
     * recordProductPrice and summed by updateTotalPrice for checked rows.
     */
    private HashMap<String, Double> productPrice = new HashMap<String, Double>();

    private SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * Row kinds stored in ItemTag; the adapter only produces TYPE_PRODUCT_TYPE rows, and
     * isTypeCorrect uses the value to decide whether a recycled view can be reused.
     */
    private class ItemType {
        public static final int TYPE_BLANK = 0;

        public static final int TYPE_SHOPPINGINFO = 1;

        public static final int TYPE_PRODUCT_TYPE = 2;

    }

    private ViewPager vp_product;

    private LinearLayout ll_product_points;

    /**
     * One dot per recommendation page, rebuilt by addActivityPoints whenever a new page listener
     * is created.
     */
    private ImageView[] points;

    private DisplayImageOptions options;

    private ImageLoader imageLoader;

    /**
     * The order of the init calls matters: initView creates the adapter and initBottom finds the
     * bottom buttons, and both must exist before initTopView calls onClickRightTitle, which uses
     * btn_pay_del and the adapter. initValue goes last because initStatus writes to tvPrice and
     * cbSelectAll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        // mContext is the activity itself; inner adapters and listeners use it to inflate views,
        // show toasts and start tasks.
        mContext = this;
        instance = this;

        WebtrendsConfigurator.ConfigureDC(mContext);
        //SDK+产品版购物车数据缓存
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        options = UILApplication.setOptions();
        imageLoader = ImageLoader.getInstance();

        lstItemView = new ArrayList<ProductItemView>();

        //百度SDK精细化统计
        InsertCodeUtil.insertCodeProcess("shopCart_product", "20", null);

        // initView builds the list and the empty-cart views, initBottom builds the checkout bar,
        // and initTopView builds the title bar.
        initView();
        initBottom();
        initTopView();

        initValue();
    }

    /**
     * 初始化标题栏
     */
    private void initTopView() {
        //返回
        ll_back = (LinearLayout) this.findViewById(R.id.ll_back);
        // The back row finishes the activity through onClick, and the right title toggles between
        // edit and view mode.
        ll_back.setVisibility(View.VISIBLE);
        ll_back.setOnClickListener(this);
        tv_top_title = (TextView) this.findViewById(R.id.tv_top_title);
        ll_right_title = (LinearLayout) this.findViewById(R.id.ll_right_title);
        tv_right_title = (TextView) this.findViewById(R.id.tv_right_title);
        tv_right_title.setTextColor(getResources().getColor(R.color.black));
        tv_right_title.setOnClickListener(this);

        tv_top_title.setVisibility(View.VISIBLE);
        tv_top_title.setText(getString(R.string.view_bottom_my_cart));
        ll_right_title.setVisibility(View.VISIBLE);

        // Passing true starts the screen in view mode: the label is set to the edit text, the
        // delete button is hidden and the checkout button is shown.
        onClickRightTitle(tv_right_title, true);
    }

    /**
     * 初始化
     */
    private void initView() {
        ll_null_product = (LinearLayout) findViewById(R.id.ll_null_product);
        ll_recommend_products = (LinearLayout) findViewById(R.id.ll_recommend_products);
        ll_cart_products = (LinearLayout) findViewById(R.id.ll_cart_products);

        tv_null_info = (TextView) findViewById(R.id.tv_null_info);
        FontManager.setFont(tv_null_info, mContext, "fonts/xiyuan.ttf");

        vp_product = (ViewPager) findViewById(R.id.vp_product);
        ll_product_points = (LinearLayout) findViewById(R.id.ll_product_points);

        ll_pullview = (PullToRefreshListView) this.findViewById(R.id.pull_shopping_cart);
        // Pull-to-refresh is turned off, so reloads only come from initValue, reflash or
        // refreshValue; the later onRefreshComplete calls do not start a load.
        ll_pullview.setMode(Mode.DISABLED);

        // The adapter reads cartItemList directly, so any change to that list must be followed by
        // notifyDataSetChanged to reach the screen.
        actualListView = ll_pullview.getRefreshableView();
        adapter = new CartListAdapter();
        registerForContextMenu(actualListView);
        actualListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * 给控件赋值
     */
    private void initValue() {
        // Local state is reset before the request starts, so the old rows and ticks disappear
        // while the reply is pending.
        initStatus();
        insertCodeLoading("购物车加载");
        runGetGainCartListTask();
    }

    private void initStatus() {
        // Empties the total, the tick map, the rows and the store checkbox registry, and unticks
        // select-all; productPrice is left in place and is rewritten for current ids on the next
        // load.
        tvPrice.setText("");
        itemCheckedStatus.clear();
        cbSelectAll.setChecked(false);
        cartItemList.clear();
        itemCheckedStatus.clear();
        storeCheckBoxContainer.clear();

    }

    /**
     * 插码：页面点击
     *
     * @param title
     * @param decrip
     */
    private void inserCodeOnClick(String title, String decrip) {
        // Sets the tracked customer first, as null when logged out or as the stored user name when
        // logged in, and then records the click event under that identity.
        if (!LoginLogoutAction.isLoginSuccess()) {
            InsertCodeUtil.insertCodeCustomer(null);
        } else {
            InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
        }
        InsertCodeUtil.insertCodePageOnClick(title, decrip);
    }

    /**
     * 插码：页面加载
     *
     * @param titlename
     */
    private void insertCodeLoading(String titlename) {
        // Does the same customer setup as inserCodeOnClick, but records a page-load event instead
        // of a click.
        if (!LoginLogoutAction.isLoginSuccess()) {
            InsertCodeUtil.insertCodeCustomer(null);
        } else {
            InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
        }
        InsertCodeUtil.insertCodePageLoading(titlename);
    }

    /**
     * Called with the login result. When logged in it reloads, though runGetGainCartListTask skips
     * the request if one is already running. When logged out it empties the rows and shows the
     * empty view without a network call.
     */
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


    // 处理服务器返回过来的信息
    private Handler cartHandler = new Handler() {
        // Runs on the main thread with the reply of every task started here, keyed by msg.what.
        // Most cases dismiss the progress dialog and set the finished task's field back to null,
        // because each run method starts a task only while its field is null.
        public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
            try {
                // The reply text is parsed once up front. A parse error, or a later error in any
                // case, falls into the catch, which shows the timeout toast and cancels all tasks.
                if (msg.obj != null) {
                    jsonObject = new JSONObject(msg.obj.toString());
                }
                switch (msg.what) {
                    case 0: //网络错误
                        ProgressDialogOperate.dismissProgressDialog();
                        Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                        stopAllTask();
                        break;
                    case 180: //获取购物车列表Success
                        ProgressDialogOperate.dismissProgressDialog();
                        // Cleared before handling, so a later initValue or refreshValue can start
                        // a new list request.
                        getGainCartListTask = null;
                        // The goods id string is taken from the same reply before the rows are
                        // rebuilt, so productsId always matches the rows on screen.
                        getProductsId(jsonObject);
                        getGainCartListSuccess(jsonObject);
                        break;
                    case 181: //获取购物车列表Fail
                        ProgressDialogOperate.dismissProgressDialog();
                        getGainCartListTask = null;
                        initStatus();
                        adapter.notifyDataSetChanged();
                        break;
                    case 103: //获取今日推荐商品。
                        handTodayRecommendTaks(jsonObject);
                        break;
                    case 204: //设置商品数量成功
                        ProgressDialogOperate.dismissProgressDialog();
                        setProductNumTask = null;
                        getGainCartListTask = null;
                        Toast.makeText(mContext, getString(R.string.cart_num_seccuss), Toast.LENGTH_SHORT).show();
                        // initValue clears ticks and rows and reloads the whole cart, so the
                        // server's new totals and quantities replace the local ones;
                        // getGainCartListTask was cleared just above so that the reload can start.
                        initValue();
                        break;
                    case 205: //设置商品数量失败
                        ProgressDialogOperate.dismissProgressDialog();
                        setProductNumTask = null;
                        Toast.makeText(mContext, getString(R.string.cart_num_fail), Toast.LENGTH_SHORT).show();
                        break;
                    case 186: //商品加减成功
                        ProgressDialogOperate.dismissProgressDialog();
                        modifyProductNumTask = null;
                        // A plus/minus reply carries the updated cart in the same "Data" shape as
                        // a list reply, so it is rendered directly without a second request; ticks
                        // are kept because initStatus is not called.
                        getGainCartListSuccess(jsonObject);
                        break;
                    case 187: //商品加减失败
                        ProgressDialogOperate.dismissProgressDialog();
                        modifyProductNumTask = null;
                        Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                        break;
                    case 200: //按商品删除成功
                        ProgressDialogOperate.dismissProgressDialog();
                        clearShopCartByProductIdTask = null;
                        getGainCartListTask = null;
                        // Deleted rows vanish through a full reload; their ids are dropped from
                        // itemCheckedStatus by initStatus inside initValue.
                        initValue();
                        Toast.makeText(mContext, getString(R.string.cart_delete_seccuss), Toast.LENGTH_SHORT).show();
                        break;
                    case 201: //按商品删除失败
                        ProgressDialogOperate.dismissProgressDialog();
                        clearShopCartByProductIdTask = null;
                        Toast.makeText(mContext, getString(R.string.cart_delete_fail), Toast.LENGTH_SHORT).show();
                        break;
                    case 202: //清空购物车成功
                        ProgressDialogOperate.dismissProgressDialog();
                        clearShopCartTask = null;
                        getGainCartListTask = null;
                        Toast.makeText(mContext, getString(R.string.cart_del_all_seccuss), Toast.LENGTH_SHORT).show();
                        initValue();
                        break;
                    case 203: //清空购物车失败
                        ProgressDialogOperate.dismissProgressDialog();
                        clearShopCartTask = null;

                        Toast.makeText(mContext, getString(R.string.cart_del_all_fail), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any exception here, including a missing "Message" field, ends every running task
                // so no later reply updates a half-reset screen.
                e.printStackTrace();
                Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                stopAllTask();
            }
        }
    };

    //获取购物车商品id
    private void getProductsId(JSONObject jsonObject) {
        // Joins the "goodsid" of every CartList entry, across all stores, with commas. For
        // example, stores holding [a, b] and [c] give "a,b,c", because the separator is skipped
        // only after the last entry of the last store. On a JSON error the ids gathered so far are
        // kept.
        StringBuilder json = new StringBuilder();
        try {
            String data = jsonObject.getString("Data");
            if (data != null && data.length() > 0) {
                JSONArray allData = new JSONArray(data);
                for (int i = 0; i < allData.length(); ++i) {
                    JSONArray cartList = allData.getJSONObject(i).getJSONArray("CartList");
                    for (int j = 0; j < cartList.length(); ++j) {
                        json.append(cartList.getJSONObject(j).getString("goodsid"));
                        // True only for the last entry of the last store, so no comma is written
                        // after it.
                        if (allData.length() - 1 == i && cartList.length() - 1 == j) {
                            //最后一个商品后不加分隔符
                        } else {
                            json.append(',');
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        productsId = json.toString();
    }

    //获取购物车商品列表
    private void getGainCartListSuccess(JSONObject jsonObject) {
        // The list is rebuilt from scratch on each reply; ticks in itemCheckedStatus stay, so rows
        // keep their state after a plus/minus reply.
        if (cartItemList.size() > 0) {
            cartItemList.clear();
        }
        try {
            String data = jsonObject.getString("Data");
            if (data != null && data.length() > 0) {
                JSONArray allData = new JSONArray(data);

                for (int i = 0; i < allData.length(); ++i) {
                    JSONObject jsonAllItemsInOneShop = allData.getJSONObject(i);

                    Log.i("", "jsonAllItemsInOneShop: " + jsonAllItemsInOneShop);

                    JSONArray cartList = jsonAllItemsInOneShop.getJSONArray("CartList");
                    String name = jsonAllItemsInOneShop.getString("storeName");
                    String id = jsonAllItemsInOneShop.getString("storeid");
                    for (int j = 0; j < cartList.length(); ++j) {
                        JSONObject jsonItem = cartList.getJSONObject(j);

                        // Type "1" entries become rows, "2" entries are gifts and "3" entries are
                        // accessories. Gifts and accessories are attached to every row already in
                        // the list whose ID equals their "parentid", so a child only attaches if
                        // its parent row came earlier in the reply.
                        if (jsonItem.getString("type").equals("1")) {
                            CartItem item = new CartItem();//只有商品才有这些细节
                            item.storeName = name;
                            item.storeID = id;
                            item.goodJson = jsonItem;
                            item.ID = jsonItem.getString("id");

                            // Only the entry at index 0 of a store's CartList gets the store
                            // header with its store checkbox; the rest of that store's rows hide
                            // it.
                            if (j > 0) { //店铺内从第二个商品开始不显示店铺信息
                                item.showStoreInfo = false;
                            } else {
                                item.showStoreInfo = true;
                            }
                            cartItemList.add(item);
                        } else if (jsonItem.getString("type").equals("2")) {//赠品添加到ParentID的Item上
                            String parentid = jsonItem.getString("parentid");
                            // Searches every row built so far, including rows from earlier stores,
                            // since cartItemList is shared across the loop.
                            for (int k = 0; k < cartItemList.size(); k++) {
                                if (parentid.equals(cartItemList.get(k).ID)) {
                                    cartItemList.get(k).giftJsonArray.put(jsonItem);
                                }
                            }
                        } else if (jsonItem.getString("type").equals("3")) {//配件添加到ParentID的Item上
                            String parentid = jsonItem.getString("parentid");
                            for (int k = 0; k < cartItemList.size(); k++) {
                                if (parentid.equals(cartItemList.get(k).ID)) {
                                    cartItemList.get(k).saleJsonArray.put(jsonItem);
                                }
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply leaves an empty list, so the code below computes a zero total and
            // shows the empty-cart view.
            cartItemList = new ArrayList<ShoppingCart.CartItem>();
            adapter.notifyDataSetChanged();
            cbSelectAll.setChecked(false);
        }

        // Prices must be recorded before updateTotalPrice, which only sums ids found in
        // productPrice.
        recordProductPrice();//记录商品的总金额
        updateTotalPrice();
        ll_pullview.onRefreshComplete();
        // An empty result, whether from no data, an error or a cart with no type "1" rows,
        // switches to the recommendation view.
        if (cartItemList.size() <= 0) {
            showNullView();
        } else {
            ll_cart_products.setVisibility(View.VISIBLE);
            ll_null_product.setVisibility(View.GONE);
        }
    }

    /**
     * 购物车为空时展示的界面
     */
    private void showNullView() {
        // The empty-cart layout is shown at once; the recommendation strip becomes visible only
        // once data is present.
        ll_null_product.setVisibility(View.VISIBLE);
        ll_cart_products.setVisibility(View.GONE);
        try {
            // A saved recommendation list from an earlier fetch is reused, so the network is only
            // asked when nothing has been saved yet.
            String products = SharedPreferencesHelper.getInstance(mContext).getStringValue("today_recomend_good");
            if (products != null) {
                JSONArray recommendProductJA = new JSONArray(products);
                vp_product.setAdapter(new RecommendProductsAdapter(recommendProductJA));
                vp_product.setOnPageChangeListener(new RecommendProductsPageChangeListener(recommendProductJA));
                ll_recommend_products.setVisibility(View.VISIBLE);
            } else {
                // The pool is shut down in destroyValue; it is recreated here so executeOnExecutor
                // is never handed a shut-down executor.
                if (threadPool == null || threadPool.isShutdown()) {
                    threadPool = Executors.newSingleThreadExecutor();
                }
                runGetTodayRecommendTaks();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void runGetTodayRecommendTaks() {
        // At most one recommendation fetch runs at a time; the field is cleared in
        // handTodayRecommendTaks or stopAllTask. It runs on the single-thread pool, while the
        // other tasks use execute().
        if (getTodayRecommedTask == null) {
            getTodayRecommedTask = new GetTodayRecommedTask(mContext, cartHandler);
            getTodayRecommedTask.executeOnExecutor(threadPool, new String[]{""});
        }

    }

    /**
     * Maps store id to the store-header checkbox most recently bound for that store. Rows are
     * recycled, so each bind replaces the entry; updateStoreSelectedStatus reads it to sync the
     * header with its rows.
     */
    HashMap<String, CheckBox> storeCheckBoxContainer = new HashMap<String, CheckBox>();

    /**
     * 处理获取今日推荐商品。
     *
     * @param value
     * @throws JSONException
     */
    private void handTodayRecommendTaks(JSONObject value) throws JSONException {
        // Cleared first, so a later empty cart can fetch again even if this reply is not used.
        getTodayRecommedTask = null;
        // Data is used only when ResultCode is "1000" and "Data" is neither the text "null" nor
        // empty; otherwise the server's Message is shown as a toast.
        if (value.getString("ResultCode").equals("1000") && !value.getString("Data").equalsIgnoreCase("null")
                && value.getString("Data").length() > 0) {
            JSONArray recommendProductJA = value.getJSONArray("Data");
            if (recommendProductJA == null || recommendProductJA.length() == 0) {
                ll_recommend_products.setVisibility(View.GONE);
            } else {
                vp_product.setAdapter(new RecommendProductsAdapter(recommendProductJA));
                vp_product.setOnPageChangeListener(new RecommendProductsPageChangeListener(recommendProductJA));
                ll_recommend_products.setVisibility(View.VISIBLE);
                // The list and the time it was saved are stored, so showNullView can reuse it
                // later without a request.
                sharedPreferencesHelper.putStringValue("today_recomend_good", recommendProductJA.toString());
                sharedPreferencesHelper.putLongValue("today_recomend_time", System.currentTimeMillis());
            }
        } else {
            Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * For each row, the line total is unit price times quantity plus its accessories. For example,
     * "currentPrice" 19.9 with "goodsnum" 2 and one accessory at 5.0 × 1 gives 39.8 + 5.0 = 44.8,
     * stored under the row's "id". A JSON error stops the loop, and rows after it keep no price.
     */
    private void recordProductPrice() {
        try {
            for (int i = 0; i < cartItemList.size(); i++) {
                JSONObject json = cartItemList.get(i).goodJson;

                String productId = json.getString("goodsid");
                String currentPrice = json.getString("currentPrice");
                String goodsNum = json.getString("goodsnum");
                // Both fields are read as strings and parsed; a non-numeric value throws
                // NumberFormatException, which the JSONException catch does not handle.
                double dPrice = Double.valueOf(currentPrice) * Double.valueOf(goodsNum);

                String id = json.getString("id");

                dPrice += getProductPrice(cartItemList.get(i).saleJsonArray);

                productPrice.put(id, dPrice);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only holders collected in lstItemView are touched; rows bound later take their visibility
     * from isEdit in addProductView instead.
     */
    private void setPriceVisible(boolean isVisible) {
        for (int i = 0; i < lstItemView.size(); i++) {
            if (isVisible) {
                lstItemView.get(i).llDynamicInfoLayout.setVisibility(View.VISIBLE);
            } else {
                lstItemView.get(i).llDynamicInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateTotalPrice() {
        // Both outputs are rebuilt from zero on each call, so they always reflect the current tick
        // map rather than adding to older results.
        delProId = "";
        double dTotalPrice = 0;

        checkedCartArray = new JSONArray();
        Set<Entry<String, Boolean>> items = itemCheckedStatus.entrySet();
        Iterator<Map.Entry<String, Boolean>> iter = items.iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();
            String id = (String) entry.getKey();
            Boolean isCheck = (Boolean) entry.getValue();
            // An id counts only if it is ticked and has a recorded price; ticked ids missing from
            // productPrice add nothing to the total, the payload or the delete list.
            if (isCheck) {
                if (productPrice.containsKey(id)) {
                    dTotalPrice += productPrice.get(id);
                    getCheckedProductJson(id);
                    // The trailing comma is removed by the delete button before the request. For
                    // example, ticked ids 11 and 12 give "11,12," here. HashMap order is not
                    // defined, so the id order is not the list order.
                    delProId += id + ",";
                }
            }
        }
        // This pattern drops the leading zero for values below one: 0.5 formats as ".50", which is
        // why a "0" is added in front of it. 12.5 formats as "12.50", and exactly zero is written
        // as "0.00" directly.
        DecimalFormat df = new DecimalFormat("########.00");
        if (dTotalPrice == 0) {
            tvPrice.setText(getString(R.string.SortSaleActivity_unit_yuan) + "0.00");
        } else {
            if (dTotalPrice < 1) {
                tvPrice.setText(getString(R.string.SortSaleActivity_unit_yuan) + "0" + df.format(dTotalPrice));
            } else {
                tvPrice.setText(getString(R.string.SortSaleActivity_unit_yuan) + df.format(dTotalPrice));
            }
        }

    }


    /**
     * Adds the matching row's JSON to checkedCartArray, then its gifts, then its accessories, so
     * the order payload keeps each row's children right after it.
     */
    private void getCheckedProductJson(String id) {
        try {
            for (int i = 0; i < cartItemList.size(); i++) {
                JSONObject json = cartItemList.get(i).goodJson;

                String productId = json.getString("goodsid");
                String idtmp = json.getString("id");
                if (idtmp.equals(id)) {
                    checkedCartArray.put(json);

                    //赠品
                    getCheckedGiveProductJson(cartItemList.get(i).giftJsonArray);

                    //配件
                    getCheckedSaleProductJson(cartItemList.get(i).saleJsonArray);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each accessory object into checkedCartArray; an element that is not an object stops
     * the copy at that point.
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
     * Copies gift objects the same way the accessory helper does, keeping order within the row.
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
     * 计算配件的总金额
     *
     * @param saleJsonArray
     * @return
     */
    private double getProductPrice(JSONArray saleJsonArray) {
        // Sums price times quantity over the accessory array, for example 5.0 × 2 + 3.5 × 1 =
        // 13.5; an empty array gives 0, and on a JSON error the sum so far is returned.
        double dPrice = 0;
        try {
            for (int i = 0; i < saleJsonArray.length(); i++) {
                String currentPriceSale = saleJsonArray.getJSONObject(i).getString("currentPrice");
                String goodsNumSale = saleJsonArray.getJSONObject(i).getString("goodsnum");
                dPrice += (Double.valueOf(currentPriceSale) * Double.valueOf(goodsNumSale)); //计算配件的总金额
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dPrice;
    }

    /**
     * Rows shown by the adapter, rebuilt by getGainCartListSuccess; only type "1" entries appear
     * here, and their gifts and accessories hang off each CartItem.
     */
    private ArrayList<CartItem> cartItemList = new ArrayList<CartItem>();

    /**
     * One product row: its store, whether it draws the store header, its raw JSON, its gift and
     * accessory children, and ID, which is the JSON "id" used as the key in itemCheckedStatus and
     * productPrice.
     */
    private class CartItem {
        String storeName;
        String storeID;
        boolean showStoreInfo;
        JSONObject goodJson;
        JSONArray giftJsonArray = new JSONArray();
        JSONArray saleJsonArray = new JSONArray();
        String ID;
    }

    /**
     * Binds cartItemList to the list view. Each getView fills one recycled or new row and attaches
     * listeners that capture that row's ids, so taps act on the right cart row even after views
     * are recycled.
     */
    private class CartListAdapter extends BaseAdapter {
        private int count = 0;
        private int countAll = 0;
        ProductItemView itemView = null;

        ArrayList<String> selectedStoreName = new ArrayList<String>();//选中店铺的个数

        @Override
        public int getCount() { //商品总数
            // The list size is cached in countAll, which addProductView uses to cap how many
            // holders go into lstItemView.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return addProductView(position, convertView);
        }

        /**
         * 添加商品
         *
         * @param position
         * @param convertView
         * @return
         */
        private View addProductView(int position, View convertView) {
            // The row count is read at bind time; the cap check at the end compares lstItemView
            // against it.
            final int countItem = countAll;
            // A view is reused only if its tag marks it as a product row; otherwise a fresh layout
            // is inflated and its holder is stored in an ItemTag.
            if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_PRODUCT_TYPE)) {
                itemView = new ProductItemView();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cart_good, null);
                itemView.ll_shop_info = (LinearLayout) convertView.findViewById(R.id.ll_shop_info);
                itemView.cb_store_select = (CheckBox) convertView.findViewById(R.id.cb_store_select);
                itemView.tv_store_name = (TextView) convertView.findViewById(R.id.tv_store_name);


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
                //包装显示
                itemView.tvGoodPackage = (TextView) convertView.findViewById(R.id.tv_good_package);

                itemView.llDynamicInfoLayout = (LinearLayout) convertView.findViewById(R.id.ll_good_dynamic_info);
                // New rows start with the quantity editor hidden; the isEdit check below sets the
                // real state on every bind.
                itemView.llDynamicInfoLayout.setVisibility(View.GONE);
                itemView.ib_minus = (ImageButton) convertView.findViewById(R.id.ib_minus);
                itemView.ib_add = (ImageButton) convertView.findViewById(R.id.ib_add);
                itemView.et_num = (EditText) convertView.findViewById(R.id.et_num);

                // Not focusable, so tapping the quantity opens GoodNumerDialog instead of the
                // keyboard.
                itemView.et_num.setFocusable(false);
                itemView.ib_del = (ImageButton) convertView.findViewById(R.id.ib_del);
                itemView.llGiftInfo = (LinearLayout) convertView.findViewById(R.id.ll_gift_list);
                itemView.lstGiftInfoView = new ArrayList<ShoppingCart.GiftInfoView>();
                itemView.tvGiftTextView = (TextView) convertView.findViewById(R.id.tv_good_gift_text);

                FontManager.setFont(itemView.tvGiftTextView, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.et_num, mContext, "fonts/xiyuan.ttf");

                FontManager.setFont(itemView.tvGoodSizeTextView, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tvGoodColorTextView, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tvGoodPriceTextView, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tvGoodAmountTextView, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tvGoodGiftTextView, mContext, "fonts/xiyuan.ttf");

                FontManager.setFont(itemView.tvGoodInfo, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tvGoodPackage, mContext, "fonts/xiyuan.ttf");
                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_PRODUCT_TYPE;
                tag.item = itemView;
                convertView.setTag(tag);
            } else {
                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = tag.item;
            }

            try {
                // Each field below is read with getString, which throws when a key is missing; the
                // catch then skips the rest of the binding, so the row keeps whatever it showed
                // before.
                final CartItem cartItem = cartItemList.get(position);
                //商品信息
                JSONObject json = cartItem.goodJson;

                String type = json.getString("type");
                String img_url = json.getString("img_url");
                String zhaiyao = json.getString("title");

                String currentPrice = json.getString("currentPrice");
                final String goodsNum = json.getString("goodsnum");

                final String productId = json.getString("goodsid");
                final String id = json.getString("id");
                final String skuiId = json.getString("skuid");
                final String stock = json.getString("stock");
                String color_title = json.getString("color_title");

                String unit_id = json.getString("unit_id");
                String unit_basetitle = json.getString("unit_basetitle");
                String unit_title = json.getString("unit_title");

                String color_id = json.getString("color_id");
                String color_title1 = json.getString("color_title");
                String color_basetitle = json.getString("color_basetitle");

                String package_id = json.getString("package_id");
                String package_title = json.getString("package_title");
                String package_basetitle = json.getString("package_basetitle");

                //更新优惠券
                if (json.has("IsEnableUseECoupon")) {
                    // The coupon badge shows only when "IsEnableUseECoupon" is present and equals
                    // 1; rows without the key hide it, so recycled rows never keep an old badge.
                    if (json.getInt("IsEnableUseECoupon") == 1) {
                        IsEnableUseECoupon = 1;
                        itemView.img_quan.setVisibility(View.VISIBLE);
                    } else {
                        itemView.img_quan.setVisibility(View.GONE);
                    }
                } else {
                    itemView.img_quan.setVisibility(View.GONE);
                }

                //刷新数据后动态隐藏
                if (isEdit) {//编辑状态显示
                    // Done on every bind so recycled rows follow the current mode after a
                    // notifyDataSetChanged.
                    itemView.llDynamicInfoLayout.setVisibility(View.VISIBLE);
                } else {//编辑状态隐藏
                    itemView.llDynamicInfoLayout.setVisibility(View.GONE);
                }

                itemView.tv_store_name.setText(cartItem.storeName);
                // The store checkbox carries the store id as its tag. On a click it applies the
                // new state to every row of that store, then recomputes select-all and the total
                // and redraws the list.
                itemView.cb_store_select.setTag(cartItem.storeID);
                itemView.cb_store_select.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("", "storeID: " + cartItem.storeID);
                        boolean isChecked = ((CheckBox) v).isChecked();
                        Log.i("", "isChecked: " + isChecked);
                        changeItemCheckedStatusByStoreID(cartItem.storeID, isChecked);
                        updateSelectAllCheckBoxStatus();
                        updateTotalPrice();
                        adapter.notifyDataSetChanged();
                    }
                });
                // The header's checkbox is registered under the store id so row ticks can later
                // update it; headers that are hidden are not registered.
                if (cartItem.showStoreInfo) {
                    itemView.ll_shop_info.setVisibility(View.VISIBLE);
                    if (storeCheckBoxContainer.containsKey(cartItem.storeID)) {
                        storeCheckBoxContainer.remove(cartItem.storeID);
                    }
                    storeCheckBoxContainer.put(cartItem.storeID, itemView.cb_store_select);
                } else {
                    itemView.ll_shop_info.setVisibility(View.GONE);
                }

                int ll_gift[] = new int[]{R.id.ll_gift1, R.id.ll_gift2, R.id.ll_gift3, R.id.ll_gift4, R.id.ll_gift5};
                int cb_gift[] = new int[]{R.id.cb_gift_select1, R.id.cb_gift_select2, R.id.cb_gift_select3,
                        R.id.cb_gift_select4, R.id.cb_gift_select5};
                int iv_gift[] = new int[]{R.id.iv_gift_info1, R.id.iv_gift_info2, R.id.iv_gift_info3, R.id.iv_gift_info4,
                        R.id.iv_gift_info5};
                int tv_gift[] = new int[]{R.id.tv_gift_info1, R.id.tv_gift_info2, R.id.tv_gift_info3, R.id.tv_gift_info4,
                        R.id.tv_gift_info5};
                //----------------商品赠送信息-------------------------------
                if (cartItem.giftJsonArray.length() > 0) {
                    // The gift prefix is painted red over exactly its own length, and the gift
                    // titles are appended after it in the default color.
                    SpannableStringBuilder giftString = new SpannableStringBuilder(getString(R.string.ConfirmOrderActivity_have_gift));
                    giftString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), 0,
                            getString(R.string.ConfirmOrderActivity_have_gift).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    String tempGift = getGiftFromList(cartItem.giftJsonArray);
                    giftString.append(tempGift);

                    itemView.tvGoodGiftTextView.setVisibility(View.VISIBLE);
                    itemView.tvGoodGiftTextView.setText(giftString);
                } else {
                    itemView.tvGoodGiftTextView.setVisibility(View.INVISIBLE);
                }
                //------------------------------------------------------------
                imageLoader.displayImage(img_url, itemView.ivGoodInfo, options);

                //设置监听事件
                itemView.ivGoodInfo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGoodsDetailActivity(productId);
                    }
                });
                itemView.ll_product_detail.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGoodsDetailActivity(productId);
                    }
                });
                itemView.tvGoodInfo.setText(zhaiyao);//商品名称
                itemView.et_num.setText(goodsNum);//数量
                // A "0" id hides the line; otherwise a non-empty base title gets a colon and is
                // drawn in black, followed by the value in red. Color and package below follow the
                // same rule.
                if (unit_id.equals("0")) { //0则不显示
                    itemView.tvGoodSizeTextView.setVisibility(View.GONE);
                } else { //大于0则显示具体值
                    itemView.tvGoodSizeTextView.setVisibility(View.VISIBLE);
                    if (unit_basetitle.length() > 0) {
                        unit_basetitle += getString(R.string.good_colon);
                    }
                    itemView.tvGoodSizeTextView.setText(Html.fromHtml("<font color=#000000>" + unit_basetitle + "</font> " + "<font color=#ff0000>" + unit_title + "</font>"));
                }
                if (color_id.equals("0")) {
                    itemView.tvGoodColorTextView.setVisibility(View.GONE);
                } else {
                    itemView.tvGoodColorTextView.setVisibility(View.VISIBLE);
                    if (color_basetitle.length() > 0) {
                        color_basetitle += getString(R.string.good_colon);
                    }
                    itemView.tvGoodColorTextView.setText(Html.fromHtml("<font color=#000000>" + color_basetitle + "</font> " + "<font color=#ff0000>" + color_title1 + "</font>"));
                }
                //包装
                if (package_id.equals("0")) {
                    itemView.tvGoodPackage.setVisibility(View.GONE);
                } else {
                    itemView.tvGoodPackage.setVisibility(View.VISIBLE);
                    if (package_basetitle.length() > 0) {
                        package_basetitle += getString(R.string.good_colon);
                    }
                    itemView.tvGoodPackage.setText(Html.fromHtml("<font color=#000000>" + package_basetitle + "</font> " + "<font color=#ff0000>" + package_title + "</font>"));
                }
                // The price and quantity labels are always shown, each as a black label and a red
                // value.
                itemView.tvGoodPriceTextView.setText(Html.fromHtml("<font color=#000000>" + getString(R.string.good_prices) + "</font> " + "<font color=#ff0000>" + currentPrice + "</font>"));
                itemView.tvGoodAmountTextView.setText(Html.fromHtml("<font color=#000000>" + getString(R.string.good_amount) + "</font> " + "<font color=#ff0000>" + goodsNum + "</font>"));

                // The minus button looks disabled at quantity "1", matching the click guard that
                // sends no decrease at that quantity.
                if (goodsNum.equals("1")) {
                    itemView.ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
                } else {
                    itemView.ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
                }
                //item是否被选中
                itemView.cbSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.i("", "itemView.cbSelect isChecked: " + isChecked);
                        // The listener is set before the box is ticked at the end of this bind. If
                        // a recycled box's state differs from this row's, the listener fires
                        // during binding and writes that state into itemCheckedStatus. Unticking
                        // any row unticks select-all straight away.
                        if (!isChecked) {
                            cbSelectAll.setChecked(false);
                        }
                        changeOneItemCheckedStatus(id, isChecked);
                        updateSelectAllCheckBoxStatus();
                        updateStoreSelectedStatus(cartItem.storeID);
                        updateTotalPrice();
                    }
                });

                //减少数量
                itemView.ib_minus.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only quantities above 1 send a decrease, so this button never takes a
                        // quantity below 1. The request type is "minus" here and "add" for an
                        // increase.
                        if (Integer.parseInt(goodsNum) > 1) {
                            modifyProductNumTask = null;
                            runModifyPrpductNumTask(productId, "minus", skuiId);
                        }
                    }
                });

                // Before and after each text change, the minus image is recomputed from the field
                // text, so a value set through the dialog also updates the button.
                itemView.et_num.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        changeBtnMinusImage(itemView.et_num, itemView.ib_minus);

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        changeBtnMinusImage(itemView.et_num, itemView.ib_minus);

                    }
                });
                itemView.ib_add.setOnClickListener(new OnClickListener() {    //增加购物车数量

                    @Override
                    public void onClick(View v) {
                        // The field is cleared first, so the run method always starts a new
                        // increase request even if an earlier one has not replied.
                        modifyProductNumTask = null;
                        runModifyPrpductNumTask(productId, "add", skuiId);
                    }
                });
                //接收数量对话框选择的数量
                final ProductItemView holder = itemView;
                // A separate handler is made per bind to carry this row's ids; the dialog posts
                // code 215 with the chosen number.
                final Handler changeHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // A number is sent only when it is non-empty and differs from the current
                        // quantity; the field is updated at once, and the server reply then
                        // triggers a full reload.
                        if (msg.what == 215 && null != msg.obj && msg.obj.toString().length() > 0) {
                            if (!msg.obj.toString().equals(goodsNum)) {
                                holder.et_num.setText(msg.obj.toString());
                                runSetPrpductNumTask(productId, msg.obj.toString(), skuiId);
                            }
                        }
                    }
                };
                itemView.et_num.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The dialog gets the row's stock string and current quantity as its
                        // limits and starting value, and reports back through changeHandler.
                        GoodNumerDialog mDialog = new GoodNumerDialog(mContext, changeHandler, stock, Integer.parseInt(goodsNum));
                        mDialog.show();

                    }
                });
                //复选框显示
                itemView.cbSelect.setChecked(setMarkCheckedState(id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Holders are added only while fewer than the row count have been collected, so
            // repeated binds of the same rows stop adding once the cap is reached.
            if (lstItemView.size() < countItem) {
                lstItemView.add(itemView);
            }
            return convertView;
        }

        /**
         * Counts this store's rows and how many are ticked. All ticked turns the header on,
         * anything less turns it off; for example, 3 rows with 2 ticked leaves the header
         * unticked.
         */
        private void updateStoreSelectedStatus(String storeID) {
            int storeGoodsNum = 0;
            int storeGoodsCheckedNum = 0;
            for (int i = 0; i < cartItemList.size(); i++) {
                CartItem item = cartItemList.get(i);
                if (item.storeID.equals(storeID)) {
                    storeGoodsNum++;
                    // A row missing from the map counts as unticked here, even though
                    // setMarkCheckedState would show it ticked if select-all is on.
                    if (itemCheckedStatus.containsKey(item.ID) && itemCheckedStatus.get(item.ID)) {
                        storeGoodsCheckedNum++;
                    }
                }
            }

            // A box is put in storeCheckBoxContainer only when a row showing that store's header
            // has been bound; without one there is nothing to update.
            CheckBox storeBox = storeCheckBoxContainer.get(storeID);
            if (storeBox == null) {
                return;
            }
            if (storeGoodsNum == storeGoodsCheckedNum) {
                storeBox.setChecked(true);
            } else {
                storeBox.setChecked(false);
            }
        }

        private Boolean haveGift(JSONObject jsonObject) {
            try {
                Log.i("song", "======" + shoppingCartJsonArray);
                for (int i = 0; i < shoppingCartJsonArray.length(); i++) {
                    if (shoppingCartJsonArray.getJSONObject(i).getString("parentid").equals(jsonObject.getString("id"))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        private String getGiftFromList(String parentId) {
            String str = "";
            try {
                int gNum = 0;
                for (int i = 0; i < shoppingCartJsonArray.length(); i++) {
                    if (shoppingCartJsonArray.getJSONObject(i).getString("parentid").equals(parentId)) {
                        if (gNum == 0) {
                            str += shoppingCartJsonArray.getJSONObject(i).getString("title");
                        } else {
                            str += "\n\t\t\t\t\t" + shoppingCartJsonArray.getJSONObject(i).getString("title");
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
         * 获取赠品列表，此时已经通过parentid确定了parentid相同的商品都在giftArray里面
         *
         * @param giftJsonArray
         * @return
         */
        private String getGiftFromList(JSONArray giftJsonArray) {
            // Joins gift titles with a line break and indent between them. For example, titles "A"
            // and "B" give "A", then a new line, four tabs, a space and "B"; an empty array gives
            // "". On a JSON error it returns null.
            String str = "";
            try {
                int gNum = 0;

                for (int i = 0; i < giftJsonArray.length(); i++) {
                    if (gNum == 0) {
                        //获取该商品所有赠品
                        str += giftJsonArray.getJSONObject(i).getString("title");
                    } else {
                        str += "\n\t\t\t\t " + giftJsonArray.getJSONObject(i).getString("title");
                    }
                    gNum++;
                }

            } catch (Exception e) {
                return null;
            }
            return str;
        }

        /**
         * 判断convertView类型是否正确
         *
         * @return
         */
        private boolean isTypeCorrect(View convertView, int type) {
            // Views without a tag, or with a tag of another type, are treated as not reusable.
            if (convertView == null || convertView.getTag() == null) {
                return false;
            }
            ItemTag tag = (ItemTag) convertView.getTag();
            return tag.type == type;
        }
    }

    /**
     * A row with a stored tick uses it; any other row follows the select-all box, so after
     * select-all every unseen row binds ticked.
     */
    private boolean setMarkCheckedState(String id) {
        if (null == itemCheckedStatus) {
            return cbSelectAll.isChecked();
        }
        boolean isChecked = false;
        if (itemCheckedStatus.containsKey(id)) {
            isChecked = itemCheckedStatus.get(id);
        } else {
            isChecked = cbSelectAll.isChecked();
        }

        return isChecked;
    }

    private boolean getShopSeclectStatus(String shopID) {
        boolean result = false;

        return result;
    }

    private void changeBtnMinusImage(EditText et_num, ImageButton ib_minus) {
        // Only the exact text "1" counts as the minimum; any other text, including empty, uses the
        // normal image.
        if (et_num.getText().toString().equals("1")) {
            ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
        } else {
            ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
        }
    }

    /**
     * Counts ticked and unticked entries in the map, not rows. Select-all turns off only when
     * every row is unticked and on only when every row is ticked; for example, 3 rows with 2
     * ticked and 1 unticked leaves it as it is.
     */
    private void updateSelectAllCheckBoxStatus() {
        int notCheckedNum = 0;
        int checkedNum = 0;
        Iterator<Map.Entry<String, Boolean>> iter = itemCheckedStatus.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();
            if (entry.getValue()) {
                checkedNum++;
            } else {
                notCheckedNum++;
            }
        }
        if (cartItemList.size() == notCheckedNum) {
            cbSelectAll.setChecked(false);
        }
        if (cartItemList.size() == checkedNum) {
            cbSelectAll.setChecked(true);
        }
    }

    /**
     * Stored as a view's tag so a recycled view can be checked by type and its holder reused
     * without more findViewById calls.
     */
    private class ItemTag {
        int type;
        ProductItemView item;
    }

    /**
     * Holds the views of one product row, filled once when the row is inflated and reused when it
     * is recycled.
     */
    private class ProductItemView {
        LinearLayout llProduct;

        CheckBox cb_store_select;

        ImageView ivGoodInfo;
        ImageView img_quan;

        TextView tvGoodInfo;
        //包装
        TextView tvGoodPackage;
        CheckBox cbSelect;

        LinearLayout llDynamicInfoLayout;
        LinearLayout llStaticInfoLayout;
        TextView tvGoodSizeTextView;

        TextView tvGoodColorTextView;

        TextView tvGoodPriceTextView;

        TextView tvGoodAmountTextView;

        TextView tvGoodGiftTextView;

        ImageView ll_null_wishes;

        ImageButton ib_minus;
        ImageButton ib_del;
        EditText et_num;
        ImageButton ib_add;

        LinearLayout llGiftInfo;
        LinearLayout ll_shop_info;
        LinearLayout ll_product_detail;
        List<GiftInfoView> lstGiftInfoView;

        TextView tvGiftTextView;

        TextView tv_store_name;
    }

    private class GiftInfoView {
        ImageView ivGiftImageView;
        TextView tvGiftTextView;
        TextView tvGiftCountTextView;
        LinearLayout llGift;
    }

    /**
     * 网络连接任务
     */
    private GainCartListTask getGainCartListTask = null;    //得到购物车列表

    /**
     * Each task field stays non-null while its request is running. The matching run method starts
     * a new task only when the field is null, and cartHandler or stopAllTask sets it back to null.
     */
    private ModifyProductNumTask modifyProductNumTask = null; //购物车商品加减

    private ClearShopCartByProductIdTask clearShopCartByProductIdTask = null; //按商品删除购物车数据

    private SetProductNumTask setProductNumTask = null;    //设置购物车中商品的数量

    private ClearShopCartTask clearShopCartTask = null; //清空购物车

    private GetTodayRecommedTask getTodayRecommedTask = null;

    /**
     * 启用线程池
     */
    private ExecutorService threadPool = Executors.newSingleThreadExecutor();

    /**
     * The progress dialog is shown before the null check, so it also appears when a list request
     * is already running; the handler's replies dismiss it.
     */
    private void runGetGainCartListTask() {
        ProgressDialogOperate.showProgressDialog(mContext, cartHandler);

        if (getGainCartListTask == null) {
            getGainCartListTask = new GainCartListTask(mContext, cartHandler);
            String[] par = new String[]{""};
            getGainCartListTask.execute(par);
        }
    }

    private void runClearShopCartByProductIdTask(String productId) {
        ProgressDialogOperate.showProgressDialog(mContext, cartHandler);

        if (clearShopCartByProductIdTask == null) {
            clearShopCartByProductIdTask = new ClearShopCartByProductIdTask(mContext, cartHandler);
            // Receives delProId: cart row "id" values joined by commas, not goods ids.
            String[] par = new String[]{productId};
            clearShopCartByProductIdTask.execute(par);
        }
    }

    private void runModifyPrpductNumTask(String productId, String type, String skuid) {
        ProgressDialogOperate.showProgressDialog(mContext, cartHandler);

        if (modifyProductNumTask == null) {
            modifyProductNumTask = new ModifyProductNumTask(mContext, cartHandler);
            // The request arguments are goods id, "add" or "minus", and sku id, in that order.
            String[] par = new String[]{productId, type, skuid};
            modifyProductNumTask.execute(par);
        }
    }

    private void runSetPrpductNumTask(String productId, String num, String skuid) {
        ProgressDialogOperate.showProgressDialog(mContext, cartHandler);

        if (setProductNumTask == null) {
            setProductNumTask = new SetProductNumTask(mContext, cartHandler);
            Log.i("lihe", "num:" + num);
            // The request arguments are goods id, the new quantity as a string, and sku id.
            String[] par = new String[]{productId, num, skuid};
            setProductNumTask.execute(par);
        }
    }

    private void initBottom() { //设置底部的“结算栏”的显示样式和触发事件
        // Finds the bottom bar. The delete button starts hidden, and onClickRightTitle later
        // switches between it and the checkout button.
        viewBottom = (LinearLayout) this.findViewById(R.id.view_shopping_choise);
        cbSelectAll = (CheckBox) this.findViewById(R.id.chChoise);
        btn_pay_bill = (Button) this.findViewById(R.id.btn_pay_bill);
        btn_pay_del = (Button) this.findViewById(R.id.btn_pay_del);
        btn_pay_del.setText(getString(R.string.choise_delete));
        btn_pay_del.setVisibility(View.GONE);
        btn_pay_bill.setText(getString(R.string.cart_commfit));
        tvPrice = (TextView) this.findViewById(R.id.tvPrice);
        tv_total = (TextView) this.findViewById(R.id.tv_total);
        tv_free_shipping = (TextView) findViewById(R.id.tv_free_shipping);
        FontManager.setFont(cbSelectAll, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(tvPrice, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(btn_pay_bill, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(tv_total, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(tv_free_shipping, mContext, "fonts/xiyuan.ttf");

        // A tap applies the box's new state to every row, then recomputes the total and redraws so
        // each row's checkbox follows the map.
        cbSelectAll.setOnClickListener(new OnClickListener() {    //全选

            @Override
            public void onClick(View v) {
                changeAllItemCheckedStatus(cbSelectAll.isChecked());
                updateTotalPrice();
                adapter.notifyDataSetChanged();
                ll_pullview.onRefreshComplete();
            }
        });
        cbSelectAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAllChecked = isChecked;
            }
        });

        btn_pay_bill.setOnClickListener(new OnClickListener() {    //结算

            @Override
            public void onClick(View v) {

                // An empty payload means nothing is ticked; the toast tells an empty cart apart
                // from a cart with nothing selected.
                if (checkedCartArray == null || checkedCartArray.length() <= 0) {
                    if (cartItemList.size() <= 0) {
                        Toast.makeText(mContext, getString(R.string.please_add_cart), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, getString(R.string.check_pay_goods), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //添加百度统计
                    inserCodeOnClick("购物车", "结算");
                    InsertCodeUtil.insertCodeProcess("shopCart_product-" + productsId, "21", null);
                    Intent intent = new Intent(mContext, com.talbevik.activity.ConfirmOrderActivity.class);
                    // The order screen gets the checked rows with their gifts and accessories as a
                    // JSON string, isBuy false, activityType 2, and the goods ids of the whole
                    // cart.
                    intent.putExtra("data", checkedCartArray.toString());
                    intent.putExtra("isBuy", false);
                    intent.putExtra("activityType", 2);
                    intent.putExtra("productsId", productsId);
                    mContext.startActivity(intent);
                }
            }
        });
        btn_pay_del.setOnClickListener(new OnClickListener() {    //删除
            @Override
            public void onClick(View v) { //获取商品id，若不为空根据id删除购物车的数据
                // Strips the trailing comma, for example "11,12," becomes "11,12".
                if (delProId.length() > 0) {
                    delProId = delProId.substring(0, delProId.length() - 1);
                    runClearShopCartByProductIdTask(delProId);
                } else {
                    Toast.makeText(mContext, getString(R.string.please_choise_pro), Toast.LENGTH_SHORT).show();
                }
                // Cleared after every tap; it is only refilled by updateTotalPrice, so a second
                // tap with no new tick change shows the prompt instead.
                delProId = "";
            }
        });
    }

    /**
     * Writes the same state for every row in the list; the total and the redraw are left to the
     * caller.
     */
    private void changeAllItemCheckedStatus(boolean isChecked) {
        try {
            for (int i = 0; i < cartItemList.size(); i++) {
                JSONObject json = cartItemList.get(i).goodJson;

                String productId = json.getString("goodsid");
                String id = json.getString("id");
                String skuId = json.getString("skuid");
                changeOneItemCheckedStatus(id, isChecked);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The map ends up with a single entry for the id holding the new state.
     */
    private void changeOneItemCheckedStatus(String id, boolean isCheck) {
        if (itemCheckedStatus.containsKey(id)) {
            itemCheckedStatus.remove(id);
        }

        itemCheckedStatus.put(id, isCheck);
    }

    /**
     * Sets every row of the given store; store ids are compared with equals, so rows from other
     * stores are untouched.
     */
    private void changeItemCheckedStatusByStoreID(String storeID, boolean isCheck) {
        Log.i("", "storeID: " + storeID);
        for (int i = 0; i < cartItemList.size(); i++) {
            if (storeID.equals(cartItemList.get(i).storeID)) {
                String id = cartItemList.get(i).ID;
                if (itemCheckedStatus.containsKey(id)) {
                    itemCheckedStatus.remove(id);
                }
                itemCheckedStatus.put(id, isCheck);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs after the base class has been destroyed; destroyValue does not touch any
        // views.
        destroyValue();
    }

    /**
     * 结束各个线程，优化防止阻碍线程
     */
    private void destroyValue() {
        // Running tasks are cancelled and their fields cleared before the pool shuts down, so the
        // recommendation task is cancelled too.
        stopAllTask();
        if (threadPool != null) {
            threadPool.shutdown();
        }
        // The static reference is cleared only if it still points here, so a newer instance that
        // already replaced it keeps its reference.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * 监听事件
     */
    @Override
    public void onClick(View v) {
        // Handles the three recommendation cells, back and the edit toggle. A recommendation cell
        // carries its product JSON as its tag, and cells left empty have no tag, so tapping them
        // does nothing.
        switch (v.getId()) {
            case R.id.rl_bottom_hot_1:
            case R.id.rl_bottom_hot_2:
            case R.id.rl_bottom_hot_3:
                JSONObject json = (JSONObject) v.getTag();
                if (json != null) {
                    try {
                        openGoodsDetailActivity(json.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_right_title:
                // The label tells the current mode: it shows the cart_edit_gone text only in edit
                // mode, so true switches back to view mode.
                onClickRightTitle((TextView) v, tv_right_title.getText().equals(getString(R.string.cart_edit_gone)));
                break;
            default:
                break;
        }
    }

    /**
     * 停止网络连接线程
     */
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
     * Records the click, then opens the detail screen for the given goods id with request code
     * RESULT_ADD_CART.
     */
    private void openGoodsDetailActivity(String productId) {
        Intent intent = new Intent(mContext, GoodsDetailActivity.class);
        //添加百度统计
        inserCodeOnClick("购物车", "product-" + productId);
        intent.putExtra("id", productId);
        startActivityForResult(intent, RESULT_ADD_CART);
    }

    /**
     * 更改右边按钮文字,并切换编辑状态
     *
     * @param title
     * @param isInViewMode
     */
    public void onClickRightTitle(TextView title, boolean isInViewMode) {
        // View mode hides the delete button and shows checkout; edit mode does the opposite. The
        // redraw shows or hides each row's quantity controls through isEdit.
        if (isInViewMode) {
            title.setText(getString(R.string.cart_edit));
            isEdit = false;
            btn_pay_del.setVisibility(View.GONE);
            btn_pay_bill.setVisibility(View.VISIBLE);
        } else {
            title.setText(getString(R.string.cart_edit_gone));
            // Focus is moved to the label when entering edit mode.
            title.setFocusable(true);
            title.requestFocus();
            isEdit = true;
            //显示删除按钮
            btn_pay_del.setVisibility(View.VISIBLE);
            btn_pay_bill.setVisibility(View.GONE);
            FontManager.setFont(btn_pay_del, mContext, "fonts/xiyuan.ttf");
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 为活动页面添加对应的原点
     *
     * @param page
     */
    private void addActivityPoints(int page) {
        // Existing dots are removed first, so a new listener never leaves dots from an earlier
        // list.
        if (ll_product_points.getChildCount() > 0) {
            ll_product_points.removeAllViews(); //清除原有的IamgeView
        }
        points = new ImageView[page];
        // Each dot is 12 by 12 with 5 on the left and right, in pixels since LayoutParams takes
        // raw sizes. Only the first dot starts enabled, matching page 0.
        LayoutParams layoutParams = new LayoutParams(12, 12);
        layoutParams.setMargins(5, 0, 5, 0);
        for (int i = 0; i < page; i++) {
            ImageView view = new ImageView(mContext);
            view.setLayoutParams(layoutParams);
            points[i] = view;
            points[i].setBackgroundResource(R.drawable.bg_activity_point);
            if (i == 0) {
                points[i].setEnabled(true);
            } else {
                points[i].setEnabled(false);
            }
            ll_product_points.addView(points[i]);
        }
    }

    private int IsEnableUseECoupon = 0;

    @Override
    protected void onResume() {
        // Screen time is recorded in onResume and onPause around the base calls.
        StatService.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    /**
     * Splits the recommendation list into pages of three products, inflated once in the
     * constructor. The page count rounds up: 7 products give 7 / 3 + 1 = 3 pages, 6 give 2, and 0
     * give none.
     */
    private class RecommendProductsAdapter extends PagerAdapter {

        ArrayList<View> mlistview = new ArrayList<View>();

        public RecommendProductsAdapter(JSONArray ja) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            int len;
            if (ja.length() % 3 > 0) {
                len = ja.length() / 3 + 1;
            } else {
                len = ja.length() / 3;
            }

            Log.i("", "=====len: " + len);
            Log.i("", "=====ja.len: " + ja.length());

            // Page i shows products 3i, 3i+1 and 3i+2. Cells past the end of the array stay
            // unfilled and untagged; on the last of 3 pages for 7 products, only the first cell is
            // filled.
            for (int i = 0; i < len; i++) {
                RecommendProductsItemView item = new RecommendProductsItemView();

                View view = inflater.inflate(R.layout.item_cart_recommend_products, null);
                item.rl_bottom_hot_1 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_1);
                item.rl_bottom_hot_1.setOnClickListener(ShoppingCart.this);
                item.img_bottom_hot_1 = (ImageView) view.findViewById(R.id.img_bottom_hot_1);
                item.img_quan1 = (ImageView) view.findViewById(R.id.img_quan1);
                item.tv_bottom_hot_1_name = (TextView) view.findViewById(R.id.tv_bottom_hot_1_name);
                item.tv_bottom_hot_1_price = (TextView) view.findViewById(R.id.tv_bottom_hot_1_price);

                item.rl_bottom_hot_2 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_2);
                item.rl_bottom_hot_2.setOnClickListener(ShoppingCart.this);
                item.img_bottom_hot_2 = (ImageView) view.findViewById(R.id.img_bottom_hot_2);
                item.img_quan2 = (ImageView) view.findViewById(R.id.img_quan2);
                item.tv_bottom_hot_2_name = (TextView) view.findViewById(R.id.tv_bottom_hot_2_name);
                item.tv_bottom_hot_2_price = (TextView) view.findViewById(R.id.tv_bottom_hot_2_price);

                item.rl_bottom_hot_3 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_3);
                item.rl_bottom_hot_3.setOnClickListener(ShoppingCart.this);
                item.img_bottom_hot_3 = (ImageView) view.findViewById(R.id.img_bottom_hot_3);
                item.img_quan3 = (ImageView) view.findViewById(R.id.img_quan3);
                item.tv_bottom_hot_3_name = (TextView) view.findViewById(R.id.tv_bottom_hot_3_name);
                item.tv_bottom_hot_3_price = (TextView) view.findViewById(R.id.tv_bottom_hot_3_price);
                try {
                    // Each cell hides its coupon badge unless "IsEnableUseECoupon" is 1, then
                    // loads the image and shows name and price. The JSON is kept as the cell's tag
                    // for onClick.
                    if (i * 3 < ja.length()) {
                        JSONObject jo1 = ja.getJSONObject(i * 3);
                        if (jo1.has("IsEnableUseECoupon")) {
                            if (jo1.getInt("IsEnableUseECoupon") == 1) {
                                item.img_quan1.setVisibility(View.VISIBLE);
                            } else {
                                item.img_quan1.setVisibility(View.GONE);
                            }
                        } else {
                            item.img_quan1.setVisibility(View.GONE);
                        }
                        imageLoader.displayImage(jo1.getString("productImage_300_300"), item.img_bottom_hot_1, options);
                        item.tv_bottom_hot_1_name.setText(jo1.getString("productName"));
                        item.tv_bottom_hot_1_price.setText(getString(R.string.common_money_unit) + jo1.getString("productPrice"));
                        item.rl_bottom_hot_1.setTag(jo1);
                    }

                    if (i * 3 + 1 < ja.length()) {
                        JSONObject jo2 = ja.getJSONObject(i * 3 + 1);
                        if (jo2.has("IsEnableUseECoupon")) {
                            if (jo2.getInt("IsEnableUseECoupon") == 1) {
                                item.img_quan2.setVisibility(View.VISIBLE);
                            } else {
                                item.img_quan2.setVisibility(View.GONE);
                            }
                        } else {
                            item.img_quan2.setVisibility(View.GONE);
                        }
                        imageLoader.displayImage(jo2.getString("productImage_300_300"), item.img_bottom_hot_2, options);
                        item.tv_bottom_hot_2_name.setText(jo2.getString("productName"));
                        item.tv_bottom_hot_2_price.setText(getString(R.string.common_money_unit) + jo2.getString("productPrice"));
                        item.rl_bottom_hot_2.setTag(jo2);
                    }

                    if (i * 3 + 2 < ja.length()) {
                        JSONObject jo3 = ja.getJSONObject(i * 3 + 2);
                        if (jo3.has("IsEnableUseECoupon")) {
                            if (jo3.getInt("IsEnableUseECoupon") == 1) {
                                item.img_quan3.setVisibility(View.VISIBLE);
                            } else {
                                item.img_quan3.setVisibility(View.GONE);
                            }
                        } else {
                            item.img_quan3.setVisibility(View.GONE);
                        }
                        imageLoader.displayImage(jo3.getString("productImage_300_300"), item.img_bottom_hot_3, options);
                        item.tv_bottom_hot_3_name.setText(jo3.getString("productName"));
                        item.tv_bottom_hot_3_price.setText(getString(R.string.common_money_unit) + jo3.getString("productPrice"));
                        item.rl_bottom_hot_3.setTag(jo3);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The page is added even if a JSON error stopped it partway, so the page count
                // always matches len.
                mlistview.add(view);

            }
        }

        @Override
        public int getCount() {
            return mlistview.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The index is taken modulo the page count. A view still attached to another parent is
            // detached first, because addView throws for a child that already has a parent.
            View childView = mlistview.get(position % mlistview.size());
            if (childView.getParent() != null) {
                ((ViewGroup) childView.getParent()).removeView(childView);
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
            // Pages are removed from the container except when there are exactly three pages; in
            // that case the views stay attached until instantiateItem detaches them again.
            if (mlistview.size() != 3) {
                container.removeView((View) object);
            }
        }

    }

    private class RecommendProductsItemView {
        RelativeLayout rl_bottom_hot_1;
        ImageView img_bottom_hot_1;
        ImageView img_quan1;
        TextView tv_bottom_hot_1_name;
        TextView tv_bottom_hot_1_price;
        RelativeLayout rl_bottom_hot_2;
        ImageView img_bottom_hot_2;
        ImageView img_quan2;
        TextView tv_bottom_hot_2_name;
        TextView tv_bottom_hot_2_price;
        RelativeLayout rl_bottom_hot_3;
        ImageView img_bottom_hot_3;
        ImageView img_quan3;
        TextView tv_bottom_hot_3_name;
        TextView tv_bottom_hot_3_price;

    }

    /**
     * Keeps the dots in step with the current page and remembers the last enabled dot so it can be
     * turned off when the page changes.
     */
    private class RecommendProductsPageChangeListener implements OnPageChangeListener {

        int pagesize = 0;
        int last = 0;

        public RecommendProductsPageChangeListener(JSONArray data) {
            // Uses the same rounded-up page count as the adapter, for example 4 products give 2
            // pages, and builds that many dots.
            pagesize = data.length() % 3 > 0 ? data.length() / 3 + 1 : data.length() / 3;
            addActivityPoints(pagesize);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Enables the new page's dot and disables the previous one. For example, moving from
            // page 0 to 1 with 3 pages enables dot 1, disables dot 0 and sets last to 1.
            int i = position % pagesize;
            ll_product_points.getChildAt(i).setEnabled(true);
            if (last != i) {
                ll_product_points.getChildAt(last).setEnabled(false);
                last = i;
            }
        }
    }

    /**
     * 数据重新加载
     */
    public void reflash() {
        //百度SDK精细化统计
        InsertCodeUtil.insertCodeProcess("shopCart_product", "20", null);
        // Same as initValue but without the page-load event: the state is reset and the list
        // request starts if none is already running.
        initStatus();
        runGetGainCartListTask();
    }

}
