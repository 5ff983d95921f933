/*
 * Shows the signed-in user's own store as a pull-to-refresh list: a header row with the store
 * name, logo and action buttons, then the store's products two to a row. Background tasks post
 * their results to `handler`, keyed by `msg.what`. The handler updates `productJsonArray` or the
 * cached store and category JSON, then calls `notifyDataSetChanged`, and `MyListAdapter` rebuilds
 * the rows from that array. The sort methods and the category menu change the shared query state
 * (`sort`, `page`, `sequence`, `lastMyShopTypeMenu`) before calling `getProductListTask`, which
 * allows only one list request at a time. The static `instance` and the two `isNeedRefresh` flags
 * let other screens ask for a reload, which `onResume` carries out.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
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

import com.talbevik.R;
import com.talbevik.onekeyshare.SharePlatformUtil;
import com.talbevik.task.DeleteProductAsyncTask;
import com.talbevik.task.GetCategoryTask;
import com.talbevik.task.GetStoreProductListAsyncTask;
import com.talbevik.task.GetStoreTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.GoodsFilterDropMenu;
import com.talbevik.util.GoodsTypeFilterDropMenu;
import com.talbevik.util.InsertCodeUtil;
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
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.zte.testcentretools.mobileinfo.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each task field is null while no task of that kind is outstanding. The handler nulls it when a
 * result arrives, and `stopAllTask` cancels and nulls it, so the null checks act as "one request
 * at a time" guards.
 */
public class MyShopActivity extends BaseActivity
{
    /**
     * Log tag used by the adapter and `handler` when they log messages and JSON errors.
     */
    protected static final String TAG = "MyShopFragment";
    
    /** 筛选类型 */
    private int priceCurrSequence = 1;
    /**
     * Per-criterion sort direction, 1 or 0. Each `get*List` sort method sets its own field and
     * then copies it into `sequence`, which is sent as the fifth request value.
     */
    private int rebateCurrSequence = 1;
    private int salenumCurrSequence = 1;
    /**
     * Direction value sent with every request made through `getProductListTask`. `getMyshopList`
     * leaves it unchanged, and it is forced to 0 while `isNeedRefreshMyGoods` is set.
     */
    private int sequence = 1;
    private int timeCurrSequence = 1;
    /**
     * Current toggle per criterion. After a call that sent direction 1 it is true; after one that
     * sent 0 it is false.
     */
    private boolean clickPriceState = false;
    private boolean clickRebateState = false;
    private boolean clickTimeState = false;
    private boolean clickSaleNumState = false;
    /**
     * Set true for every other criterion when one criterion is chosen, and false for the chosen
     * one. When a criterion's flag is true on entry, its state is restored from its `LastState`
     * before toggling, so going back to a criterion repeats the direction it last sent instead of
     * flipping it.
     */
    private boolean clickPriceSwift = false;
    private boolean clickRebateSwift = false;
    private boolean clickSaleNumSwift = false;
    private boolean clickTimeSwift = false;
    /**
     * Snapshot of each criterion's toggle state, taken just before the toggle. The `Swift` restore
     * reads it back.
     */
    private boolean clickPriceLastState = false;
    private boolean clickRebateLastState = false;
    private boolean clickTimeLastState = false;
    private boolean clickSaleNumLastState = false;
    /**
     * Static handle to the live screen. It is set in `onCreate` and cleared in `onDestroy` only
     * when it still points at that instance.
     */
    public static MyShopActivity instance;
    
    MyListAdapter adapter = null;
    private LinearLayout ll_back;
    /**
     * Inner `ListView` of the pull-to-refresh wrapper. The adapter, scroll listener and context
     * menu are attached to it.
     */
    ListView actualListView = null;
    
    /**
     * Back-to-top button. The scroll listener shows it once the first visible item is past the
     * header.
     */
    ImageView img_top;
    /**
     * Read from the store JSON key "id" each time the logged-in header is bound, and passed to the
     * add-goods screen.
     */
    public int storeId;
    private String storeName;
    private TextView tv_top_title;
    
    private String storeUrl;
    
    private String storeLogo;
    
    private SharedPreferencesHelper sharedPreferencesHelper;
    
    private LinearLayout pwGoodCtgLeftMenuLinearLayout;
    /**
     * Label of the current sort choice, handed to `GoodsFilterDropMenu` to mark the selection.
     * Because it is static, it survives across instances of this screen.
     */
    private static String lastSelectLeftMenu = null;
    private LinearLayout typeGoodMenuLinearLayout;
    
    /**
     * Static so other screens can set them while this screen is in the background. `onResume`
     * reads each one and clears it.
     */
    public static boolean isNeedRefreshMyGoods = false;
    public static boolean isNeedRefreshMyShop = false;
    private GetStoreTask getStoreTask = null;
    private GetStoreProductListAsyncTask getStoreProductListTask = null;
    private DeleteProductAsyncTask deleteProductAsyncTask = null;
    private GetCategoryTask getCategoryTask = null;
    private PullToRefreshListView ll_pullview;
    
    /**
     * Server sort code. The default 6 is the same code `getAddtimeList` uses, and 9 marks a
     * category-filtered query, which the pull handlers check.
     */
    private int sort = 6;
        
    /**
     * Page number. A new query resets it to 1, pull-up adds 1, and the append result (case 80)
     * takes the 1 back when no new items arrive.
     */
    private int page = 1;
    
    /**
     * Never assigned in this class, so every list request sends null in the keyword slot.
     */
    private String keyword = null;
    
    /**
     * Index into `productJsonArray` of the product last tapped. It is parsed from the tapped
     * view's tag and read by `onDelete`, `onPreview` and `onDeleteProduct`.
     */
    private int pop_index = 0;
    
    /**
     * Selected category JSON, with keys "Id" and "Name". Every sort method resets it to null,
     * which drops the category filter.
     */
    private JSONObject lastMyShopTypeMenu = null;
    public PopupWindow typeGoodMenu = null;
    
    /**
     * Only raises the flag. The reload itself happens in the next `onResume`.
     */
    public static void setRefreshGoods()
    {
        MyShopActivity.isNeedRefreshMyGoods = true;
    }
    
    JSONObject myShopJsonObject;
    
    /**
     * Store JSON parsed from the "myshop" preference, read for keys storeName, storeLogo, storeUrl
     * and id. It starts empty, so header binding fails quietly until it is loaded.
     */
    private JSONObject myShopJson = new JSONObject();
    
    /**
     * Flat product list. Adapter row r (r ≥ 1) shows indexes 2(r−1) and 2(r−1)+1. For example, row
     * 2 shows products 2 and 3.
     */
    private JSONArray productJsonArray = new JSONArray();
    
    /**
     * Holder for the empty-list placeholder row; `initShopGoodNullView` rebuilds it on every call.
     */
    private ShopGoodNullView mShopGoodNullView = null;
    
    public PopupWindow pwGoodCtgLeftMenu = null;
    
    /**
     * Holder for the header row. It is replaced whenever the header is inflated, and
     * `showGoodsLeftCtgPopList`, `showCategory` and `onDestroy` read its views, so those need the
     * header to have been built at least once.
     */
    MyShopView myShopView;
    
    /**
     * Checked together with `isNeedRefreshMyGoods` in `initValue` to decide whether a non-empty
     * list is re-sorted by add time.
     */
    public boolean TAG_VISIBLE = false;
    
    /**
     * View tag for both row kinds. `type` lets `isTypeCorrect` reject a recycled view of the wrong
     * kind, and `itemView` is set only on product rows.
     */
    private class ItemTag
    {
        int type;
        
        GoodItemView itemView;
    }
    
    /**
     * item类型
     */
    private class ItemType
    {
        /**
         * Values match the integers passed to `isTypeCorrect`: 0 for the header, 1 for a product
         * row.
         */
        public static final int TYPE_MyShop = 0;
        
        public static final int TYPE_Pro = 1;
    }
    
    /**
     * View references for the header row, filled once per inflation by `initViewMyShop`.
     */
    private class MyShopView
    {
        LinearLayout ll_ownerinfo;
        
        TextView nameTextView;
        
        ImageView logo;
        
        LinearLayout ll_header_add;
        
        ImageView img_header_add;
        
        TextView tv_header_add;
        
        LinearLayout ll_header_message;
        
        ImageView img_header_message;
        
        TextView tv_header_message;
        
        LinearLayout ll_header_shareshop;
        
        ImageView img_header_shareshop;
        
        TextView tv_header_shareshop;
        
        LinearLayout ll_header_filter;
        
        ImageView img_header_filter;
        
        TextView tv_header_filter;
        
        ImageView img_shop_bg;
    }
    
    /**
     * View references for the placeholder shown as row 1 when the product list is empty.
     */
    private class ShopGoodNullView
    {
        LinearLayout ll_null;
        
        LinearLayout ll_null_add;
        
        TextView tv_add_info;
    }
    
    /**
     * Holds both halves of a two-product row. The right half is hidden when the row has only one
     * product.
     */
    private class GoodItemView
    {
        
        LinearLayout ll_goods_main_left;
        
        ImageView iv_image_left;
        
        ImageView img_quan_left;
        
        ProgressBar progressBar_left;
        
        TextView tv_goods_name_left;
        
        TextView tv_price_left;
        
        TextView tv_rebates_left;
        
        LinearLayout ll_goods_main_sale_left;
        
        LinearLayout ll_delete_left;
        
        LinearLayout ll_shop_good_share_left;
        
        /* 右边图片 */
        
        LinearLayout ll_goods_main_right;
        
        ImageView iv_image_right;
        
        ImageView img_quan_right;
        
        ProgressBar progressBar_right;
        
        TextView tv_goods_name_right;
        
        TextView tv_price_right;
        
        TextView tv_rebates_right;
        
        LinearLayout ll_goods_main_sale_right;
        
        LinearLayout ll_delete_right;
        
        LinearLayout ll_shop_good_share_right;
    }
    
    /**
     * Sets up the screen. `mContext` and `sharedPreferencesHelper` must be set before `initView`,
     * which reads strings and saved store data. `initValue` must run after `initView`, because it
     * uses `img_top`, `actualListView` and `adapter`.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myshop);
        instance = this;
        mContext = this;
        // Configures the analytics collector with this context before any click or load event is
        // recorded.
        WebtrendsConfigurator.ConfigureDC(mContext);
        
        // Needed by `initView` through `getSavedStoreInfo`, so it must be assigned before that
        // call.
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        
        initView();
        
        initValue();
    }
    
    
    /**
     * 显示分类项，品牌和种类
     * 
     * @param v
     */
    private void showGoodsLeftCtgPopList(View v)
    {
        if (null != pwGoodCtgLeftMenu && pwGoodCtgLeftMenu.isShowing())
        {
            pwGoodCtgLeftMenu.dismiss();
            pwGoodCtgLeftMenu = null;
        }
        else
        {
            pwGoodCtgLeftMenu = new GoodsFilterDropMenu(mContext, handler, lastSelectLeftMenu,
                    myShopView.tv_header_filter);
            WindowManager wm = (WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getWidth();
            // Drops the menu just below the tapped header button, offset 5 pixels right and 5
            // down.
            pwGoodCtgLeftMenu.showAsDropDown(v,5,5);
        }
    }
    
    /**
     * Default sort: code 1, first page, no category. It does not toggle a direction, so `sequence`
     * keeps whatever the last criterion set.
     */
    private void getMyshopList()
    {
        sort = 1;
        page = 1;
        lastSelectLeftMenu = mContext.getString(R.string.myshop_default);
        lastMyShopTypeMenu = null;
        getProductListTask(null);
    }
    
    /**
     * Sort by sales, code 2. Each call flips the sales direction unless another criterion was
     * chosen in between, in which case the last sent direction is repeated.
     */
    private void getMySalesList()
    {
        // Worked trace: first press, state false → sends 1, state true. Second press → sends 0,
        // state false. Third press → sends 1, state true, with a snapshot of false. After another
        // criterion is pressed, the swift flag is true, so state is restored to false, and this
        // press sends 1 again.
        if(clickSaleNumSwift){
            clickSaleNumState = clickSaleNumLastState;
        }
        
        clickSaleNumLastState = clickSaleNumState;
        
        if (!clickSaleNumState) {
            salenumCurrSequence = 1;
            clickSaleNumState = true;
        }else{
            salenumCurrSequence = 0;
            clickSaleNumState = false;
        }
        sequence = salenumCurrSequence;
        
        // Marks every other criterion so its next press restores instead of flipping, and clears
        // this criterion's own mark so repeated presses toggle.
        clickPriceSwift = true;
        clickRebateSwift = true;
        clickSaleNumSwift = false;
        clickTimeSwift = true;
        
        // A new sort always starts at page 1 and clears the category filter, so the request
        // carries a null category.
        sort = 2;
        page = 1;
        lastSelectLeftMenu = mContext.getString(R.string.myshop_sales);
        lastMyShopTypeMenu = null;
        getProductListTask(null);
    }
    
    /**
     * Sort by rebates, code 8. Uses the same toggle and restore scheme as `getMySalesList`, with
     * the rebate fields.
     */
    private void getRebatesList()
    {
        if(clickRebateSwift){
            clickRebateState = clickRebateLastState;
        }
        
        clickRebateLastState = clickRebateState;
        
        if (!clickRebateState) {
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
        
        // A new sort always starts at page 1 and clears the category filter.
        sort = 8;
        page = 1;
        lastSelectLeftMenu = mContext.getString(R.string.myshop_rebates);
        lastMyShopTypeMenu = null;
        getProductListTask(null);
    }

    /**
     * Sort by add time, code 6. Besides the menu, it is used by `onResume`, `initValue` and
     * `clearCache` to reload after goods change.
     */
    private void getAddtimeList()
    {
        if(clickTimeSwift){
            clickTimeState = clickTimeLastState;
        }
        
        clickTimeLastState = clickTimeState;
        
        if (!clickTimeState) {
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

        // Code 6 matches the initial value of `sort`, so the first load and this sort send the
        // same code.
        sort = 6;
        page = 1;
        lastSelectLeftMenu = mContext.getString(R.string.myshop_addtime);
        lastMyShopTypeMenu = null;
        getProductListTask(null);
    }
    
    /**
     * Sort by price, code 7. Uses the same toggle and restore scheme, with the price fields.
     */
    private void getPriceList()
    {
        if(clickPriceSwift){
            clickPriceState = clickPriceLastState;
        }
        
        clickPriceLastState = clickPriceState;
        
        if (!clickPriceState) {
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
        
        // A new sort always starts at page 1 and clears the category filter.
        sort = 7;
        page = 1;
        lastSelectLeftMenu = mContext.getString(R.string.myshop_price);
        lastMyShopTypeMenu = null;
        getProductListTask(null);
    }
    
    /**
     * Compared with `msg.arg1` in `typeHandler` and passed to `showCategory` from `handler` case
     * 111.
     */
    private final int TYPE_MYSHOP_CATEGORY = 1;
    private final int TYPE_PREFERENCE_CATEGORY = 2;
    /**
     * 商品类别下拉菜单
     * 
     */
    private void showCategory(int type)
    {
        try{
            if (null != typeGoodMenu && typeGoodMenu.isShowing())
            {
                typeGoodMenu.dismiss();
                typeGoodMenu = null;
            }
            else
            {
                WindowManager wm = (WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getWidth();
                
                // Cached by `getTodayRecommendListSuccess`. It may be null before the category
                // task has finished; `initValue` starts that task when it is.
                String list = sharedPreferencesHelper.getStringValue("category_data");
                Log.i("zzzz","list:"+list);
                if(type == TYPE_MYSHOP_CATEGORY){
                    typeGoodMenu = new GoodsTypeFilterDropMenu(mContext,
                            typeHandler, lastMyShopTypeMenu,list);
                    if(null != pwGoodCtgLeftMenu && pwGoodCtgLeftMenu.isShowing()){
                    int[] location= new int[2];
                    myShopView.ll_header_filter.getLocationOnScreen(location);
                    // Places the menu to the right of the filter menu and just below the filter
                    // button. Example: button at (20, 300), 40 high, filter menu 200 wide → x = 20
                    // + 200 − 10 = 210, y = 300 + 5 + 40 = 345.
                    int x = location[0] + pwGoodCtgLeftMenu.getWidth()-10;
                    int y = location[1] + 5+myShopView.ll_header_filter.getHeight();
                    typeGoodMenu.showAtLocation(myShopView.ll_header_filter, Gravity.NO_GRAVITY, x, y);
                    }
                }
            }
            
        }catch (Exception e){
            e.printStackTrace();
        }
        
    }
    
    
    /**
     * 关闭筛选下拉菜单及类别菜单
     */
    public void dismissGoodsFilterDropMenu()
    {
        
        pwGoodCtgLeftMenu.dismiss();
        
        if (null != typeGoodMenu && typeGoodMenu.isShowing())
        {
            typeGoodMenu.dismiss();
            typeGoodMenu = null;
        }
        pwGoodCtgLeftMenu = null;
    }
    
    /**
     * 删除产品
     */
    public void onDelete()
    {
        // A dialog already up, for example from a list request, is reused rather than stacked.
        if (!ProgressDialogOperate.isShowing())
        {
            ProgressDialogOperate.showProgressDialog(mContext, handler);
        }
        try
        {
            String id = productJsonArray.getJSONObject(pop_index).getString(
                    "id");
            
            // Records the removal click with the product id before the request is sent.
            insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop),"下架_product-"+id);
            
            String[] params = { id };
            
            deleteProductAsyncTask = new DeleteProductAsyncTask(mContext,
                    handler);
            deleteProductAsyncTask.execute(params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 删除产品成功
     * 
     * @param jsonObject
     * @throws JSONException
     */
    private void onDeleteProduct(JSONObject jsonObject) throws JSONException
    {
        deleteProductAsyncTask = null;
        jsonObject.getString("Message");
        if (jsonObject.getString("ResultCode").equals("1000"))
        {
            // Tells the recommendation screen to reload its goods, since the product it shows may
            // have changed.
            RecommendFragment.setRefreshRecommendGoods();
            
            Toast.makeText(mContext,
                    getString(R.string.layout_dialog_drop_success),
                    Toast.LENGTH_SHORT).show();
            // Copies every item except `pop_index` into a new array. Example: five products and
            // `pop_index` 2 → the new array holds the old items 0, 1, 3 and 4.
            JSONArray tmpJA = new JSONArray();
            for (int i = 0; i < productJsonArray.length(); i++)
            {
                /** 移除的位置 */
                if (i != pop_index)
                {
                    tmpJA.put(productJsonArray.get(i));
                }
                else
                {
                    
                    productJsonArray.getJSONObject(i).getInt("id");
                }
            }
            productJsonArray = tmpJA;
            // Re-queries with the active category "Id" so the refreshed list keeps the current
            // filter. The request is skipped if a list task is already outstanding.
            if (lastMyShopTypeMenu != null)
            {
                String Typeid = lastMyShopTypeMenu.getString("Id");
                getProductListTask(Typeid);
            }
            else
            {
                getProductListTask(null);
            }
        }
        else
        {
            if (ProgressDialogOperate.isShowing())
            {
                ProgressDialogOperate.dismissProgressDialog();
            }
            Toast.makeText(mContext,
                    getString(R.string.myshop_delete_product_fail),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 预览
     */
    public void onPreview()
    {
        try
        {
            JSONObject jo = productJsonArray.getJSONObject(pop_index);
            
            String LinkUrl = jo.getString("LinkUrl");
            if (LinkUrl == null || LinkUrl.equals("")){
                Intent o_intent = new Intent(mContext, GoodsDetailActivity.class);
                insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop),"product-"+jo.getString("id"));
                Log.i("lihe", "jo:" + jo);
                o_intent.putExtra("isFromMyShop", true);
                o_intent.putExtra("id", jo.getString("id"));
                o_intent.putExtra("isRebateShown", true);
                startActivity(o_intent);
            }else{
                Intent intent = new Intent(mContext,
                        WebActivity.class);
                
                // Preference key " username", with its leading space, is the same key the
                // analytics helpers read.
                String telphone = "telphone=" + sharedPreferencesHelper.getStringValue(" username");
                // NO_WRAP keeps the Base64 text on one line, since it becomes part of the URL.
                String base64_url = new String(Base64.encode(telphone.getBytes(), Base64.NO_WRAP));
                // The encoded text follows a question mark added directly after the stored link.
                LinkUrl = LinkUrl + "?"+base64_url;
                intent.putExtra("url", LinkUrl);
                
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Carries out reloads other screens asked for while this one was hidden. The goods reload runs
     * before its flag is cleared, so `getProductListTask` still sees the flag and sends direction
     * 0. The shop reload only re-reads the saved store JSON and redraws the header.
     */
    @Override
    public void onResume() 
    {
        super.onResume();
        if (isNeedRefreshMyGoods)
        {
            getAddtimeList();
            isNeedRefreshMyGoods = false;
        }
        if (isNeedRefreshMyShop)
        {
            isNeedRefreshMyShop = false;
            getSavedStoreInfo();
            adapter.notifyDataSetChanged();
        }
        
    }
    
    /**
     * Row 0 is always the store header. With products, each further row holds two of them; with
     * none, row 1 is the placeholder.
     */
    private class MyListAdapter extends BaseAdapter
    {
        private int mCount = 0;
        
        /**
         * Rows are the header plus ceil(n/2) product rows. Examples: n = 0 → 2 (header and
         * placeholder); n = 1 or 2 → 2; n = 3 or 4 → 3; n = 5 → 4.
         */
        @Override
        public int getCount()
        {
            if (productJsonArray.length() == 0)
            {
                mCount = 2;
            }
            else
            {
                mCount = (productJsonArray.length() - 1) / 2 + 2;
            }
            return mCount;
        }
        
        /**
         * Looks up `productJsonArray` at the given position as is. An out-of-range index throws a
         * JSONException, which is printed, and null is returned.
         */
        @Override
        public Object getItem(int position)
        {
            JSONObject jsonObject = null;
            try
            {
                jsonObject = productJsonArray.getJSONObject(position);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonObject;
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        /**
         * Maps each row to its content. Row p ≥ 1 passes 2(p−1) as the left product index; for
         * example, row 3 shows products 4 and 5.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            if (position == 0)
            {
                convertView = initViewMyShop(convertView);
            }
            else
            {
                if (productJsonArray.length() > 0)
                {
                    int id = position - 1;
                    convertView = addViewShopGood(convertView, id * 2);
                }
                else if (position == 1 && productJsonArray.length() == 0)
                { // 商品为空显示图片
                    convertView = initShopGoodNullView(convertView);
                }
            }
            return convertView;
        }
        
        /**
         * 商品为空时的提示视图
         * 
         * @param convertView
         * @return
         */
        private View initShopGoodNullView(View convertView)
        {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.view_shop_good_null, null);
            Log.i("lihe", convertView == null ? "true" : "false");
            mShopGoodNullView = new ShopGoodNullView();
            mShopGoodNullView.ll_null_add = (LinearLayout) convertView
                    .findViewById(R.id.ll_null_add);
            mShopGoodNullView.ll_null = (LinearLayout) convertView
                    .findViewById(R.id.ll_null_good);
            mShopGoodNullView.ll_null_add.setVisibility(View.VISIBLE);
            mShopGoodNullView.ll_null.setVisibility(View.GONE);
            
            String addinfo = getString(R.string.myshop_add_info);
            mShopGoodNullView.tv_add_info = (TextView) convertView
                    .findViewById(R.id.tv_add_info);
            FontManager.setFont(mShopGoodNullView.tv_add_info, mContext,
                    "fonts/zhunyuan.ttf");
            mShopGoodNullView.tv_add_info.setText(addinfo);
            return convertView;
        }
        
        /**
         * 显示头部
         * 
         * @param convertView
         * @return
         */
        private View initViewMyShop(View convertView)
        {
            if (convertView == null || !isTypeCorrect(convertView, 0))
            {
                myShopView = new MyShopView();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.view_myshop_header, null);
                
                myShopView.nameTextView = (TextView) convertView
                        .findViewById(R.id.shopname);
                FontManager.setFont(myShopView.nameTextView, mContext,
                        "fonts/zhunyuan.ttf");
                myShopView.logo = (ImageView) convertView
                        .findViewById(R.id.logo);
                

                myShopView.ll_header_add = (LinearLayout) convertView
                        .findViewById(R.id.ll_header_add);
                myShopView.ll_ownerinfo = (LinearLayout) convertView
                        .findViewById(R.id.ll_ownerinfo);
                myShopView.ll_header_shareshop = (LinearLayout) convertView
                        .findViewById(R.id.ll_header_shareshop);
                myShopView.ll_header_filter = (LinearLayout) convertView
                        .findViewById(R.id.ll_header_filter);
                
                myShopView.tv_header_add = (TextView) convertView
                        .findViewById(R.id.tv_header_add);
                myShopView.tv_header_shareshop = (TextView) convertView
                        .findViewById(R.id.tv_header_shareshop);
                myShopView.tv_header_filter = (TextView) convertView
                        .findViewById(R.id.tv_header_filter);
                myShopView.img_shop_bg = (ImageView) convertView
                        .findViewById(R.id.img_shop_bg);
                
                myShopView.img_header_add = (ImageView) convertView
                        .findViewById(R.id.img_header_add);
                myShopView.img_header_filter = (ImageView) convertView
                        .findViewById(R.id.img_header_filter);
                myShopView.img_header_shareshop = (ImageView) convertView
                        .findViewById(R.id.img_header_shareshop);
                
                FontManager.setFont(myShopView.tv_header_add, mContext,
                        "fonts/zhunyuan.ttf");
                FontManager.setFont(myShopView.tv_header_message, mContext,
                        "fonts/zhunyuan.ttf");
                FontManager.setFont(myShopView.tv_header_shareshop, mContext,
                        "fonts/zhunyuan.ttf");
                FontManager.setFont(myShopView.tv_header_filter, mContext,
                        "fonts/zhunyuan.ttf");
                // Tagging the header as type 0 keeps `addViewShopGood` from reusing it as a
                // product row.
                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_MyShop;
                convertView.setTag(tag);
            }
            // Logged in: any missing key throws before the name, logo or click listeners are set,
            // so the header stays unbound and its buttons do nothing.
            if (LoginLogoutAction.isLoginSuccess())
            {
                try
                {
                    storeName = myShopJson.getString("storeName");
                    storeLogo = myShopJson.getString("storeLogo");
                    Log.i("zzzz","storeLogo:"+storeLogo);
                    storeUrl = myShopJson.getString("storeUrl");
                    storeId = myShopJson.getInt("id");
                    myShopView.nameTextView.setText(storeName);
                    DisplayImageOptions options;
                    options = UILApplication.setOptions();
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // Loads the logo asynchronously with the shared display options.
                    imageLoader.displayImage(storeLogo, myShopView.logo,
                            options);
                    myShopView.ll_header_add.setOnClickListener(clickListener);
                    myShopView.ll_ownerinfo.setOnClickListener(clickListener);
                    myShopView.ll_header_shareshop
                            .setOnClickListener(clickListener);
                    myShopView.ll_header_filter
                            .setOnClickListener(clickListener);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, e.toString());
                }
            }
            else
            {
                // Logged out: shows the launcher icon and no name, and attaches no click
                // listeners.
                myShopView.logo.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_launcher));
                myShopView.nameTextView.setText("");
            }
            return convertView;
        }
        
        // 显示两个图片
        private View addViewShopGood(View convertView, int position)
        {
            GoodItemView itemView;
            
            // Only a view tagged as a product row is reused; a header or placeholder view gets a
            // fresh inflation.
            if (convertView != null && isTypeCorrect(convertView, 1))
            {
                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = tag.itemView;
            }
            else
            {
                itemView = new GoodItemView();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_myshop_product2, null);
                
                /* 左边图片初始化 */
                
                itemView.ll_goods_main_left = (LinearLayout) convertView
                        .findViewById(R.id.ll_goods_main_left);
                itemView.tv_goods_name_left = (TextView) convertView
                        .findViewById(R.id.tv_sort_good_left);
                FontManager.setFont(itemView.tv_goods_name_left, mContext,
                        "fonts/xiyuan.ttf");
                itemView.iv_image_left = (ImageView) convertView
                        .findViewById(R.id.iv_sort_good_left);
                itemView.img_quan_left = (ImageView) convertView
                        .findViewById(R.id.img_quan_left);
                itemView.progressBar_left = (ProgressBar)convertView.findViewById(R.id.progress_left);
                itemView.tv_price_left = (TextView) convertView
                        .findViewById(R.id.tv_price_left);
                FontManager.setFont(itemView.tv_price_left, mContext,
                        "fonts/xiyuan.ttf");
                itemView.tv_rebates_left = (TextView) convertView
                        .findViewById(R.id.tv_rebates_left);
                FontManager.setFont(itemView.tv_rebates_left, mContext,
                        "fonts/xiyuan.ttf");
                itemView.ll_goods_main_sale_left = (LinearLayout) convertView
                        .findViewById(R.id.ll_goods_main_sale_left);
                itemView.ll_delete_left = (LinearLayout) convertView
                        .findViewById(R.id.ll_shop_good_delete_left);
                itemView.ll_shop_good_share_left = (LinearLayout) convertView
                        .findViewById(R.id.ll_shop_good_share_left);
                
                /* 右边图片初始化 */
                
                itemView.ll_goods_main_right = (LinearLayout) convertView
                        .findViewById(R.id.ll_goods_main_right);
                itemView.tv_goods_name_right = (TextView) convertView
                        .findViewById(R.id.tv_sort_good_right);
                FontManager.setFont(itemView.tv_goods_name_right, mContext,
                        "fonts/xiyuan.ttf");
                itemView.iv_image_right = (ImageView) convertView
                        .findViewById(R.id.iv_sort_good_right);
                itemView.img_quan_right = (ImageView) convertView
                        .findViewById(R.id.img_quan_right);
                itemView.progressBar_right = (ProgressBar)convertView.findViewById(R.id.progress_right);
                itemView.tv_price_right = (TextView) convertView
                        .findViewById(R.id.tv_price_right);
                FontManager.setFont(itemView.tv_price_right, mContext,
                        "fonts/xiyuan.ttf");
                itemView.tv_rebates_right = (TextView) convertView
                        .findViewById(R.id.tv_rebates_right);
                FontManager.setFont(itemView.tv_rebates_right, mContext,
                        "fonts/xiyuan.ttf");
                itemView.ll_goods_main_sale_right = (LinearLayout) convertView
                        .findViewById(R.id.ll_goods_main_sale_right);
                itemView.ll_delete_right = (LinearLayout) convertView
                        .findViewById(R.id.ll_shop_good_delete_right);
                itemView.ll_shop_good_share_right = (LinearLayout) convertView
                        .findViewById(R.id.ll_shop_good_share_right);
                
                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_Pro;
                tag.itemView = itemView;
                convertView.setTag(tag);
            }
            // Each `getString` throws if its key is missing, even where the value is discarded.
            // That skips the rest of the binding, so a recycled row can keep the previous
            // product's text.
            try
            {
                JSONObject json = productJsonArray.getJSONObject(position);
                
                //是否启用E券
                if(json.has("IsEnableUseECoupon") && json.getInt("IsEnableUseECoupon") == 1){
                	itemView.img_quan_left.setVisibility(View.VISIBLE);
                }else{
                	itemView.img_quan_left.setVisibility(View.GONE);
                }
 
                String productName = json.getString("productName");
                json.getString("stock");
                String rebates = json.getString("rebates");
                json.getString("url");
                String productImage = json.getString("productImage_300_300");
                json.getString("productDescription");
                json.getString("id");
                String productPrice = json.getString("productPrice");
                json.getString("Superb");
                
                DisplayImageOptions options;
                options = UILApplication.setOptions();
                ImageLoader imageLoader = ImageLoader.getInstance();
                
                // Final copy so the anonymous image listeners can reach this row's progress bars.
                final GoodItemView view1 = itemView;
                imageLoader.displayImage(productImage, itemView.iv_image_left, options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                view1.progressBar_left.setProgress(0);
                                view1.progressBar_left.setVisibility(View.VISIBLE);
                            }
                            
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                view1.progressBar_left.setVisibility(View.GONE);
                            }
                            
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                view1.progressBar_left.setVisibility(View.GONE);
                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                // Converts the downloaded bytes to a percentage. Example: 150 of
                                // 600 bytes → round(25.0) = 25.
                                view1.progressBar_left.setProgress(Math.round(100.0f * current / total));
                            }
                        });
                
                itemView.tv_goods_name_left.setText(productName);
                itemView.tv_price_left.setText(getString(R.string.common_money_unit)
                        + productPrice);
                itemView.tv_rebates_left.setText(StringUtils.buildRebateString(mContext, rebates));
                // Each clickable part carries its product index as its tag, and `clickListener`
                // parses it back into `pop_index`.
                itemView.ll_delete_left.setOnClickListener(clickListener);
                itemView.ll_shop_good_share_left.setTag(position);
                itemView.ll_shop_good_share_left.setOnClickListener(clickListener); 
                itemView.ll_goods_main_sale_left.setOnClickListener(clickListener);
                itemView.ll_goods_main_sale_left.setTag(position);
                itemView.ll_delete_left.setTag(position);
                
                // Hides the right half when the left product is the last one. Example: five
                // products, row 3 has `position` 4, and 5 − 1 ≤ 4 holds, so the right half is
                // hidden.
                if (productJsonArray.length() - 1 <= position)
                {
                    itemView.ll_goods_main_sale_right.setVisibility(View.GONE);
                }
                else
                {
                    // The right product's index is one past the left's, and its tags below carry
                    // `position + 1`.
                    JSONObject json1 = productJsonArray.getJSONObject(position +1);
                    
                    //是否启用E券
                    if(json1.has("IsEnableUseECoupon") && json1.getInt("IsEnableUseECoupon") == 1){
                    	itemView.img_quan_right.setVisibility(View.VISIBLE);
                    }else{
                    	itemView.img_quan_right.setVisibility(View.GONE);
                    }
                    
                    itemView.ll_goods_main_sale_right.setVisibility(View.VISIBLE);
                    
                    String productName1 = json1.getString("productName");
                    json1.getString("stock");
                    String rebates1 = json1.getString("rebates");
                    json1.getString("url");
                    String productImage1 = json1.getString("productImage_300_300");
                    json1.getString("productDescription");
                    json1.getString("id");
                    String productPrice1 = json1.getString("productPrice");
                    json1.getString("Superb");
                    
                    itemView.iv_image_right.setTag(productImage1);
                    imageLoader.displayImage(productImage1, itemView.iv_image_right, options,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    view1.progressBar_right.setProgress(0);
                                    view1.progressBar_right.setVisibility(View.VISIBLE);
                                }
                                
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    view1.progressBar_right.setVisibility(View.GONE);
                                }
                                
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    view1.progressBar_right.setVisibility(View.GONE);
                                }
                            }, new ImageLoadingProgressListener() {
                                @Override
                                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                    view1.progressBar_right.setProgress(Math.round(100.0f * current / total));
                                }
                            });
                    
                    itemView.tv_goods_name_right.setText(productName1);
                    itemView.tv_price_right.setText(getString(R.string.common_money_unit)
                            + productPrice1);
                    itemView.tv_rebates_right.setText(StringUtils.buildRebateString(mContext, rebates1));
                    itemView.ll_delete_right.setOnClickListener(clickListener);
                    itemView.ll_shop_good_share_right.setTag(position + 1);
                    itemView.ll_shop_good_share_right.setOnClickListener(clickListener);                    
                    itemView.ll_goods_main_sale_right.setOnClickListener(clickListener);
                    itemView.ll_goods_main_sale_right.setTag(position + 1);
                    itemView.ll_delete_right.setTag(position + 1);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return convertView;
        }
        
    }
    
    /**
     * 获取店铺信息任务
     * 
     */
    private void getStoreTask()
    {
        if (getStoreTask == null)
        {
            Log.i("lihe", "getStoreTask:");
            ProgressDialogOperate.showProgressDialog(mContext, handler);
            getStoreTask = new GetStoreTask(handler, mContext);
            String[] par = new String[] {};
            getStoreTask.execute(par);
        }
    }
    
    /**
     * Releases view backgrounds and stops tasks. The static `instance` is cleared only if it still
     * points here, so a newer screen is not lost. All steps share one try, so an exception stops
     * the remaining ones; `System.gc()` still runs from the finally block.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (instance == this)
        {
            instance = null;
        }
        try
        {
            for (int i = 0; i < actualListView.getChildCount(); i++)
            {
                View v = actualListView.getChildAt(i);
                destroyView(v.findViewById(R.id.iv_image));
                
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
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            System.gc();
        }
    }
    
    /**
     * 刷新
     */
    public void refresh()
    {
        String[] par = { String.valueOf(9), String.valueOf(1),
				"", String.valueOf(0) };
		getStoreProductListTask = new GetStoreProductListAsyncTask(
				handler, mContext);
		getStoreProductListTask.execute(par);
    }
    /**
     * 释放当前View背景
     */
    @Override
    protected void destroyView(View v)
    {
        try
        {
            if (null == v)
                return;
            Drawable d = v.getBackground();
            if (null != d)
            {
                d.setCallback(null);
                v.destroyDrawingCache();
                v.setBackgroundDrawable(null);
                v.setBackgroundResource(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 释当放所有View背景
     */
    private void destroyValue()
    {
        try
        {
            stopAllTask();
            destroyView(img_top);
            for (int i = 0; i < actualListView.getChildCount(); i++)
            {
                View v = actualListView.getChildAt(i);
                if (v != null)
                {
                    ItemTag tag = (ItemTag) v.getTag();
                    
                    if (tag != null && tag.type == 1)
                    {
                        destroyView(v.findViewById(R.id.iv_sort_good));
                        destroyView(v.findViewById(R.id.ll_shop_good_share));
                        v.destroyDrawingCache();
                    }
                }
            }
            destroyView(myShopView.logo);
            // 停止任务
            stopAllTask();
            getResources().flushLayoutCache();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            System.gc();
        }
    }
    
    /**
     * 停止任务
     */
    private void stopAllTask()
    {
        ProgressDialogOperate.dismissProgressDialog();
        if (getStoreTask != null)
        {
            getStoreTask.cancel(true);
            getStoreTask = null;
        }
        if (getStoreProductListTask != null)
        {
            getStoreProductListTask.cancel(true);
            getStoreProductListTask = null;
        }
        if (deleteProductAsyncTask != null)
        {
            deleteProductAsyncTask.cancel(true);
            deleteProductAsyncTask = null;
        }
    }
    
    /**
     * Replaces, rather than appends to, the product list with the "Data" array, resets the page to
     * 1 and redraws.
     */
    private void onGetStoreProductListSuccess(JSONObject jsonObject)
            throws JSONException
    {
        this.page = 1;
        productJsonArray = jsonObject.getJSONArray("Data");
        
        addListview();
        
        if (getStoreProductListTask != null)
        {
            getStoreProductListTask = null;
            sharedPreferencesHelper.putStringValue("StoreProduct",
                    productJsonArray.toString());
        }
        
    }
    
    /**
     * Receives every task result. When `msg.obj` is set, its text is parsed as a JSON object. A
     * JSONException from parsing or from any case shows the timeout toast, stops all tasks and
     * ends the pull animation.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            JSONObject jsonObject = null;
            try
            {
                if (msg.obj != null)
                {
                    jsonObject = new JSONObject(msg.obj.toString());
                }
                Log.i(TAG, "msg.what=" + msg.what);
                switch (msg.what)
                {
                    // Network error: hides the dialog, tells the user, cancels outstanding tasks
                    // and ends any pull animation so the list can be pulled again.
                    case 0: /*网络错误*/
                        ProgressDialogOperate.dismissProgressDialog();
                        Toast.makeText(mContext, getString(R.string.common_network_timeout),
                                Toast.LENGTH_SHORT).show();
                        stopAllTask();
                        ll_pullview.onRefreshComplete();
                        break;
                    // Same cleanup as case 0, but without a toast.
                    case 155: /*网络错误*/
                        ProgressDialogOperate.dismissProgressDialog();
                        stopAllTask();
                        ll_pullview.onRefreshComplete();
                        break;
                    // Category list result, which is stored for the category menu.
                    case 72: /* 商品类别 */
                        ProgressDialogOperate.dismissProgressDialog();
                        getTodayRecommendListSuccess(jsonObject);
                        break;
                    // Append result, used for loading more items. "Data" being the text "null" or
                    // empty means no more items, so the page number is taken back. Example: the
                    // request for page 3 returns nothing → page is back to 2, and the next pull-up
                    // asks for 3 again.
                    case 80: /* 追加商品列表 */
                        ProgressDialogOperate.dismissProgressDialog();
                        getStoreProductListTask = null;
                        try
                        {
                            if (jsonObject.getString("Data").equalsIgnoreCase("null") || jsonObject.getString("Data").equals(""))
                            {
                                page--;
                                Toast.makeText(mContext, getString(R.string.addgoods_nomore_goods), Toast.LENGTH_SHORT).show();
                                ll_pullview.onRefreshComplete();
                                
                            }else{
                                
                                JSONArray j = jsonObject.getJSONArray("Data");
                                Log.i(TAG, "REFRASH_STOREPRODUCTLIST_SUCCESS.length()"+j.length());
                                if(j.length() > 0){
                                    int index = productJsonArray.length();
                                    for(int i = 0;i < j.length();i++){
                                        // An item is skipped when its JSON text already appears in
                                        // the serialized array, so a page that overlaps the
                                        // previous one adds no duplicates.
                                        if(!productJsonArray.toString().contains(j.get(i).toString())){
                                            productJsonArray.put(index,j.get(i));
                                            index ++;
                                        }
                                        
                                    }
                                    
                                    addListview();
                                    ll_pullview.onRefreshComplete();
                                }else{
                                    page--;
                                    Toast.makeText(mContext, getString(R.string.addgoods_nomore_goods), Toast.LENGTH_SHORT).show();
                                    ll_pullview.onRefreshComplete();
                                }
                                
                            }
                            
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(mContext, getString(R.string.CkGoods_refresh_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // No break: after clearing the store state, this case continues into case 78
                    // and reads "Data" from the same message.
                    case 1015: /* 获取店铺信息失败，随后按商品列表结果处理 */
                        isNeedRefreshMyShop = false;
                        getStoreTask = null;
                        ProgressDialogOperate.dismissProgressDialog();
                    // Full list result. It replaces the list, or empties it and shows the server's
                    // "Message" when "Data" is the text "null" or empty. Open filter menus are
                    // closed, since the sort or category choice has now been applied.
                    case 78: /* 商品列表 */
                        getStoreProductListTask = null;
                        
                        ProgressDialogOperate.dismissProgressDialog();
                        if (null != pwGoodCtgLeftMenu && pwGoodCtgLeftMenu.isShowing())
                        {
                            dismissGoodsFilterDropMenu();
                        }
                        
                        if (!jsonObject.getString("Data").equalsIgnoreCase("null") && jsonObject.getString("Data").length() > 0)
                        {
                            onGetStoreProductListSuccess(jsonObject);
                        }
                        else
                        {
                            productJsonArray = new JSONArray();
                            adapter.notifyDataSetChanged();
                            String message = jsonObject.getString("Message");
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                        
                        ll_pullview.onRefreshComplete();
            
                        break;
                    // Both codes are handled as the delete result.
                    case 40:
                    case 170:
                        
                        onDeleteProduct(jsonObject);
                        break;
                    // Store info result. If `isNeedRefreshMyShop` was set, the list request was
                    // already started before this store request, so only the flag is cleared;
                    // otherwise the list is requested now.
                    case 15: /* 店铺信息 */
                        ProgressDialogOperate.dismissProgressDialog();
                        getStoreTask = null;
                        getSavedStoreInfo();
                        adapter.notifyDataSetChanged();
                        
                        if (isNeedRefreshMyShop)
                        {
                            isNeedRefreshMyShop = false;
                        }
                        else
                        {
                            getProductListTask(null);
                        }
                        break;
                    // Opens the category menu beside the filter menu.
                    case 111:
                        showCategory(TYPE_MYSHOP_CATEGORY);
                        
                        break;
                    // Cases 88 to 94 are sort choices from the filter menu. Each one records an
                    // analytics click and then re-queries with that sort.
                    case 88:
                        insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "排序_by-综合排序");
                        getMyshopList();
                        break;
                    case 89:
                        insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "排序_by-销量");
                        getMySalesList();
                        break;
                    case 90:
                        insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "排序_by-返利");
                        getRebatesList();
                        break;
                    case 93:
                        insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "排序_by-上架时间");
                        getAddtimeList();
                        break;
                    case 94:
                        insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "排序_by-价格");
                        getPriceList();
                        break;
                    default:
                        break;
                }
            }
            catch (JSONException e)
            {
                Log.i("zzzz","e:"+e.toString());
                Toast.makeText(mContext, getString(R.string.common_network_timeout),
                        Toast.LENGTH_SHORT).show();
                stopAllTask();
                ll_pullview.onRefreshComplete();
                e.printStackTrace();
            }
            
        }
    };
    
    /**
     * 商品类别菜单回调
     */
    Handler typeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                switch (msg.what)
                {
                    case 0: /*网络错误*/
                        Toast.makeText(mContext, getString(R.string.common_network_timeout),
                                Toast.LENGTH_SHORT).show();
                        stopAllTask();
                        break;
                    case 108: /* 选中类别 */
                        if (null != pwGoodCtgLeftMenu && pwGoodCtgLeftMenu.isShowing())
                        {
                            dismissGoodsFilterDropMenu();
                        }
                        page = 1;
                        sort = 9;
                        if (msg.arg1 == TYPE_MYSHOP_CATEGORY)
                        {
                            lastSelectLeftMenu = mContext.getString(R.string.myshop_type);
                            lastMyShopTypeMenu = new JSONObject(msg.obj.toString());
                            insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop),
                                    "排序_by_类别-" + lastMyShopTypeMenu.getString("Name"));
                            getProductListTask(lastMyShopTypeMenu.getString("Id"));
                        }
                        break;
                    case 155:
                        stopAllTask();
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(mContext, getString(R.string.common_network_timeout),
                        Toast.LENGTH_SHORT).show();
                stopAllTask();
            }
        }
    };
    
    /**
     * Every click first needs a logged-in user, including back; otherwise the login dialog is
     * shown instead. Product buttons carry their index in the tag, which sets `pop_index` before
     * the action runs.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        public void onClick(View v)
        {
            if (!LoginLogoutAction.isLoginSuccess())
            {
                LoginLogoutAction.showLoginDialog(mContext);
            }
            else
            {
                switch (v.getId())
                {
                    case R.id.ll_back:
                        finish();
                        break;
                    // Scrolls the wrapper and the inner list back to the header row.
                    case R.id.img_top:
                        ll_pullview.scrollTo(0, 0);
                        actualListView.setSelection(0);
                        break;
                    case R.id.ll_header_filter:
                        showGoodsLeftCtgPopList(myShopView.ll_header_filter);
                        break;
                    // Opens goods selection for this store. SINGLE_TOP reuses an instance already
                    // on top of the stack.
                    case R.id.ll_header_add:// 加号跳转
                        insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "选货");
                        Intent intent = new Intent(mContext,
                                AddNewGoodsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("addgoods", 2);
                        intent.putExtra("storeId", storeId);
                        startActivity(intent);
                        break;
                    case R.id.ll_header_shareshop:// 分享店铺
                        // The saved store JSON is read only for the analytics label. If it cannot
                        // be parsed, the share still runs.
                        String jo = sharedPreferencesHelper.getStringValue("myshop");
                        try {
                            JSONObject storeJson = new JSONObject(jo);
                            insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "分享_shop-"+storeJson.getString("storeName"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        SharePlatformUtil.onShareShop(mContext);
                        break;
                    case R.id.ll_ownerinfo:
                        Intent intentEditShop = new Intent(mContext,
                                EditShopActivity.class);
                        startActivity(intentEditShop);
                        break;
                    case R.id.ll_shop_good_share:
                    case R.id.ll_shop_good_share_left:
                    case R.id.ll_shop_good_share_right:
                        // Tags are set as integers in `addViewShopGood`, so converting to text and
                        // parsing back gives the same index.
                        pop_index = Integer.parseInt(v.getTag().toString());
                        try
                    {
                    
                    JSONObject json = productJsonArray
                        .getJSONObject(pop_index);
                    insertCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "分享_product-"+json.getString("id"));
                    SharePlatformUtil.onShareGoods(mContext, json);
                    
                }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                        break;
                    
                    case R.id.ll_shop_good_delete:
                    case R.id.ll_shop_good_delete_left:
                    case R.id.ll_shop_good_delete_right:
                        // Sets the target before `onDelete`, which reads `pop_index`.
                        pop_index = Integer.parseInt(v.getTag().toString());
                        onDelete();
                        break;
                        
                    case R.id.ll_goods_main:
                    case R.id.ll_goods_main_left:
                    case R.id.ll_goods_main_sale_left:
                    case R.id.ll_goods_main_sale_right:
                    case R.id.ll_goods_main_right:
                        // Sets the target before `onPreview`, which reads `pop_index`.
                        pop_index = Integer.parseInt(v.getTag().toString());
                        onPreview();
                        break;
                }
            }
        }
    };
    
    /**
     * JSON后显示消息列表
     * 
     * @throws JSONException
     */
    public void addListview() throws JSONException
    {
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Null before any `onCreate` and after the registered screen is destroyed.
     */
    public static MyShopActivity getInstance()
    {
        return instance;
    }
    
    private int getStroeID()
    {
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        String id = sharedPreferencesHelper.getStringValue("storeid");
        return Integer.parseInt(id);
    }
    
    /**
     * 获取手机设备信息
     * 
     * @return
     */
    private String getDeviceInfo()
    {
        String deinfo = "";
        try
        {
            MyDeviceInfo myDeInfo = new MyDeviceInfo();
            myDeInfo.driver_version = DeviceInfo.getAndroidVersion();
            myDeInfo.board = DeviceInfo.getBoard();
            myDeInfo.fingerprint = DeviceInfo.getFingerprint();
            myDeInfo.imei = DeviceInfo.getIMEI(mContext);
            myDeInfo.internalModel = DeviceInfo.getInternalModel();
            myDeInfo.manufacturer = DeviceInfo.getManufacturer();
            myDeInfo.model = DeviceInfo.getModel();
            myDeInfo.operatorCode = DeviceInfo.getOperatorCode(mContext);
            myDeInfo.operatorName = DeviceInfo.getOperatorName(mContext);
            myDeInfo.version = DeviceInfo.getVersion();
            myDeInfo.versionName = DeviceInfo.getVersionName(mContext);
            myDeInfo.wifiMacs = DeviceInfo.getWifiMac(mContext);
            myDeInfo.installedPakages = "";
            deinfo = myDeInfo.toJson().toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return deinfo;
    }
    
    /**
     * True only for a non-null view whose `ItemTag` type matches. Every tag this adapter sets is
     * an `ItemTag`, so the cast holds for recycled list rows.
     */
    private boolean isTypeCorrect(View convertView, int type)
    {
        if (convertView == null)
        {
            return false;
        }
        else if (convertView.getTag() == null)
        {
            return false;
        }
        else
        {
            ItemTag tag = (ItemTag) convertView.getTag();
            if (tag.type == type)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    
    private class EmptyListAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return 0;
        }
        
        public Object getItem(int item)
        {
            return null;
        }
        
        public long getItemId(int position)
        {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            return null;
        }
    }
    
    /**
     * Reloads by add time and clears the goods flag afterwards. As in `onResume`, while the flag
     * is set the request sends direction 0.
     */
    public void clearCache()
    {
        getAddtimeList();
        isNeedRefreshMyGoods = false;
    }
    
    /**
     * 获取商品列表
     * 
     * @param categoryid
     */
    private void getProductListTask(String categoryid)
    {
        if (this.getStoreProductListTask == null)
        {
            // A dialog already shown by the caller, as in `onDelete`, is kept rather than shown
            // twice.
            if (!ProgressDialogOperate.isShowing())
            {
                ProgressDialogOperate.showProgressDialog(mContext, handler);
            }
            // A pending goods refresh always asks for direction 0, whatever the last toggle was.
            if (isNeedRefreshMyGoods)
            {
                sequence = 0;
            }
            String[] par = { String.valueOf(sort), String.valueOf(page),
                    keyword, categoryid, String.valueOf(sequence)};
            
            for(int i = 0;i < par.length;i++){
                Log.i("lihe", "parms:"+par[i]);
            }
            this.getStoreProductListTask = new GetStoreProductListAsyncTask(handler,
                    mContext);
            getStoreProductListTask.execute(par);
            // Starts the store refresh only after the list request, so case 15 knows the list is
            // already loading when it sees the flag.
            if (isNeedRefreshMyShop)
            {
                getStoreTask();
            }
        }
        
    }
    
    /**
     * 初始化View
     */
    private void initView()
    {        
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setVisibility(View.VISIBLE);
        ll_back.setOnClickListener(clickListener);
        tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        tv_top_title.setText(R.string.fragment_myinfo_my_shop);
        img_top = (ImageView) findViewById(R.id.img_top);
        img_top.setVisibility(View.GONE);
        // 初始化排序
        lastSelectLeftMenu = mContext.getString(R.string.myshop_addtime);
        img_top.setOnClickListener(clickListener);
        getSavedStoreInfo();
        ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_fragshop_good_list);
        // BOTH enables pull-down to reload page 1 and pull-up to load the next page.
        ll_pullview.setMode(PullToRefreshBase.Mode.BOTH);
        ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
            {
                try
                {
                    page = 1;
                    // In category mode the active "Id" is sent; `lastMyShopTypeMenu` is non-null
                    // whenever `sort` is 9. These requests are built here with four values,
                    // without the direction, instead of going through `getProductListTask`.
                    if (sort == 9)
                    {
                        String[] par = { String.valueOf(sort),
                                String.valueOf(page), keyword,
                                lastMyShopTypeMenu.getString("Id") };
                        getStoreProductListTask = new GetStoreProductListAsyncTask(
                                handler, mContext);
                        getStoreProductListTask.execute(par);
                    }
                    else
                    {
                        
                        String[] par = { String.valueOf(sort),
                                String.valueOf(page), keyword, null };
                        getStoreProductListTask = new GetStoreProductListAsyncTask(
                                handler, mContext);
                        getStoreProductListTask.execute(par);
                    }
                    
                }
                catch (Exception ex)
                {
                    Log.i("lihe", "异常：" + ex.toString());
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                try
                {
                    // Advances to the next page before the request. Example: page 2 → asks for
                    // page 3, which case 80 takes back if nothing new arrives.
                    page++;
                    if (sort == 9)
                    {
                        Log.i("lihe",
                                "lastMyShopTypeMenu:"
                                        + String.valueOf(lastMyShopTypeMenu));
                        String[] par = { String.valueOf(sort),
                                String.valueOf(page), keyword,
                                lastMyShopTypeMenu.getString("Id") };
                        getStoreProductListTask = new GetStoreProductListAsyncTask(
                                handler, mContext);
                        getStoreProductListTask.execute(par);
                    }
                    else
                    {
                        
                        String[] par = { String.valueOf(sort),
                                String.valueOf(page), keyword, null };
                        getStoreProductListTask = new GetStoreProductListAsyncTask(
                                handler, mContext);
                        getStoreProductListTask.execute(par);
                    }
                    
                }
                catch (Exception ex)
                {
                    Log.i("lihe", "异常：" + ex.toString());
                    ex.printStackTrace();
                }
            }
        });
        // The adapter, context menu and scroll listener go on the inner `ListView`, not on the
        // pull wrapper.
        actualListView = ll_pullview.getRefreshableView();
        registerForContextMenu(actualListView);
        adapter = new MyListAdapter();
        actualListView.setAdapter(adapter); // Assign the adapter
        actualListView.setFocusable(false);
        actualListView.setOnScrollListener(scrollListener);
        adapter.notifyDataSetChanged();
    }
    /**
     * Reloads `myShopJson` from the "myshop" preference when logged in. A parse failure keeps the
     * previous object.
     */
    private void getSavedStoreInfo()
    {
        if (LoginLogoutAction.isLoginSuccess())
        {
            String json = sharedPreferencesHelper.getStringValue("myshop");
            try
            {
                myShopJson = new JSONObject(json);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Last scroll state from the scroll listener.
     */
    int viewStatus = 0;
    
    /**
     * Any scroll state change closes the drop menus so they do not float over moving rows. The
     * back-to-top button is hidden while the header is the first visible row.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            viewStatus = scrollState;
            if (null != pwGoodCtgLeftMenu && pwGoodCtgLeftMenu.isShowing())
            {
                dismissGoodsFilterDropMenu();
            }
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount)
        {
            // 离开顶部后显示回到顶部按钮
            if (firstVisibleItem < 1)
            {
                img_top.setVisibility(View.GONE);
            }
            else
            {
                img_top.setVisibility(View.VISIBLE);
            }
        }
    };
    
    /**
     * 获取初始化数据
     * 
     */
    public void initValue()
    {
        if (LoginLogoutAction.isLoginSuccess())
        {
            img_top.setBackgroundResource(R.drawable.ic_top);
            img_top.setVisibility(View.GONE);
            getSavedStoreInfo();
            String list = sharedPreferencesHelper.getStringValue("category_data");
            if(list == null){
                insertCodeLoading(getString(R.string.fragment_myinfo_my_shop)+"加载");
                runGetCategoryTask();
            }
            if (productJsonArray == null || productJsonArray.length() == 0)
            {
                getProductListTask(null);
                isNeedRefreshMyGoods = false;
            }else{
                // A non-empty list is re-sorted by add time only when both flags are set;
                // otherwise the current rows are redrawn.
                if (isNeedRefreshMyGoods && TAG_VISIBLE)
                {
                    getAddtimeList();
                    isNeedRefreshMyGoods = false;
                }else{
                    actualListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    ll_pullview.onRefreshComplete();
                }
            }
            
        }
        else
        {
            LoginLogoutAction.showLoginDialog(mContext);
            productJsonArray = new JSONArray();
            myShopJson = new JSONObject();
            actualListView.setAdapter(adapter); // Assign the adapter
            adapter.notifyDataSetChanged();
            ll_pullview.onRefreshComplete();
        }
    }
    
    /**
     * Tags the analytics event with the stored user value before recording the click.
     */
    private void insertCodeOnClick(String title,String decrip){
        InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
        InsertCodeUtil.insertCodePageOnClick(title,decrip);
    }
    
    /**
     * Same customer tagging as `insertCodeOnClick`, but records a page-load event.
     */
    private void insertCodeLoading(String str){
        InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
        InsertCodeUtil.insertCodePageLoading(str);
    }
    
    /**
     * Starts the category fetch unless one is outstanding. Its result arrives at `handler` case
     * 72, which nulls the field again.
     */
    private void runGetCategoryTask()
    {
        if (getCategoryTask == null)
        {
            getCategoryTask = new GetCategoryTask(mContext, handler);
            String[] par = new String[2];
            par[0] = "0";
            par[1] = "0";
            getCategoryTask.execute(par);
        }
    }
    /**
     * Caches the category array under "category_data" for `showCategory` only when ResultCode is
     * "1000" and "Data" is present and not the text "null". Otherwise it shows the server message
     * and ends any pull animation.
     */
    private void getTodayRecommendListSuccess(JSONObject value)
    {
        getCategoryTask = null;
        try
        {
            if (value.getString("ResultCode").equals("1000")
                    && !value.getString("Data").equalsIgnoreCase("null")
                    && value.getString("Data").length() > 0)
            {
                JSONArray categoryJsonArray = value.getJSONArray("Data");
                sharedPreferencesHelper.putStringValue("category_data",categoryJsonArray.toString());

            }
            else
            {
                Toast.makeText(mContext,
                        value.getString("Message"),
                        Toast.LENGTH_SHORT).show();
                ll_pullview.onRefreshComplete();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
