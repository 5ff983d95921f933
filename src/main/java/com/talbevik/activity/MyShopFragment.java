/*
 * Shows the logged-in user's store as a pull-to-refresh list. The first row is a store header and
 * each later row shows two products, with sort and category menus plus delete, share and preview
 * actions for each product. Requests run in GetStoreTask, GetStoreProductListAsyncTask and
 * DeleteProductAsyncTask, which are built with `handler`. `handler` reads their results by message
 * code, rewrites the shared fields productJsonArray, page and the task references, then calls
 * notifyDataSetChanged so MyListAdapter redraws from productJsonArray. Category picks go through
 * the separate `typeHandler`. Loading follows visibility: onCreateView or setUserVisibleHint calls
 * initValue once the views exist and the page is shown, and hiding the page calls destroyValue,
 * while each non-null task field blocks a second start of that request until the handler or
 * stopAllTask nulls it.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.talbevik.R;
import com.talbevik.onekeyshare.SharePlatformUtil;
import com.talbevik.task.DeleteProductAsyncTask;
import com.talbevik.task.GetStoreProductListAsyncTask;
import com.talbevik.task.GetStoreTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.GoodsFilterDropMenu;
import com.talbevik.util.GoodsTypeFilterDropMenu;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.MyDeviceInfo;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.StringUtils;
import com.talbevik.util.UILApplication;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zte.testcentretools.mobileinfo.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShopFragment extends Fragment {
    protected static final String TAG = "MyShopFragment";

    /**
     * Per-sort direction values for price, rebate, sales and add time, set by the toggle methods;
     * each is 1 or 0 and alternates on consecutive clicks of the same sort.
     */
    private int priceCurrSequence = 1;
    private int rebateCurrSequence = 1;
    private int salenumCurrSequence = 1;
    /**
     * Direction actually sent as the fifth request parameter. It is copied from the last toggled
     * sort's value and forced to 0 in getProductListTask while isNeedRefreshMyGoods is set. The
     * default and category choices leave it unchanged.
     */
    private int sequence = 1;
    private int timeCurrSequence = 1;
    /**
     * Current toggle state per sort: false means the next click on that sort sends 1 and flips the
     * state to true, true means it sends 0 and flips back.
     */
    private boolean clickPriceState = false;
    private boolean clickRebateState =false;
    private boolean clickTimeState = false;
    private boolean clickSaleNumState = false;
    /**
     * Each toggle method sets its own flag false and the other three true; when a flagged sort is
     * clicked again, its state is first restored from its LastState field, so it repeats its
     * previous direction instead of flipping.
     */
    private boolean clickPriceSwift = false;    //判断是否按的是同一排序，不是记录上一次的状态
    private boolean clickRebateSwift = false;
    private boolean clickSaleNumSwift = false;
    private boolean clickTimeSwift = false;
    /**
     * State each sort held just before its most recent toggle. Trace for price: click price (last
     * false, sends 1), click time, click price again (restored to false, sends 1 again), click
     * price once more (sends 0).
     */
    private boolean clickPriceLastState = false;
    private boolean clickRebateLastState =false;
    private boolean clickTimeLastState = false;
    private boolean clickSaleNumLastState = false;

    /**
     * Pull-to-refresh wrapper around actualListView; every handler outcome calls onRefreshComplete
     * on it so the pull indicator stops.
     */
    private PullToRefreshListView ll_pullview;
    /**
     * Back-to-top button; scrollListener shows it once the first visible row index passes 5, and
     * clickListener uses it to jump to row 0.
     */
    ImageView img_top;
    ListView actualListView = null;
    private MyListAdapter adapter = null;
    /**
     * Label string of the current sort choice, handed to GoodsFilterDropMenu each time the sort
     * menu opens; being static, it is shared by all instances of this fragment.
     */
    private static String lastSelectLeftMenu = null;  //上次选择的左部菜单项
    /**
     * Set by setRefreshGoods; onResume, initValue and clearCache clear it after reloading by add
     * time, and while it stays set getProductListTask sends direction 0.
     */
    public static boolean isNeedRefreshMyGoods = false;  //是否需要重新刷新我的商品列表
    /**
     * This class only ever clears it; while it is true, onResume and getProductListTask also start
     * getStoreTask, and handler case 15 clears it instead of loading products.
     */
    public static boolean isNeedRefreshMyShop = false;  //是否需要重新刷新我的商店信息
    /**
     * Activity captured in onCreateView and used for toasts, dialogs, intents, inflation and
     * preferences.
     */
    private FragmentActivity mConextActivity;
    JSONObject myShopJsonObject;  //我的商店JSONObject
    private GetStoreTask getStoreTask = null;   //获取店铺信息异步任务
    private GetStoreProductListAsyncTask getStoreProductListTask = null;  //获取我的商品列表异步任务
    private DeleteProductAsyncTask deleteProductAsyncTask = null;  //删除货品异步任务
    /**
     * Sort code sent as the first request parameter: 1 default, 2 sales, 6 add time, 7 price, 8
     * rebates, 9 category; with 9, the pull handlers and onDeleteProduct also send the chosen
     * category's "Id".
     */
    private int sort = 6;  //排序类型
    /**
     * 1-based page number. Every sort or category change and every pull-down resets it to 1,
     * pull-up adds one, and handler case 80 subtracts one again when the page brings nothing.
     */
    private int page = 1;   //页数
    /**
     * Never assigned in this class, so every request sends null as the third parameter.
     */
    private String keyword = null;   //关键词
    private String storeName;   //商店名字
    private String storeLogo;   //商店Logo
    private String storeUrl;    //商店Url
    /**
     * Filled from myShopJson's "id" when the header row is bound, and passed to
     * AddNewGoodsActivity.
     */
    public int storeId;      //商店ID;
    /**
     * Index in productJsonArray of the product whose action was clicked, read from the clicked
     * view's tag; onDelete, onPreview and the share branch use it, and onDeleteProduct removes the
     * item at this index when the delete result arrives.
     */
    private int pop_index = 0; //当前操作弹窗的位置
    /**
     * JSON of the category picked through typeHandler case 108; its "Id" is the category parameter
     * while sort is 9, and every other sort choice sets it back to null.
     */
    private JSONObject lastMyShopTypeMenu = null;   //上一次的店铺类别
    private LinearLayout pwGoodCtgLeftMenuLinearLayout;
    private LinearLayout typeGoodMenuLinearLayout;
    /**
     * Category popup that showCategory places to the right of the sort popup;
     * dismissGoodsFilterDropMenu closes it together with the sort popup.
     */
    public  PopupWindow typeGoodMenu = null;   //店铺货品类别
    MyShopView myShopView;  //商店头部view
    /**
     * Store info parsed from the "myshop" preference by getSavedStoreInfo; the header row reads
     * name, logo, url and id from it.
     */
    private JSONObject myShopJson = new JSONObject();
    /**
     * Loaded products in display order; the adapter shows items 2k and 2k+1 in list row k+1.
     */
    private JSONArray productJsonArray = new JSONArray();//商店列表
    /**
     * Preference access, fetched again in initValue before store info is reread.
     */
    private SharedPreferencesHelper sharedPreferencesHelper;   //共享参数
    /**
     * Rebuilt each time the empty-list row is drawn.
     */
    private ShopGoodNullView mShopGoodNullView = null;  //商店无货品显示
    /**
     * Sort menu popup; this class sets it to null whenever it dismisses it, so non-null and
     * showing means the menu is open.
     */
    public PopupWindow pwGoodCtgLeftMenu = null; // 左部的商品分类

    int viewStatus = 0;
    /**
     * Set by setUserVisibleHint; initValue runs from onCreateView only while it is true, and
     * onResume reloads only while it is true.
     */
    public boolean TAG_VISIBLE = false;   //用来判断 这个fragment是否正在被引用
    /**
     *  监听滚动事件，显示回到顶部Top。
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        // Any change of scroll state closes the open sort menu, and dismissGoodsFilterDropMenu
        // closes the category menu with it.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            viewStatus = scrollState;
            if ((pwGoodCtgLeftMenu != null && pwGoodCtgLeftMenu.isShowing())) {
                dismissGoodsFilterDropMenu();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Row 0 is the header and each later row holds two products, so the button appears
            // once row 6 is the first visible row, meaning at least ten products have scrolled
            // past.
            if (firstVisibleItem <= 5) {
                img_top.setVisibility(View.GONE);
            } else {
                img_top.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     *  主消息循环Handler
     */
    Handler handler = new Handler() {
        // The payload is parsed before the switch, so malformed JSON from any task lands in the
        // catch at the bottom and is handled like a network timeout; messages without obj leave
        // jsonObject null.
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject jsonObject = null;
                if(msg.obj != null) {
                    jsonObject = new JSONObject(msg.obj.toString());
                }

                Log.i(TAG,"msg.what="+msg.what);
                switch (msg.what) {
                    // Timeout: close the dialog, tell the user, cancel every running task and stop
                    // the pull indicator.
                    case 0:
                        ProgressDialogOperate.dismissProgressDialog();
                        Toast.makeText(mConextActivity, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                        stopAllTask();
                        ll_pullview.onRefreshComplete();
                        break;
                    // Same cleanup as a timeout, without the toast.
                    case 155:
                        ProgressDialogOperate.dismissProgressDialog();
                        stopAllTask();
                        ll_pullview.onRefreshComplete();
                        break;
                    // Both codes are delete results and share one path.
                    case 40:
                    case 170: //删除货品返回
                        onDeleteProduct(jsonObject);
                        break;
                    // Store info was refreshed: reload it from preferences and redraw so the
                    // header shows it. If the refresh came from isNeedRefreshMyShop, the flag is
                    // just cleared; otherwise a product list load follows.
                    case 15: //店铺信息刷新成功后给handler发来的消息
                        ProgressDialogOperate.dismissProgressDialog();
                        getStoreTask = null;
                        getSavedStoreInfo();
                        adapter.notifyDataSetChanged();
                        if (isNeedRefreshMyShop == true) {
                            isNeedRefreshMyShop = false;
                        } else {
                            getProductListTask(null);
                        }
                        ProgressDialogOperate.dismissProgressDialog();
                        break;
                    // No break: after clearing the store task and its flag, the payload is
                    // processed exactly like a full product list result in case 78.
                    case 1015:
                        getStoreTask = null;
                        isNeedRefreshMyShop = false;
                        ProgressDialogOperate.dismissProgressDialog();
                        //继续按货品列表结果处理
                    case 78: //刷新分页列表货品成功
                        getStoreProductListTask = null;
                        ProgressDialogOperate.dismissProgressDialog();
                        if((pwGoodCtgLeftMenu != null && pwGoodCtgLeftMenu.isShowing())){
                            dismissGoodsFilterDropMenu();
                        }
                        if (!jsonObject.getString("Data").equalsIgnoreCase("null") && jsonObject.getString("Data").length() > 0) {
                            onGetStoreProductListSuccess(jsonObject);
                        }else{
                            productJsonArray = new JSONArray();
                            adapter.notifyDataSetChanged();
                            String message = jsonObject.getString("Message");
                            Toast.makeText(mConextActivity, message, Toast.LENGTH_SHORT).show();
                        }
                        ll_pullview.onRefreshComplete();
                        break;
                    // Next-page result: when it brings nothing, page is stepped back so the next
                    // pull-up asks for the same page again.
                    case 80: //加载分页列表货品成功
                        ProgressDialogOperate.dismissProgressDialog();
                        getStoreProductListTask = null;
                        try {
                            if (jsonObject.getString("Data").equalsIgnoreCase("null") || jsonObject.getString("Data").equals("")) {
                                page = page - 1;
                                Toast.makeText(mConextActivity, getString(R.string.addgoods_nomore_goods), Toast.LENGTH_SHORT).show();
                                ll_pullview.onRefreshComplete();
                            } else {
                                JSONArray j = jsonObject.getJSONArray("Data");
                                Log.i(TAG, "REFRASH_STOREPRODUCTLIST_SUCCESS.length()" + j.length());
                                if (j.length() > 0) {
                                    // Appends at the current end. An item is skipped when its JSON
                                    // text already occurs in the whole list's text, and index only
                                    // advances on an append, so no gaps appear. Example: 4 items
                                    // held, 5 arrive with one already present, so the other 4 land
                                    // at 4 to 7.
                                    int index = productJsonArray.length();
                                    for (int i = 0; i < j.length(); i++) {
                                        if (!productJsonArray.toString().contains(
                                                j.get(i).toString())) {
                                            productJsonArray.put(index,
                                                    j.get(i));
                                            index++;
                                        }
                                    }
                                    addListview();
                                    ll_pullview.onRefreshComplete();
                                } else {
                                    page = page - 1;
                                    Toast.makeText(mConextActivity, getString(R.string.addgoods_nomore_goods), Toast.LENGTH_SHORT).show();
                                    ll_pullview.onRefreshComplete();
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(mConextActivity, getString(R.string.CkGoods_refresh_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Codes 88 to 94 are sort choices and 111 the category entry of the sort menu,
                    // which is constructed with this handler.
                    case 88: //我的商店
                        getMyshopList();
                        break;
                    case 89: //我的销量
                        getMySalesList();
                        break;
                    case 90: //返利货品
                        getRebatesList();
                        break;
                    case 93: //增加时间
                        getAddtimeList();
                        break;
                    case 94: //价格
                        getPriceList();
                        break;
                    case 111:
                        showCategory(TYPE_MYSHOP_CATEGORY);
                        break;
                    default:
                        break;
                }
            }catch(JSONException e){
                Log.i("zzzz","e:"+e.toString());
                Toast.makeText(mConextActivity, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                stopAllTask();
                ll_pullview.onRefreshComplete();
                e.printStackTrace();
            }
        }
    };


    /**
     * Receives choices from the category popup, which showCategory constructs with this handler
     * instead of the main one.
     */
    Handler typeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try{
                switch (msg.what) {
                    case 0:
                        Toast.makeText(mConextActivity, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                        stopAllTask();
                        break;
                    // Any code 108 closes the menus and resets page to 1 and sort to 9. Only arg1
                    // == 1 stores the chosen category from msg.obj, records the category label for
                    // the sort menu and loads that category's products.
                    case 108: //点击左部菜单设置列表
                        if ((pwGoodCtgLeftMenu != null && pwGoodCtgLeftMenu.isShowing())) {
                            dismissGoodsFilterDropMenu();
                        }
                        page = 1;
                        sort = 9;
                        if (msg.arg1 == 1) {
                            lastSelectLeftMenu = mConextActivity.getString(
                                    R.string.myshop_type); // 记录点击的是类型
                            lastMyShopTypeMenu = new JSONObject(msg.obj.toString());
                            getProductListTask(lastMyShopTypeMenu.getString("Id"));
                        }
                        break;
                    case 155:
                        stopAllTask();
                        break;
                    default:
                        break;
                }
            }catch(Exception e0){
                e0.printStackTrace();
                Toast.makeText(mConextActivity, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                stopAllTask();
            }
        }
    };

    /**
     * 初始化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views must exist before initValue touches them, so loading happens here only if the page
        // was already shown; otherwise setUserVisibleHint starts it later.
        View v = inflater.inflate(R.layout.fragment_myshop, container, false);
        mConextActivity = getActivity();
        initView(v);
        if (TAG_VISIBLE) {
            initValue();
        }
        return v;
    }

    /**
     * 可见时初始化数据，不可见时释放资源
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){ 
        // Visibility changes drive loading and releasing. initValue touches the views built in
        // onCreateView, so a show that comes before them is loaded there.
        if(isVisibleToUser){
            TAG_VISIBLE = true;
            if (ll_pullview != null) {
                initValue();
            }
        }else{
            // TAG_VISIBLE makes the release run once per shown period, and not at all for a hide
            // that comes before the first show.
            if(TAG_VISIBLE){
                TAG_VISIBLE = false;
                destroyValue();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    // 清除 Cache
    public void clearCache() {
        // Reloads by add time; like a menu click, this flips the add-time direction unless another
        // sort was chosen since.
        getAddtimeList();
        isNeedRefreshMyGoods = false;
    }

    //商品分类列表
    private void showGoodsLeftCtgPopList(View v) {

        // Acts as a toggle: an open menu is closed; otherwise a fresh GoodsFilterDropMenu is built
        // with the main handler and the current sort label, and dropped 5 px right of and below
        // the given anchor.
        if ((pwGoodCtgLeftMenu != null && pwGoodCtgLeftMenu.isShowing())) {
            pwGoodCtgLeftMenu.dismiss();
            pwGoodCtgLeftMenu = null;
        } else {
            pwGoodCtgLeftMenu = new GoodsFilterDropMenu(mConextActivity,
                    handler, lastSelectLeftMenu, myShopView.tv_header_filter);
            WindowManager wm = (WindowManager) mConextActivity.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getWidth();
            pwGoodCtgLeftMenu.showAsDropDown(v, 5, 5);
        }
    }

    /**
     * Top edge of the window's visible display frame, which equals the status bar height when the
     * status bar is shown.
     */
    private int getStatusBarHeight() {
        Rect rect = new Rect();
        mConextActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Default order: sort 1 with no direction toggle, so sequence keeps whatever the last toggled
     * sort left in it; any category is cleared.
     */
    private void getMyshopList(){
        sort = 1;
        page = 1;
        lastSelectLeftMenu = mConextActivity.getString(R.string.myshop_default);
        lastMyShopTypeMenu = null;
        getProductListTask(null);

    }

    /**
     * Toggle scheme shared by the four direction sorts. If another sort was clicked since the last
     * sales click, the state is first restored from clickSaleNumLastState, so the previous sales
     * direction repeats; otherwise it flips. The other three swift flags are then set so their
     * next click restores too. Example: sales sends 1, rebate, sales again sends 1, sales once
     * more sends 0.
     */
    private void getMySalesList(){
        if(clickSaleNumSwift == true){
            clickSaleNumState = clickSaleNumLastState;
        }
        clickSaleNumLastState = clickSaleNumState;
        if(clickSaleNumState == false){
        	salenumCurrSequence = 1;
            clickSaleNumState = true;
        }else{
        	salenumCurrSequence = 0;
            clickSaleNumState = false;
        }

        sequence = salenumCurrSequence;
        clickPriceSwift = true;
        clickRebateSwift = true;
        clickSaleNumSwift = false;
        clickTimeSwift = true;

        // Each choice restarts at page 1, stores its label for the sort menu and drops any
        // category filter.
        sort = 2;
        page = 1;
        lastSelectLeftMenu = mConextActivity.getString(R.string.myshop_sales);
        lastMyShopTypeMenu = null;
        getProductListTask(null);
    }

    /**
     * Same toggle scheme as getMySalesList, for the rebate sort with code 8.
     */
    private void getRebatesList(){
        if(clickRebateSwift == true){
            clickRebateState = clickRebateLastState;
        }
        clickRebateLastState = clickRebateState;
        if(clickRebateState == false){
        	rebateCurrSequence = 1;
            clickRebateState = true;
        }else{
        	rebateCurrSequence = 0;
            clickRebateState = false;
        }

        sequence = rebateCurrSequence;
        clickPriceSwift = true;
        clickRebateSwift = false;
        clickSaleNumSwift = true;
        clickTimeSwift = true;

        sort = 8;
        page = 1;
        lastSelectLeftMenu = mConextActivity.getString(R.string.myshop_rebates);
        lastMyShopTypeMenu = null;

        getProductListTask(null);
    }

    /**
     * Same toggle scheme for the add-time sort, code 6; clearCache, onResume and initValue also
     * reload through here.
     */
    private void getAddtimeList(){
        if(clickTimeSwift == true){
            clickTimeState = clickTimeLastState;
        }
        clickTimeLastState = clickTimeState;
        if(clickTimeState == false){
        	timeCurrSequence = 1;
            clickTimeState = true;
        }else{
        	timeCurrSequence = 0;
            clickTimeState = false;
        }

        sequence = timeCurrSequence;
        clickPriceSwift = true;
        clickRebateSwift = true;
        clickSaleNumSwift = true;
        clickTimeSwift = false;

        sort = 6;
        page = 1;
        lastSelectLeftMenu = mConextActivity.getString(R.string.myshop_addtime);
        lastMyShopTypeMenu = null;

        getProductListTask(null);
    }

    /**
     * Same toggle scheme for the price sort, code 7.
     */
    private void getPriceList(){
        if(clickPriceSwift == true){
            clickPriceState = clickPriceLastState;
        }
        clickPriceLastState = clickPriceState;
        if(clickPriceState == false){
        	priceCurrSequence = 1;
            clickPriceState = true;
        }else{
        	priceCurrSequence = 0;
            clickPriceState = false;
        }

        sequence = priceCurrSequence;
        clickPriceSwift = false;
        clickRebateSwift = true;
        clickSaleNumSwift = true;
        clickTimeSwift = true;

        sort = 7;
        page = 1;
        lastSelectLeftMenu = mConextActivity.getString(R.string.myshop_price);
        lastMyShopTypeMenu = null;

        getProductListTask(null);
    }

    /**
     * Only type 1 shows a menu in showCategory; any other value creates nothing.
     */
    private final int TYPE_MYSHOP_CATEGORY = 1;
    private final int TYPE_PREFERENCE_CATEGORY = 2;
    /**
     * Toggles the category menu. The category list comes from the "category_data"
     * preference.
     */
    private void showCategory(int type){
        // Toggles the category popup. When the sort popup is open, the new popup goes to its right
        // at x = filter header left + sort popup width − 10 and y = filter header bottom + 5, in
        // screen coordinates since gravity 0 is no gravity. Example: header at (20, 300), 40 high,
        // with a sort popup 200 wide gives (210, 345). When the sort popup is closed, the category
        // popup is built but not shown.
        try {
            if((typeGoodMenu != null && typeGoodMenu.isShowing())){
                typeGoodMenu.dismiss();
                typeGoodMenu = null;
            }else{
                WindowManager wm = (WindowManager) mConextActivity.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getWidth();
                String list = sharedPreferencesHelper.getStringValue("category_data");
                Log.i("zzzz", "list:" + list);
                if(type==1){
                    typeGoodMenu = new GoodsTypeFilterDropMenu(mConextActivity, typeHandler, lastMyShopTypeMenu, list);
                    if((pwGoodCtgLeftMenu != null && pwGoodCtgLeftMenu.isShowing())){
                        int[] location = new int[2];
                        myShopView.ll_header_filter.getLocationOnScreen(location);
                        int x = location[0]+pwGoodCtgLeftMenu.getWidth()-10;
                        int y = location[1]+5+myShopView.ll_header_filter.getHeight();
                        typeGoodMenu.showAtLocation(myShopView.ll_header_filter, 0, x, y);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requires pwGoodCtgLeftMenu to be non-null; every caller in this class first checks that it
     * is non-null and showing. The category popup is closed with it and both fields end up null.
     */
    public void dismissGoodsFilterDropMenu() {
        pwGoodCtgLeftMenu.dismiss();
        if((typeGoodMenu != null && typeGoodMenu.isShowing())){
            typeGoodMenu.dismiss();
            typeGoodMenu = null;
        }
        pwGoodCtgLeftMenu = null;
    }

    /**
     * 删除商品
     */
    public void onDelete() {
        // Deletes the product at pop_index by its "id"; handler codes 40 and 170 pass delete
        // results to onDeleteProduct. The dialog is opened only if none is showing, so dialogs do
        // not stack.
        if(!ProgressDialogOperate.isShowing()) {
            ProgressDialogOperate.showProgressDialog(mConextActivity, handler);
        }
        String id;
        try {
            id = productJsonArray.getJSONObject(pop_index).getString("id");
            String[] p = new String[] {id};
            deleteProductAsyncTask = new DeleteProductAsyncTask(mConextActivity, handler);
            deleteProductAsyncTask.execute(p);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * ResultCode "1000" counts as success. The item at pop_index is dropped locally, the
     * recommendation screen is told to refresh, and the current list is fetched again, with the
     * category Id when in category mode. Example: [A, B, C] with pop_index 1 becomes [A, C]. Any
     * other code closes the dialog and shows a failure toast; the success path leaves the dialog
     * open for the reload, whose handler case closes it.
     */
    private void onDeleteProduct(JSONObject jsonObject) throws JSONException {
        deleteProductAsyncTask = null;
        String message = jsonObject.getString("Message");
        if(jsonObject.getString("ResultCode").equals("1000")) {
            RecommendFragment.setRefreshRecommendGoods();
            Toast.makeText(mConextActivity, getString(R.string.layout_dialog_drop_success), Toast.LENGTH_SHORT).show();
            JSONArray tmpJA = new JSONArray();
            for (int i = 0; i < productJsonArray.length(); i++) {
                if (i != pop_index) {
                    tmpJA.put(productJsonArray.get(i));
                } else {
                    productJsonArray.getJSONObject(i).getInt("id");
                }
            }
            productJsonArray = tmpJA;
            getProductListTask(sort == 9 && lastMyShopTypeMenu != null ? lastMyShopTypeMenu.getString("Id") : null);
        }else{
            if(ProgressDialogOperate.isShowing()){
                ProgressDialogOperate.dismissProgressDialog();
            }
            Toast.makeText(mConextActivity, getString(R.string.myshop_delete_product_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 跳到预览页面
     */
    public void onPreview(){
        // A product with a non-empty LinkUrl opens in WebActivity, with "?" and the Base64 of
        // "telphone=" plus a stored preference value appended; NO_WRAP keeps line breaks out of
        // the URL. Other products open GoodsDetailActivity by "id" with the my-shop and rebate
        // flags. Errors, such as an index out of range or a missing key, are only printed.
        try {
            JSONObject jo = productJsonArray.getJSONObject(pop_index);
            String LinkUrl = jo.getString("LinkUrl");
            if(LinkUrl != null && !LinkUrl.equals("")){
                Intent intent = new Intent(mConextActivity, WebActivity.class);  //打开网页
                String telphone = "telphone="+ sharedPreferencesHelper.getStringValue(" username");
                byte[] base64_data = Base64.encode(telphone.getBytes(), Base64.NO_WRAP);
                String base64_url = new String(base64_data);
                LinkUrl = LinkUrl+"?"+base64_url;
                intent.putExtra("url", LinkUrl);
                startActivity(intent);
            }else {
                Intent intent = new Intent(mConextActivity, GoodsDetailActivity.class);
                Log.i("lihe","jo:"+jo);
                intent.putExtra("isFromMyShop" , true);
                intent.putExtra("id", jo.getString("id"));
                intent.putExtra("isRebateShown", true);
                startActivity(intent);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isNeedRefreshMyGoods && TAG_VISIBLE == true) {
            getAddtimeList();
            isNeedRefreshMyGoods = false;
        }
        if(isNeedRefreshMyShop == true && TAG_VISIBLE == true){
            getStoreTask();
        }
    }

    //店铺信息
    private void getStoreTask() {
        // Does nothing while a store request is outstanding; handler cases 15 and 1015 and
        // stopAllTask set the field back to null.
        if (getStoreTask == null) {
            Log.i("lihe","getStoreTask:");
            //获取商店信息
            ProgressDialogOperate.showProgressDialog(mConextActivity, handler);
            getStoreTask = new GetStoreTask(handler, mConextActivity);
            getStoreTask.execute(new String[0]);
        }
    }

    @Override
    public void onDestroy(){
        // All release steps sit in one try, so the first failure skips the rest; System.gc in
        // finally still runs.
        super.onDestroy();
        try {
            ShareSDK.stopSDK(mConextActivity);
            // Clears the backgrounds of every visible row's R.id.iv_image view; rows without that
            // id give null, which destroyView ignores.
            for(int i=0; i<actualListView.getChildCount(); i++){
                destroyView(actualListView.getChildAt(i).findViewById(R.id.iv_image));
            }
            actualListView.removeAllViewsInLayout();
            actualListView.destroyDrawingCache();

            ll_pullview.removeAllViewsInLayout();
            ll_pullview.destroyDrawingCache();

            destroyView(myShopView.tv_header_filter);
            destroyView(myShopView.ll_header_add);
            destroyView(myShopView.ll_header_filter);
            destroyView(myShopView.ll_header_shareshop);
            unregisterForContextMenu(actualListView);

            stopAllTask();
            getResources().flushLayoutCache();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            System.gc();
        }
        super.onDestroy();
    }

    /**
     * Only views that have a background are touched: the drawable's callback is detached so it no
     * longer refers to the view, then the drawing cache and background are cleared. Null views are
     * ignored and errors are only printed.
     */
    private void destroyView(View v){
        if(v != null){
            try{
                Drawable d = v.getBackground();
                if(d != null) {
                    d.setCallback(null);
                    v.destroyDrawingCache();
                    v.setBackgroundDrawable(null);
                    v.setBackgroundResource(0);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 终止所有线程
     */
    private void stopAllTask(){
        // cancel(true) may interrupt a running task's thread; each field is nulled so the busy
        // checks in getProductListTask and getStoreTask allow a new start.
        ProgressDialogOperate.dismissProgressDialog();
        if (getStoreTask != null) {
            getStoreTask.cancel(true);
            getStoreTask = null;
        }
        if (getStoreProductListTask != null) {
            getStoreProductListTask.cancel(true);
            getStoreProductListTask = null;
        }
        if(deleteProductAsyncTask != null){
            deleteProductAsyncTask.cancel(true);
            deleteProductAsyncTask = null;
        }
    }

    /**
     * 店铺分页货品列表成功返回
     *
     * @param jsonObject
     * @throws JSONException
     */
    private void onGetStoreProductListSuccess(JSONObject jsonObject)
            throws JSONException {
        // A full result replaces the list and resets paging to page 1.
        page = 1;
        productJsonArray = jsonObject.getJSONArray("Data");
        addListview();
        if (getStoreProductListTask != null) {
            getStoreProductListTask = null;
            sharedPreferencesHelper.putStringValue("StoreProduct", productJsonArray.toString());
        }
    }

    private void getProductListTask(String categoryid) {
        // One list request at a time: while a list task is outstanding this call does nothing, and
        // the request is dropped rather than queued. Parameters in order are sort, page, keyword,
        // category id and direction; for example a first price click sends ["7", "1", null, null,
        // "1"]. The pull handlers in initView start tasks directly and skip this check.
        if (getStoreProductListTask == null) {
            if(!ProgressDialogOperate.isShowing()) {
                ProgressDialogOperate.showProgressDialog(mConextActivity, handler);
            }
            if(isNeedRefreshMyGoods == true){
            	sequence = 0;
            }
            String[] par = new String[]{String.valueOf(sort), String.valueOf(page), keyword, categoryid,String.valueOf(sequence)};
            for(int i=0; i<par.length; i++){Log.i("lihe","parms:"+par[i]);}
            getStoreProductListTask = new GetStoreProductListAsyncTask(handler,
                    mConextActivity);
            getStoreProductListTask.execute(par);
            // A pending store refresh starts along with the list and shares the same progress
            // dialog.
            if(isNeedRefreshMyShop == true){
                getStoreTask();
            }
        }
    }

    /**
     * 初始化布局
     */
    private void initView(View v) {
        // Builds the list for each new view: the back-to-top button, the pull wrapper in Mode.BOTH
        // so pulling down reloads and pulling up loads the next page, the default add-time label,
        // cached store info and the adapter.
        img_top = (ImageView) v.findViewById(R.id.img_top);
        img_top.setVisibility(View.GONE);
        ll_pullview = (PullToRefreshListView) v.findViewById(R.id.pull_fragshop_good_list);
        Log.i("lihe","444");
        ll_pullview.setMode(PullToRefreshBase.Mode.BOTH);
        lastSelectLeftMenu = mConextActivity.getString(R.string.myshop_addtime);
        Log.i("lihe","333");
        img_top.setOnClickListener(clickListener);
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mConextActivity);
        getSavedStoreInfo();

        // 下拉刷新
        ll_pullview
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                    }

                    // 下拉刷新
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        try {
                            // Starts a new request directly, without the busy check in
                            // getProductListTask, and stores it in the same field the handler
                            // later clears.
                            page = 1;
                            // Category mode needs lastMyShopTypeMenu, which is set by typeHandler
                            // case 108.
                            if (sort == 9) { // 分类目录特殊处理
                                String[] par = new String[]{
                                        String.valueOf(sort),
                                        String.valueOf(page), keyword,
                                        lastMyShopTypeMenu
                                                .getString("Id"), String.valueOf(sequence)};
                                getStoreProductListTask = new GetStoreProductListAsyncTask(
                                        handler, mConextActivity);
                                getStoreProductListTask.execute(par);
                            } else {
                                String[] par = new String[]{
                                        String.valueOf(sort),
                                        String.valueOf(page), keyword, null, String.valueOf(sequence)};
                                getStoreProductListTask = new GetStoreProductListAsyncTask(
                                        handler, mConextActivity);
                                getStoreProductListTask.execute(par);
                            }
                        } catch (Exception ex) {
                            Log.i("lihe", "异常：" + ex.toString());
                            ex.printStackTrace();
                        }
                    }

                    // 上拉加载更多
                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        try {
                            // page advances before the request; handler case 80 steps it back when
                            // the page turns out empty.
                            page = page + 1;
                            if (sort == 9) { // 分类目录特殊处理
                                Log.i("lihe","lastMyShopTypeMenu:"+lastMyShopTypeMenu);
                                String[] par = new String[]{
                                        String.valueOf(sort),
                                        String.valueOf(page), keyword,
                                        lastMyShopTypeMenu
                                                .getString("Id"), String.valueOf(sequence)};
                                getStoreProductListTask = new GetStoreProductListAsyncTask(
                                        handler, mConextActivity);
                                getStoreProductListTask.execute(par);
                            } else {
                                String[] par = new String[]{
                                        String.valueOf(sort),
                                        String.valueOf(page), keyword, null, String.valueOf(sequence)};
                                getStoreProductListTask = new GetStoreProductListAsyncTask(
                                        handler, mConextActivity);
                                getStoreProductListTask.execute(par);
                            }
                        } catch (Exception e) {
                            Log.i("lihe", "异常：" + e.toString());
                            e.printStackTrace();
                        }
                    }
                });

        // The pull wrapper owns the real ListView; the adapter, context menu and scroll listener
        // go on that inner list, not on the wrapper.
        actualListView = (ListView) ll_pullview.getRefreshableView();
        registerForContextMenu(actualListView);
        adapter = new MyListAdapter();
        actualListView.setAdapter(adapter);
        actualListView.setFocusable(false);
        actualListView.setOnScrollListener(scrollListener);
        adapter.notifyDataSetChanged();
    }

    private void getSavedStoreInfo() {
        // Only when logged in; a value that fails to parse leaves myShopJson as it was.
        if(LoginLogoutAction.isLoginSuccess()) {
            String json = sharedPreferencesHelper.getStringValue("myshop");
            try {
                myShopJson = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * fragment回复显示初始化
     */
    public void initValue() {
        // Logged in: with an empty list it loads using the current sort without toggling; with
        // data it reloads by add time if a refresh was requested, else it rebinds the held list,
        // so showing the page again needs no request. Logged out: it asks for login and clears the
        // list and store info, so only the header and the empty-list row remain.
        if(LoginLogoutAction.isLoginSuccess()) {
            img_top.setBackgroundResource(R.drawable.ic_top);
            img_top.setVisibility(View.GONE);
            sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mConextActivity);
            getSavedStoreInfo();
            if(productJsonArray == null || productJsonArray.length() == 0){
                getProductListTask(null);
                isNeedRefreshMyGoods = false;
            }else{
                if (isNeedRefreshMyGoods == true && TAG_VISIBLE == true) {
                    getAddtimeList();
                    isNeedRefreshMyGoods = false;
                }else{
                    actualListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    ll_pullview.onRefreshComplete();
                }
            }
        }else{
            LoginLogoutAction.showLoginDialog(mConextActivity);
            productJsonArray = new JSONArray();
            myShopJson = new JSONObject();
            actualListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            ll_pullview.onRefreshComplete();
        }
    }

    /**
     * Only redraws; the list data is already in productJsonArray.
     */
    public void addListview() throws JSONException {
        adapter.notifyDataSetChanged();
    }

    private String getDeviceInfo() {
        String deinfo = "";
        try {
            MyDeviceInfo myDeInfo = new MyDeviceInfo();
            myDeInfo.driver_version = DeviceInfo.getAndroidVersion();
            myDeInfo.board = DeviceInfo.getBoard();
            myDeInfo.fingerprint = DeviceInfo.getFingerprint();
            myDeInfo.imei = DeviceInfo.getIMEI(mConextActivity);
            myDeInfo.internalModel = DeviceInfo.getInternalModel();
            myDeInfo.manufacturer = DeviceInfo.getManufacturer();
            myDeInfo.model = DeviceInfo.getModel();
            myDeInfo.operatorCode = DeviceInfo.getOperatorCode(mConextActivity);
            myDeInfo.operatorName = DeviceInfo.getOperatorName(mConextActivity);
            myDeInfo.version = DeviceInfo.getVersion();
            myDeInfo.versionName = DeviceInfo.getVersionName(mConextActivity);
            myDeInfo.wifiMacs = DeviceInfo.getWifiMac(mConextActivity);
            myDeInfo.installedPakages = "";
            deinfo = myDeInfo.toJson().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deinfo;
    }

    private int getStroeID() {
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mConextActivity);
        String id = sharedPreferencesHelper.getStringValue("storeid");
        return Integer.parseInt(id);
    }

    /**
     * Static entry point for other screens to request a product reload; the reload runs on the
     * next resume or initValue while the page is visible.
     */
    public static void setRefreshGoods() {
        isNeedRefreshMyGoods = true;
    }

    /**
     * click listener
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        // Every click first requires login, otherwise only the login dialog opens. Product views
        // carry their productJsonArray index as tag, set in addViewShopGood.
        @Override
        public void onClick(View v) {
            if(!LoginLogoutAction.isLoginSuccess()){
                LoginLogoutAction.showLoginDialog(mConextActivity);
            }else {
                switch (v.getId()) {
                    case R.id.img_top:
                        // scrollTo resets the wrapper's own offset and setSelection(0) brings the
                        // header row to the top.
                        ll_pullview.scrollTo(0, 0);
                        actualListView.setSelection(0);
                        break;
                    case R.id.ll_goods_main:    //我的商店显示货品
                    case R.id.ll_goods_main_left:
                    case R.id.ll_goods_main_sale_left:
                    case R.id.ll_goods_main_right:
                    case R.id.ll_goods_main_sale_right:
                        // The tag holds the product's index, set when the row was bound.
                        pop_index = Integer.parseInt(v.getTag().toString());
                        onPreview();
                        break;
                    case R.id.ll_shop_good_share:   //我的商店货品分享
                    case R.id.ll_shop_good_share_left:
                    case R.id.ll_shop_good_share_right:
                        pop_index = Integer.parseInt(v.getTag().toString());
                        try {
                            JSONObject json = productJsonArray
                                    .getJSONObject(pop_index);
                            //显示ShareSDK
                            SharePlatformUtil.onShareGoods(getActivity(), json); //商品分享
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                        break;
                    case R.id.ll_shop_good_delete:  //删除商品
                    case R.id.ll_shop_good_delete_left:
                    case R.id.ll_shop_good_delete_right:
                        pop_index = Integer.parseInt(v.getTag().toString());
                        onDelete();
                        break;
                    case R.id.ll_ownerinfo: //我的商店头部点击事件
                        //我的商店编辑
                        Intent intentEditShop = new Intent(mConextActivity, EditShopActivity.class);
                        startActivity(intentEditShop);
                        break;
                    case R.id.ll_header_add:    //我的商店添加货品
                        Intent intent = new Intent(mConextActivity, AddNewGoodsActivity.class);
                        // SINGLE_TOP reuses an AddNewGoodsActivity already at the top instead of
                        // stacking another; "addgoods" 2 and the store id go with it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("addgoods",2);
                        intent.putExtra("storeId",storeId);
                        startActivity(intent);
                        break;
                    case R.id.ll_header_shareshop:  //我的商店分享
                        SharePlatformUtil.onShareShop(getActivity());
                        break;
                    case R.id.ll_header_filter: //我的商店右侧菜单点击事件
                        showGoodsLeftCtgPopList(myShopView.ll_header_filter);
                        break;
                }
            }
        }
    };

    /**
     * A recycled row is reused only if its tag is an ItemTag of the wanted type; the empty-list
     * row has no tag, so it never matches.
     */
    private boolean isTypeCorrect(View convertView, int type){
        boolean z = convertView!= null && convertView.getTag() != null && ((ItemTag)convertView.getTag()).type == type;
        return z;
    }

    /**
     * Row kinds stored in ItemTag: the store header or a two-product row.
     */
    private class ItemType{
        public static final int TYPE_MyShop = 0;
        public static final int TYPE_Pro = 1;
    }

    /**
     * Tag on each recycled row; itemView is set only for product rows.
     */
    private class ItemTag{
        int type;
        GoodItemView itemView;
    }

    /**
     * Holder for the header row's views; myShopView points at the most recently inflated header,
     * and the sort and category popups anchor to its filter header.
     */
    private class MyShopView{
        ImageView logo;//店铺logo
        TextView nameTextView; //店铺名字
        ImageView img_header_add; //编辑Icon
        ImageView img_header_shareshop;
        ImageView img_header_filter;
        TextView tv_header_add; //展示编辑文字信息
        TextView tv_header_shareshop;
        TextView tv_header_filter;
        ImageView img_shop_bg;
        LinearLayout ll_header_add;  //编辑事件
        LinearLayout ll_ownerinfo;  //获取商店信息
        LinearLayout ll_header_shareshop;  //分享事件
        LinearLayout ll_header_filter;   //类别事件
        TextView tv_header_message;  //展示消息文字信息
        ImageView img_header_message;  //消息 Icon
        LinearLayout ll_header_message;  //消息事件
    }

    /**
     * Views of the row shown when the store has no products.
     */
    private class ShopGoodNullView{
        LinearLayout ll_null;
        LinearLayout ll_null_add;
        TextView tv_add_info;
    }

    /**
     * 商品列表项显示类视图
     */
    private class GoodItemView{
        /**
         * Left-cell fields show product 2k of row k+1; the right-cell fields below show product
         * 2k+1.
         */
        LinearLayout ll_goods_main_left;  //商品展示区
        TextView tv_goods_name_left;  //商品名称
        ImageView iv_image_left;  //图片
        ProgressBar progressBar_left;
        TextView tv_price_left;   //价钱
        TextView tv_rebates_left;  //返利
        LinearLayout ll_goods_main_sale_left;   //廉价出售
        LinearLayout ll_delete_left;   //删除
        LinearLayout ll_shop_good_share_left;   //分享



        LinearLayout ll_goods_main_right;  //商品展示区
        TextView tv_goods_name_right;  //商品名称
        ImageView iv_image_right;  //图片
        ProgressBar progressBar_right;
        TextView tv_price_right;   //价钱
        TextView tv_rebates_right;  //返利
        LinearLayout ll_goods_main_sale_right;   //廉价出售
        LinearLayout ll_delete_right;   //删除
        LinearLayout ll_shop_good_share_right;   //分享
    }
    /**
     * 列表显示的适配器
     */
    private class MyListAdapter extends BaseAdapter {
        /**
         * Last value returned by getCount.
         */
        private int mCount;

        /**
         * Row 0 is the header and the rest hold pairs, giving (n − 1) / 2 + 2 rows for n products
         * with integer division: 5 products give 4 rows (header, 0–1, 2–3, 4), and 2 products give
         * 2 rows. With no products there are still 2 rows: the header and the empty-list row.
         */
        @Override
        public int getCount() {
                if(productJsonArray.length()==0){
                    mCount = 2;
                }else{
                    mCount = (productJsonArray.length()-1)/2 + 2;
                }
                return mCount;
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = productJsonArray.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            if(position == 0){
                //我的商店头部
                convertView = initViewMyShop(convertView);
            }else{
                if(productJsonArray.length()>0) {
                    //货物
                    int id = position -1;
                    convertView = addViewShopGood(convertView, id * 2);
                }else if(position == 1 && productJsonArray.length()==0){
                    convertView = initShopGoodNullView(convertView);
                }
            }

            return convertView;
        }

        /**
         * Always inflates a new view and ignores convertView; the view gets no tag, so
         * isTypeCorrect never lets it be reused as another row kind.
         */
        private View initShopGoodNullView(View convertView) {
            View view = LayoutInflater.from(mConextActivity).inflate(R.layout.view_shop_good_null, null);
            Log.i("lihe", view == null ? "true": "false");
            mShopGoodNullView = new ShopGoodNullView();
            mShopGoodNullView.ll_null_add = (LinearLayout)view.findViewById(R.id.ll_null_add);
            mShopGoodNullView.ll_null = (LinearLayout)view.findViewById(R.id.ll_null_good);
            mShopGoodNullView.ll_null_add.setVisibility(View.VISIBLE);
            mShopGoodNullView.ll_null.setVisibility(View.GONE);
            String addinfo = getString(R.string.myshop_add_info);
            mShopGoodNullView.tv_add_info = (TextView)view.findViewById(R.id.tv_add_info);
            FontManager.setFont(mShopGoodNullView.tv_add_info,mConextActivity,"fonts/zhunyuan.ttf");
            mShopGoodNullView.tv_add_info.setText(addinfo);
            return view;
        }

        /**
         * Reuses the view only if it is tagged as a header; otherwise it inflates one and rebuilds
         * myShopView. Data is bound on every call, so the header follows the current myShopJson.
         */
        private View initViewMyShop(View convertView) {
            if(convertView== null || !isTypeCorrect(convertView, ItemType.TYPE_MyShop) ) {
                //我的商店头部，不同于商品列表，新建视图，
                myShopView = new MyShopView();
                convertView = LayoutInflater.from(mConextActivity).inflate(R.layout.view_myshop_header, null);
                myShopView.nameTextView = (TextView) convertView.findViewById(R.id.shopname); //店铺名字
                FontManager.setFont(myShopView.nameTextView,mConextActivity,"fonts/zhunyuan.ttf");
                myShopView.logo = (ImageView) convertView.findViewById(R.id.logo); //Logo
                myShopView.ll_header_add = (LinearLayout)convertView.findViewById(R.id.ll_header_add); //编辑
                myShopView.ll_ownerinfo = (LinearLayout)convertView.findViewById(R.id.ll_ownerinfo); //信息
                myShopView.ll_header_shareshop = (LinearLayout)convertView.findViewById(R.id.ll_header_shareshop); //分享
                myShopView.ll_header_filter = (LinearLayout)convertView.findViewById(R.id.ll_header_filter); //类别
                myShopView.tv_header_add = (TextView)convertView.findViewById(R.id.tv_header_add);
                myShopView.tv_header_shareshop = (TextView)convertView.findViewById(R.id.tv_header_shareshop);
                myShopView.tv_header_filter = (TextView)convertView.findViewById(R.id.tv_header_filter);
                myShopView.img_shop_bg = (ImageView)convertView.findViewById(R.id.img_shop_bg); //背景图片
                myShopView.img_header_add = (ImageView)convertView.findViewById(R.id.img_header_add);
                myShopView.img_header_filter = (ImageView)convertView.findViewById(R.id.img_header_filter);
                myShopView.img_header_shareshop = (ImageView)convertView.findViewById(R.id.img_header_shareshop);
                FontManager.setFont(myShopView.tv_header_add,mConextActivity,"fonts/zhunyuan.ttf");
                FontManager.setFont(myShopView.tv_header_message,mConextActivity,"fonts/zhunyuan.ttf");
                FontManager.setFont(myShopView.tv_header_shareshop,mConextActivity,"fonts/zhunyuan.ttf");
                FontManager.setFont(myShopView.tv_header_filter,mConextActivity,"fonts/zhunyuan.ttf");
                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_MyShop;
                convertView.setTag(tag);
            }
            if(LoginLogoutAction.isLoginSuccess()) {
                // Fields are read in order; a missing key throws, so the later fields and the
                // click listeners keep their earlier values.
                try {
                    storeName = myShopJson.getString("storeName");
                    storeLogo = myShopJson.getString("storeLogo");
                    Log.i("zzzz", "storeLogo:" + storeLogo);
                    storeUrl = myShopJson.getString("storeUrl");
                    storeId = myShopJson.getInt("id");

                    myShopView.nameTextView.setText(storeName);
                    DisplayImageOptions options = UILApplication.setOptions();
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(storeLogo, myShopView.logo, options);

                    myShopView.ll_header_add.setOnClickListener(clickListener);
                    myShopView.ll_ownerinfo.setOnClickListener(clickListener);
                    myShopView.ll_header_shareshop.setOnClickListener(clickListener);
                    myShopView.ll_header_filter.setOnClickListener(clickListener);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }else{
                // Logged out: default icon and an empty name.
                myShopView.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));//展示默认的Logo
                myShopView.nameTextView.setText("");  //店铺名字
            }

            return convertView;
        }

        /**
         * position is the index of the left product; the holder from the tag is reused when the
         * row is already a product row.
         */
        private View addViewShopGood(View convertView, int position) {
            GoodItemView itemView;
            if(convertView!= null && isTypeCorrect(convertView, ItemType.TYPE_Pro)) {
                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = tag.itemView;
            }else{
                itemView = new GoodItemView();
                convertView = LayoutInflater.from(mConextActivity).inflate(R.layout.item_myshop_product2, null);

                //左边
                itemView.ll_goods_main_left = (LinearLayout)convertView.findViewById(R.id.ll_goods_main_left);
                itemView.tv_goods_name_left = (TextView)convertView.findViewById(R.id.tv_sort_good_left);
                FontManager.setFont(itemView.tv_goods_name_left,mConextActivity,"fonts/xiyuan.ttf");
                itemView.iv_image_left = (ImageView)convertView.findViewById(R.id.iv_sort_good_left);
                itemView.progressBar_left = (ProgressBar)convertView.findViewById(R.id.progress_left);
                itemView.tv_price_left = (TextView)convertView.findViewById(R.id.tv_price_left);
                FontManager.setFont(itemView.tv_price_left,mConextActivity,"fonts/xiyuan.ttf");
                itemView.tv_rebates_left = (TextView)convertView.findViewById(R.id.tv_rebates_left);
                FontManager.setFont(itemView.tv_rebates_left,mConextActivity,"fonts/xiyuan.ttf");
                itemView.ll_goods_main_sale_left = (LinearLayout)convertView.findViewById(R.id.ll_goods_main_sale_left);
                itemView.ll_delete_left = (LinearLayout)convertView.findViewById(R.id.ll_shop_good_delete_left);
                itemView.ll_shop_good_share_left = (LinearLayout)convertView.findViewById(R.id.ll_shop_good_share_left);

                //右边
                itemView.ll_goods_main_right = (LinearLayout)convertView.findViewById(R.id.ll_goods_main_right);
                itemView.tv_goods_name_right = (TextView)convertView.findViewById(R.id.tv_sort_good_right);
                FontManager.setFont(itemView.tv_goods_name_right,mConextActivity,"fonts/xiyuan.ttf");
                itemView.iv_image_right = (ImageView)convertView.findViewById(R.id.iv_sort_good_right);
                itemView.progressBar_right = (ProgressBar)convertView.findViewById(R.id.progress_right);
                itemView.tv_price_right= (TextView)convertView.findViewById(R.id.tv_price_right);
                FontManager.setFont(itemView.tv_price_right,mConextActivity,"fonts/xiyuan.ttf");
                itemView.tv_rebates_right = (TextView)convertView.findViewById(R.id.tv_rebates_right);
                FontManager.setFont(itemView.tv_rebates_right,mConextActivity,"fonts/xiyuan.ttf");
                itemView.ll_goods_main_sale_right = (LinearLayout)convertView.findViewById(R.id.ll_goods_main_sale_right);
                itemView.ll_delete_right = (LinearLayout)convertView.findViewById(R.id.ll_shop_good_delete_right);
                itemView.ll_shop_good_share_right = (LinearLayout)convertView.findViewById(R.id.ll_shop_good_share_right);

                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_Pro;
                tag.itemView = itemView;
                convertView.setTag(tag);
            }
            try {
                JSONObject json = productJsonArray.getJSONObject(position);
                String productName = json.getString("productName");
                String stock = json.getString("stock");
                String rebates = json.getString("rebates");
                String url = json.getString("url");
                String productImage = json.getString("productImage_300_300");
                String productDescription = json.getString("productDescription");
                String id = json.getString("id");
                String productPrice = json.getString("productPrice");
                String superb = json.getString("Superb");

                DisplayImageOptions options = UILApplication.setOptions();
                ImageLoader imageLoader = ImageLoader.getInstance();
                final GoodItemView leftItemView = itemView;
                // The progress bar shows a percentage, round(100 × current / total), so 30 of 120
                // bytes gives 25.
                imageLoader.displayImage(productImage, itemView.iv_image_left, options, new SimpleImageLoadingListener(){ //设置图片
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        leftItemView.progressBar_left.setProgress(0);
                        leftItemView.progressBar_left.setVisibility(View.VISIBLE);
                    }
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        leftItemView.progressBar_left.setVisibility(View.GONE);
                    }
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        leftItemView.progressBar_left.setVisibility(View.GONE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        leftItemView.progressBar_left.setProgress(Math.round(100.0f * current / total));
                    }
                });

                itemView.tv_goods_name_left.setText(productName);
                itemView.tv_price_left.setText(getString(R.string.common_money_unit)+productPrice);
                itemView.tv_rebates_left.setText(StringUtils.buildRebateString(mConextActivity, rebates));

                itemView.ll_delete_left.setOnClickListener(clickListener);
                // Tags hold productJsonArray indexes that clickListener reads into pop_index.
                itemView.ll_shop_good_share_left.setTag(position);
                itemView.ll_shop_good_share_left.setOnClickListener(clickListener);
                itemView.ll_goods_main_sale_left.setOnClickListener(clickListener);

                itemView.ll_goods_main_sale_left.setTag(position);
                itemView.ll_delete_left.setTag(position);

                // The right cell is hidden when position is the last index: with 5 products, the
                // row for index 4 has 4 ≤ 4 and shows one product.
                if(productJsonArray.length()-1 <= position){
                    itemView.ll_goods_main_sale_right.setVisibility(View.GONE);
                }else {
                    JSONObject rightJson = productJsonArray.getJSONObject(position + 1);
                    itemView.ll_goods_main_sale_right.setVisibility(View.VISIBLE);
                    //右边
                    String rightProductName = rightJson.getString("productName");
                    String rightStock = rightJson.getString("stock");
                    String rightRebates = rightJson.getString("rebates");
                    String rightUrl = rightJson.getString("url");
                    String rightProductImage = rightJson.getString("productImage_300_300");
                    String rightProductDescription = rightJson.getString("productDescription");
                    String rightId = rightJson.getString("id");
                    String rightProductPrice = rightJson.getString("productPrice");
                    String rightSuperb = rightJson.getString("Superb");

                    // The image view's tag holds the right product's image URL.
                    itemView.iv_image_right.setTag(rightProductImage);
                    imageLoader.displayImage(rightProductImage, itemView.iv_image_right, options, new SimpleImageLoadingListener(){ //设置图片
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            // leftItemView is the same holder as itemView, so these callbacks
                            // drive the right cell's progress bar.
                            leftItemView.progressBar_right.setProgress(0);
                            leftItemView.progressBar_right.setVisibility(View.VISIBLE);
                        }
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            leftItemView.progressBar_right.setVisibility(View.GONE);
                        }
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            leftItemView.progressBar_right.setVisibility(View.GONE);
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            leftItemView.progressBar_right.setProgress(Math.round(100.0f * current / total));
                        }
                    });

                    itemView.tv_goods_name_right.setText(rightProductName);
                    itemView.tv_price_right.setText(getString(R.string.common_money_unit)+rightProductPrice);
                    itemView.tv_rebates_right.setText(StringUtils.buildRebateString(mConextActivity, rightRebates));

                    itemView.ll_delete_right.setOnClickListener(clickListener);
                    itemView.ll_shop_good_share_right.setTag(position+1);
                    itemView.ll_shop_good_share_right.setOnClickListener(clickListener);
                    itemView.ll_goods_main_sale_right.setOnClickListener(clickListener);

                    itemView.ll_goods_main_sale_right.setTag(position+1);
                    itemView.ll_delete_right.setTag(position+1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * 释放列表及视图资源
     */
    private void destroyValue() {
        // Releases drawables while hidden but keeps productJsonArray, so initValue can rebind
        // without a new request. Ids with no match in a row give null, which destroyView ignores.
        try {
            stopAllTask();
            destroyView(img_top);
            View v = null;
            for (int i = 0; i < actualListView.getChildCount(); i++) {
                v = actualListView.getChildAt(i);
                if(v != null) {
                    ItemTag tag = (ItemTag) v.getTag();
                    if(tag != null && tag.type == ItemType.TYPE_Pro) {
                        destroyView(v.findViewById(R.id.iv_sort_good));
                        destroyView(v.findViewById(R.id.ll_shop_good_share));
                        v.destroyDrawingCache();
                    }
                }
            }
            destroyView(myShopView.logo);
            stopAllTask();
            getResources().flushLayoutCache();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            System.gc();
        }
    }


    /**
     * Adapter reporting zero rows; with a count of 0 the list never asks it for a view.
     */
    private class EmptyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

}
