/*
 * Shows a shop's related products as one list whose first row is a header with the shop's logo,
 * name, product and reseller counts, a favourite toggle and four sort buttons. Background tasks
 * are given the shared handler, which gets each result as a message whose what code picks the case
 * and whose obj holds JSON text; it then updates allJsonArray, the header views or the favourite
 * state. The adapter reads allJsonArray on every redraw, so each list case changes that array and
 * then calls notifyDataSetChanged. Paging lives in page and freshfrom: a sort tap restarts at page
 * 1, and a pull at the list's end asks for the next page, stepping back when that load fails or
 * comes back empty. The header row's views are copied into activity fields when first built, and
 * the handler and the sort code write into them from there.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.ExistsFavoriteJigouTask;
import com.talbevik.task.FavoritejigouTask;
import com.talbevik.task.GetProductLogoTask;
import com.talbevik.task.GetRelateProductTask;
import com.talbevik.task.GrainResellerCountTask;
import com.talbevik.task.UnfavoriteJigouTask;
import com.talbevik.util.Business;
import com.talbevik.util.Category;
import com.talbevik.util.Contents;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.StringUtils;
import com.talbevik.util.UILApplication;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 关联商品 */
public class RelateGoodsActivity extends FragmentActivity
{
    private String TAG = "lihe";
    private Context mContext = null;
    /**
     * Direction codes sent to the server as the last request parameter; sequence holds the current
     * one and starts ascending.
     */
    private int SEARCH_DESC = 0;
    private int SEARCH_ASC = 1;
    private int sequence = SEARCH_ASC;
    private TextView tvTopTitle = null;
    private LinearLayout ivSearch = null;
    private RelativeLayout topSearchBar = null;
    private EditText etSearchText = null;
    private ImageView ivSearchClear = null;
    private boolean isTopSearchBarShown = false;
    private int storeId = 0;
    private int item = 0;
    private LinearLayout ll_back;
    private LinearLayout ll_call;
    /**
     * Number of the last requested page; starts at 1, is raised by one before each pull-up load,
     * and is stepped back when that load fails or brings no items.
     */
    private int page = 1;

    /**
     * Request code passed to startActivityForResult when a product row is tapped.
     */
    private static final int RESULT_ADD_GOODS = 1;
    /**
     * Selects the parameters a pull-up load sends: FRESH_FROM_DEFAULT sends only page and shop id,
     * FRESH_FROM_Type also sends mSort and sequence; the other values have no case in onRefresh.
     */
    private static final int FRESH_FROM_DEFAULT = 1;
    private static final int FRESH_FROM_BUSINESS = 2;
    private static final int FRESH_FROM_CATEGORY = 3;
    private static final int FRESH_FROM_SEARCH = 4;
    private static final int FRESH_FROM_Type = 5;
    private int pop_index = 0;
    /**
     * Index in allJsonArray of the product row last tapped, read from that row's tag.
     */
    private int pop_index_for_addbackground = 0;

    public String productId = null;
    private MyListAdapter adapter = null;
    private String categoryParentName = null;
    private String busParentName = null;
    /**
     * Products shown in rows 1..n of the list; replaced on a first-page load or sort change and
     * appended to on a pull-up load, in each case inside the handler on the main thread.
     */
    private JSONArray allJsonArray = new JSONArray();

    private ArrayList<Business> business = null;
    private ArrayList<Category> category = null;

    private String addProID = null;
    private int freshfrom = FRESH_FROM_DEFAULT;
    private String searchText = null;
    /**
     * Sort code from SortType for the active sort, sent with every sorted request and every later
     * pull-up load.
     */
    private int mSort = 0;

    private boolean secdall = false;
    private boolean mTopSearch = false;

    private PullToRefreshListView ll_pullview;

    private LinearLayout ll_goods_listview;

    private Intent cbintent;

    private Button btn_category;
    private Button btn_search;
    private Button btn_business;

    private ImageView img_top;

    private Toast toast;
    private SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * Handles of started tasks; stopAllTask cancels the product-list, favourite and unfavourite
     * ones, and the favourite pair is set back to null when its result arrives so another request
     * can start.
     */
    private GetRelateProductTask getProductLibraryTask = null;
    private FavoritejigouTask favoritejigouTask = null;
    private UnfavoriteJigouTask unfavoriteJigouTask = null;
    private GrainResellerCountTask grainResellerCountTask = null;
    private ExistsFavoriteJigouTask existsFavoriteJigouTask = null;
    private GetProductLogoTask getProductLogoTask = null;

    int viewStatus = 0; //listView 当前状态
    private ListView actualListView = null;

    private String jgid; //店铺id
    private String jgName; //名称
    private String jgLogo;
    private String jgPhone;//店铺电话
    /**
     * Whether the shop is in the user's favourites; seeded from the intent extra, refreshed by the
     * exists check and flipped by the favourite and unfavourite results. The favourite button
     * reads it to pick which request to send.
     */
    private boolean isFavorite = false;
    /**
     * These point into the header row and stay null until the adapter first builds that row.
     */
    private ImageView iv_header = null;
    private ImageView iv_set_favourite = null;
    private TextView tv_shop_goods_num = null;
    private TextView tv_shop_resellers_num = null;




    /**
     * Order matters: the toast, context and preferences helper are used by the setup calls, and
     * initValue starts the network tasks only after initView has created the list and adapter,
     * because their results reach the adapter through the handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_relate_goods);
        // One toast is reused for every message: setText then show swaps its text instead of
        // stacking new toasts.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mContext = this;
        WebtrendsConfigurator.ConfigureDC(mContext);
        sharedPreferencesHelper = SharedPreferencesHelper
                .getInstance(mContext);
        initTitleBar();
        initView();
        initValue();
        changeFonts();
    }

    private void changeFonts() {
        // Applies the bundled font to the views under the content root at this point.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        FontManager.changeFonts(root, this, "fonts/xiyuan.ttf");
    }

    public void onResume()
    {
        super.onResume();
        // Reports this screen to the statistics service; paired with the call in onPause.
        StatService.onResume(this);
    }

    protected void onPause()
    {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Sets the title and wires the back and call buttons to mListener; the call button is wired
     * but starts hidden.
     */
    private void initTitleBar()
    {
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitle.setText(R.string.store_related);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(mListener);
        ll_back.setVisibility(View.VISIBLE);

        ll_call = (LinearLayout) findViewById(R.id.ll_call);
        ll_call.setVisibility(View.GONE);
        ll_call.setOnClickListener(mListener);
    }

    /**
     * Records the scroll state in viewStatus and shows the back-to-top button only once the header
     * has left the top, that is when firstVisibleItem is 1 or more.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            viewStatus = scrollState;
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount)
        {
            if (firstVisibleItem < 1){
                img_top.setVisibility(View.GONE);
            }else
                img_top.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Shared click handler for the title bar, back-to-top button and the header's sort and
     * favourite views. Each sort case updates currentSortID and sequence first, then redraws the
     * sort bar, then reloads, because both later steps read the new direction.
     */
    private View.OnClickListener mListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch(v.getId()){
                case R.id.img_top://点击到顶
                    ll_pullview.scrollTo(0,0);
                    // scrollTo resets the pull wrapper's own offset, and setSelection(0) brings
                    // row 0, the header, back to the top.
                    actualListView.setSelection(0);
                    break;
                case R.id.ll_back:
                    finish();
                    break;
                case R.id.tv_sales://销量
                    insertCodeOnClick(getString(R.string.store_related),"sort_by-sales");
                    changeSortTypeAndSequence(R.id.tv_sales);
                    setTextColor(R.id.tv_sales);
                    getProductLibraryBySort(SortType.sort_sales);
                    break;
                case R.id.tv_rebates://返利
                    changeSortTypeAndSequence(R.id.tv_rebates);
                    setTextColor(R.id.tv_rebates);
                    getProductLibraryBySort(SortType.sort_rebate);
                    break;
                case R.id.tv_time://时间
                    insertCodeOnClick(getString(R.string.store_related),"sort_by-time");
                    changeSortTypeAndSequence(R.id.tv_time);
                    setTextColor(R.id.tv_time);
                    getProductLibraryBySort(SortType.sort_time);
                    break;
                case R.id.tv_prices:
                    insertCodeOnClick(getString(R.string.store_related),"sort_by-prices");
                    changeSortTypeAndSequence(R.id.tv_prices);
                    setTextColor(R.id.tv_prices);
                    getProductLibraryBySort(SortType.sort_price);
                    break;
                case R.id.ll_set_favourite://收藏
                    // Asks for login first; once logged in, isFavorite decides whether the shop is
                    // added or removed.
                    if (!LoginLogoutAction.isLoginSuccess()) {
                        LoginLogoutAction.showLoginDialog(mContext);
                        break;
                    }

                    if (isFavorite){
                        runUnfavoriteJigouTask();
                    }else {
                        insertCodeOnClick(getString(R.string.store_related),"收藏"+"_storeName-"+jgName);
                        runFavoriteJigouTask();
                    }
                    break;
                case R.id.ll_call:
                    //拨打电话
                    Intent platformTelIntent = new Intent();
                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user; a null jgPhone gives the text tel:null.
                    platformTelIntent.setAction(Intent.ACTION_DIAL);
                    platformTelIntent.setData(Uri.parse("tel:"+jgPhone));
                    startActivity(platformTelIntent);
                    break;


            }
        }

        /**
         * 点击同一排序时切换正序和倒序，点击其他排序时重置为正序
         *
         * @param id
         */
        private void changeSortTypeAndSequence(int id) {
            // Example: tapping time twice gives ascending then descending; tapping prices next
            // makes prices current and resets to ascending. currentSortID starts at 0, so the
            // first tap on any button counts as a new sort.
            if (currentSortID == id) {//相同 切换排序
                if (sequence == SEARCH_ASC) {
                    sequence = SEARCH_DESC;
                } else {
                    sequence = SEARCH_ASC;
                }
            } else {
                currentSortID = id;
                sequence = SEARCH_ASC;
            }
        }

    };

    /**
     * Runs on the main thread. A non-null msg.obj is parsed as a JSON object; a null obj leaves jo
     * null, so cases that read jo throw and land in a catch that shows the timeout toast.
     * Exceptions outside the inner catches also stop all cancellable tasks.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.i(TAG, "msg.what=" + msg.what);
            try {
                JSONObject jo = null;
                if(msg.obj!=null){
                    jo = new JSONObject(msg.obj.toString());
                }
                switch (msg.what)
                {
                    // First-page result: the list is rebuilt from Data alone. Data that reads as
                    // the text null or is empty leaves an empty list and keeps the previous
                    // product count on screen.
                    case 74://加载商品列表（关联商品列表）
                        ProgressDialogOperate.dismissProgressDialog();
                        try {
                            JSONArray j = new JSONArray();
                            allJsonArray = new JSONArray();
                            if(!jo.getString("Data").equalsIgnoreCase("null")&&!(jo.getString("Data").length()<=0)){
                                j=jo.getJSONArray("Data");
                                allJsonArray = j;
                                // TotalCount is also kept in a field so a rebuilt header row can
                                // show it again.
                                shop_goods_num = jo.getString("TotalCount");
                                tv_shop_goods_num.setText(shop_goods_num);
                            }

                                // Resets paging so the next pull-up asks for page 2.
                                page = 1;

                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            toast.setText(getString(R.string.common_network_timeout));
                            toast.show();
                        }
                        break;
                    case 75://加载商品列表失败
                        // Closes the dialog and ends the refresh spinner so the list can be pulled
                        // again.
                        ProgressDialogOperate.dismissProgressDialog();
                        page = 1;
                        toast.setText(getString(R.string.common_network_timeout));
                        toast.show();

                        ll_pullview.onRefreshComplete();
                        break;
                    case 76://加载更多商品
                        // Load-more result: page was already raised in onRefresh, so an empty page
                        // lowers it again and the next pull asks for the same page.
                        ProgressDialogOperate.dismissProgressDialog();
                        try {
                            JSONArray j = new JSONArray();
                            if(!jo.getString("Data").equalsIgnoreCase("null")&&!(jo.getString("Data").length()<=0))
                            {
                                j=jo.getJSONArray("Data");
                            }
                            Log.i(TAG, "REFRASH_PRODUCT_LIBRARY_SUCCESS" + "j.length()"+j.length());
                            if (j.length() <= 0) {
                                page--;
                                toast.setText(getString(R.string.addgoods_nomore_goods));
                                toast.show();
                                ll_pullview.onRefreshComplete();
                                return;
                            } else {

                                // Appends only items whose JSON text is not already found inside
                                // the whole array's text, so items repeated across pages are
                                // skipped. Example: 10 items shown, the next page returns 10 of
                                // which 2 match, so 8 are put at indices 10 to 17. Each check
                                // serialises the whole array, so the cost grows with list length
                                // times page size.
                                int index = allJsonArray.length();
                                for (int i = 0; i < j.length(); i++)
                                {
                                    if (!allJsonArray.toString().contains(
                                            j.get(i).toString()))
                                    {
                                        allJsonArray.put(index, j.get(i));
                                        index++;
                                    }
                                }

                                adapter.notifyDataSetChanged();
                                ll_pullview.onRefreshComplete();
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    case 77://加载更多商品失败
                        ProgressDialogOperate.dismissProgressDialog();
                        // Undoes the page step made in onRefresh so the same page is requested on
                        // the next pull.
                        page--;
                        ll_pullview.onRefreshComplete();
                        toast.setText(getString(R.string.common_network_timeout));
                        toast.show();
                        break;

                    case 155:
                        // Stops the cancellable tasks and changes nothing else on screen.
                        stopAllTask();
                        break;
                    case 431://收藏
                        ProgressDialogOperate.dismissProgressDialog();
                        // Cleared before parsing so a later favourite tap can start a new request
                        // even if the lines below throw.
                        favoritejigouTask = null;
                        // ResultCode 1000 is the only code treated as success, and the server's
                        // Message is shown either way. RESULT_OK tells the calling screen the
                        // favourite state changed.
                        if(jo.getString("ResultCode").equalsIgnoreCase("1000")){
                            isFavorite = true;
                            iv_set_favourite.setImageResource(R.drawable.ic_set_favourite_on);
                            setResult(Activity.RESULT_OK);
                        }
                        toast.setText(jo.getString("Message"));
                        toast.show();

                        break;
                    case 432://取消收藏
                        ProgressDialogOperate.dismissProgressDialog();
                        // Cleared before parsing for the same reason as the favourite handle
                        // above.
                        unfavoriteJigouTask =  null;
                        if(jo.getString("ResultCode").equalsIgnoreCase("1000")){
                            isFavorite = false;
                            iv_set_favourite.setImageResource(R.drawable.ic_set_favourite);
                            setResult(Activity.RESULT_OK);
                        }
                        toast.setText(jo.getString("Message"));
                        toast.show();
                        break;
                    case 437: //分销商个数
                        if(jo.getString("ResultCode").equalsIgnoreCase("1000")){
                            // Kept in a field too so a rebuilt header can show it; the view is
                            // written only on success.
                            shop_resellers_num = jo.getString("Data");
                            tv_shop_resellers_num.setText(shop_resellers_num);
                        }
                        break;
                    case 438: //是否已经收藏过
                        if(jo.getString("ResultCode").equalsIgnoreCase("1000")){
                            // On success, Data 1 means favourited and any other value means not;
                            // other result codes leave isFavorite as it was.
                            if(jo.getInt("Data") == 1){
                                isFavorite = true;
                                iv_set_favourite.setImageResource(R.drawable.ic_set_favourite_on);
                            }else {
                                isFavorite = false;
                                iv_set_favourite.setImageResource(R.drawable.ic_set_favourite);
                            }
                        }
                        break;
                    case 439://Logo
                        if(jo.getString("ResultCode").equalsIgnoreCase("1000")){
                            // Data is a path joined to the image base address; storing it in
                            // jgLogo lets the header show the logo again when it is redrawn.
                            jgLogo = Contents.url_image + jo.getString("Data");
                            DisplayImageOptions options = UILApplication.setOptions();
                            ImageLoader imageLoader = ImageLoader.getInstance();
                            imageLoader.displayImage(jgLogo, iv_header, options);

                        }
                        break;
                    case 0:
                        // Shows the timeout toast and stops every cancellable task.
                        ProgressDialogOperate.dismissProgressDialog();
                        toast.setText(getString(R.string.common_network_timeout));
                        toast.show();
                        stopAllTask();
                        break;
                    default:
                        // Any other code only closes the dialog and ends a running refresh.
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

        };

    };

    /**
     * Builds the pull-to-refresh list with only the pull-from-end gesture, so a pull at the list's
     * end loads the next page. The adapter is set here before initValue starts tasks, since their
     * handler cases call notifyDataSetChanged.
     */
    private void initView()
    {
        img_top = (ImageView) findViewById(R.id.img_top);
        img_top.setOnClickListener(mListener);
        ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_list);
        ll_pullview
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
                {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView)
                    {
                        // page is raised before the request; the handler's failure and empty cases
                        // lower it again.
                        page++;
                        Log.i(TAG, "page=" + page+",freshfrom="+freshfrom);
                        String[] par = null;
                        // Parameter order is page, shop id, sort code, direction;
                        // FRESH_FROM_DEFAULT leaves the last two null, and freshfrom values
                        // without a case leave par null.
                        switch (freshfrom)
                        {
                            case FRESH_FROM_DEFAULT:
                                par = new String[] { String.valueOf(page),jgid ,null,null};
                                break;
                            case FRESH_FROM_Type:
                                par = new String[] { String.valueOf(page),jgid ,mSort+"", String.valueOf(sequence) };
                                break;
                            default:
                                break;
                        }

                        // A new task object each time; the old handle is overwritten, so
                        // stopAllTask can cancel only the latest list request.
                        getProductLibraryTask = new GetRelateProductTask(RelateGoodsActivity.this, handler);
                        getProductLibraryTask.execute(par);
                    }
                });

        adapter = new MyListAdapter();

        ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        actualListView = ll_pullview.getRefreshableView();
        registerForContextMenu(actualListView);
        actualListView.setAdapter(adapter);
        actualListView.setOnScrollListener(scrollListener);
    }

    private void initValue()
    {
        // The shop id comes from the extra named jqid, unlike the other keys. isFirstClick makes
        // the header's first build fake a tap on the time button, which replaces this unsorted
        // first load with a time-sorted one. The logo task runs only when no logo came with the
        // intent.
        cbintent = this.getIntent();
        Bundle bundle = cbintent.getExtras();
        jgid = bundle.getString("jqid");
        jgName = bundle.getString("JgName");
        jgLogo = bundle.getString("logo");
        jgPhone = bundle.getString("jgPhone");
        if(bundle.containsKey("isFavourite")){
            isFavorite = bundle.getBoolean("isFavourite");
        }

        isFirstClick = true;
        page = 1;
        insertCodeLoading(getString(R.string.store_related)+"加载");
        runGetProductLibraryTask();
        runGrainResellerCountTask();
        runExistsFavoriteJigouTask();
        if(jgLogo==null){
            //未从列表里面传值进入，需要取logo
            runGetProductLogoTask();
        }
    }
    private void insertCodeOnClick(String title,String decrip){
        // Records a click event: the customer is the stored value under the key " username" when
        // logged in and null otherwise, then the page title and description are sent.
        if(!LoginLogoutAction.isLoginSuccess()){
            InsertCodeUtil.insertCodeCustomer(null);
        }else{
            InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
        }
        InsertCodeUtil.insertCodePageOnClick( title, decrip);

    }
    private void insertCodeLoading(String str){
        // Same customer setup as insertCodeOnClick, then records a page-load event with the given
        // text.
        if(!LoginLogoutAction.isLoginSuccess()){
            InsertCodeUtil.insertCodeCustomer(null);
        }else{
            InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
        }
        InsertCodeUtil.insertCodePageLoading(str);
    }

    /**
     * 获取商品列表
     */
    private void runGetProductLibraryTask() {

        // Unsorted request for the current page with sort code and direction left null; unlike the
        // favourite tasks it has no in-flight guard.
        String[] par = new String[] { String.valueOf(page),jgid ,null,null};

        getProductLibraryTask =  new GetRelateProductTask(RelateGoodsActivity.this, handler);
        getProductLibraryTask.execute(par);
    }

    /**
     * 获取分销商个数
     */
    private void runGrainResellerCountTask() {
        // Runs at most once per screen: this field is never cleared after the result, and
        // stopAllTask does not touch it. The count arrives as message 437.
        if(grainResellerCountTask==null){
            String[] params = {jgid};
            grainResellerCountTask = new GrainResellerCountTask(mContext, handler);
            grainResellerCountTask.execute(params);
        }
    }
    /**
     * 获取Logo
     */
    private void runGetProductLogoTask() {
        // Same once-only guard as the reseller count; the result arrives as message 439.
        if(getProductLogoTask==null){
            String[] params = {jgid};
            getProductLogoTask = new GetProductLogoTask(mContext, handler);
            getProductLogoTask.execute(params);
        }
    }

    /**
     * 是否已经收藏过
     */
    private void runExistsFavoriteJigouTask() {
        // Once-only as well; the answer arrives as message 438 and sets isFavorite.
        if(existsFavoriteJigouTask==null){
            String[] params = {jgid};
            existsFavoriteJigouTask = new ExistsFavoriteJigouTask(mContext, handler);
            existsFavoriteJigouTask.execute(params);
        }
    }

    /**
     * 收藏
     */
    private void runFavoriteJigouTask() {
        // The null check ignores repeat taps while a request is in flight; the handler clears the
        // field on message 431, and stopAllTask clears it too.
        if(favoritejigouTask==null){
            ProgressDialogOperate.showProgressDialog(mContext, handler);
            favoritejigouTask = new FavoritejigouTask(mContext, handler);
            String[] par = {jgid};
            favoritejigouTask.execute(par);
        }
    }
    /**
     * 取消收藏
     */
    private void runUnfavoriteJigouTask() {
        // Same in-flight guard as adding a favourite; the field is cleared on message 432 or by
        // stopAllTask.
        if(unfavoriteJigouTask==null){
            ProgressDialogOperate.showProgressDialog(mContext, handler);
            unfavoriteJigouTask = new UnfavoriteJigouTask(mContext, handler);
            String[] par = {jgid};
            unfavoriteJigouTask.execute(par);
        }
    }

    /**
     * Highlights the tapped sort button and shows only its arrow, chosen from sequence, so
     * changeSortTypeAndSequence must run first. It uses the header's sort views, which exist only
     * after the header row is built; ids other than the four sort buttons change nothing.
     */
    private void setTextColor(int id){

        switch(id){
            case R.id.tv_rebates:
                //返利按钮
                if (sequence == SEARCH_ASC){
                    iv_rebates_secquence.setBackgroundResource(R.drawable.ic_sort_up);
                }else{
                    iv_rebates_secquence.setBackgroundResource(R.drawable.ic_sort_down);
                }
                iv_sales_secquence.setVisibility(View.INVISIBLE);
                iv_rebates_secquence.setVisibility(View.VISIBLE);
                iv_time_secquence.setVisibility(View.INVISIBLE);
                iv_prices_secquence.setVisibility(View.INVISIBLE);
                tv_time.setTextColor(getResources().getColor(R.color.hint_text));
                tv_sales.setTextColor(getResources().getColor(R.color.hint_text));
                tv_rebates.setTextColor(getResources().getColor(R.color.btn_main_color));
                tv_prices.setTextColor(getResources().getColor(R.color.hint_text));
                break;
            case R.id.tv_sales://销量按钮
                if (sequence == SEARCH_ASC){
                    iv_sales_secquence.setBackgroundResource(R.drawable.ic_sort_up);
                }else{
                    iv_sales_secquence.setBackgroundResource(R.drawable.ic_sort_down);
                }
                iv_sales_secquence.setVisibility(View.VISIBLE);
                iv_rebates_secquence.setVisibility(View.INVISIBLE);
                iv_time_secquence.setVisibility(View.INVISIBLE);
                iv_prices_secquence.setVisibility(View.INVISIBLE);
                tv_time.setTextColor(getResources().getColor(R.color.hint_text));
                tv_sales.setTextColor(getResources().getColor(R.color.btn_main_color));
                tv_rebates.setTextColor(getResources().getColor(R.color.hint_text));
                tv_prices.setTextColor(getResources().getColor(R.color.hint_text));
                break;
            case R.id.tv_time://时间按钮
                if (sequence == SEARCH_ASC){
                    iv_time_secquence.setBackgroundResource(R.drawable.ic_sort_up);
                }else{
                    iv_time_secquence.setBackgroundResource(R.drawable.ic_sort_down);
                }
                iv_sales_secquence.setVisibility(View.INVISIBLE);
                iv_rebates_secquence.setVisibility(View.INVISIBLE);
                iv_time_secquence.setVisibility(View.VISIBLE);
                iv_prices_secquence.setVisibility(View.INVISIBLE);
                tv_time.setTextColor(getResources().getColor(R.color.btn_main_color));
                tv_sales.setTextColor(getResources().getColor(R.color.hint_text));
                tv_rebates.setTextColor(getResources().getColor(R.color.hint_text));
                tv_prices.setTextColor(getResources().getColor(R.color.hint_text));
                break;
            case R.id.tv_prices://价格按钮
                if (sequence == SEARCH_ASC){
                    iv_prices_secquence.setBackgroundResource(R.drawable.ic_sort_up);
                }else{
                    iv_prices_secquence.setBackgroundResource(R.drawable.ic_sort_down);
                }
                iv_sales_secquence.setVisibility(View.INVISIBLE);
                iv_rebates_secquence.setVisibility(View.INVISIBLE);
                iv_time_secquence.setVisibility(View.INVISIBLE);
                iv_prices_secquence.setVisibility(View.VISIBLE);
                tv_time.setTextColor(getResources().getColor(R.color.hint_text));
                tv_sales.setTextColor(getResources().getColor(R.color.hint_text));
                tv_rebates.setTextColor(getResources().getColor(R.color.hint_text));
                tv_prices.setTextColor(getResources().getColor(R.color.btn_main_color));
                break;

        }
    }

    /***
     * 根据排序获取数据
     *
     */
    private void getProductLibraryBySort(int sort) {
        // Starts a sorted list from page 1, and freshfrom switches to FRESH_FROM_Type so later
        // pull-up loads keep this sort and direction. The list is emptied at once, leaving only
        // the header until message 74 refills it.
        ProgressDialogOperate.showProgressDialog(this, handler);
        freshfrom = FRESH_FROM_Type;
        mSort = sort;
        page = 1;
        String[] par = {page + "", jgid ,mSort+"",String.valueOf(sequence)};
        allJsonArray = new JSONArray();
        adapter.notifyDataSetChanged();
        getProductLibraryTask = new GetRelateProductTask(this, handler);
        getProductLibraryTask.execute(par);
    }

    @Override
    public void onDestroy()
    {
        // All cleanup before super.onDestroy sits in one try, so a failure here still lets the
        // activity finish destroying. Tasks are stopped first so none posts into the handler while
        // views are torn down.
        try{
            stopAllTask();
            // A visible row may be the header, which has no iv_image; destroyView accepts the null
            // lookup.
            for (int i = 0; i < actualListView.getChildCount(); i++) {
                destroyView(actualListView.getChildAt(i)
                        .findViewById(R.id.iv_image));
            }
            actualListView.removeAllViewsInLayout();
            actualListView.destroyDrawingCache();
            ll_pullview.removeAllViewsInLayout();
            ll_pullview.destroyDrawingCache();

            destroyView(iv_sales_secquence);
            destroyView(iv_rebates_secquence);
            destroyView(iv_time_secquence);
            destroyView(img_top);
            unregisterForContextMenu(actualListView);
            getResources().flushLayoutCache();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 销毁view 释放内存
     *
     * @param v
     */
    private void destroyView(View v)
    {
        // Only views with a background are touched: the drawable's callback is cleared so it no
        // longer refers to the view, then the drawing cache and background are dropped and a
        // collection is requested.
        if (v != null)
        {
            try
            {
                Drawable d = v.getBackground();
                if (d != null)
                {
                    d.setCallback(null);
                    v.destroyDrawingCache();
                    //性能优化
                    v.setBackgroundDrawable(null);
                    v.setBackgroundResource(0);
                    System.gc();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Server sort codes sent as mSort; sort_def and sort_stock have no button in the header.
     */
    private class SortType {
        private static final int sort_def = 0;
        private static final int sort_sales = 3;
        private static final int sort_rebate = 4;
        private static final int sort_stock = 5;//库存
        private static final int sort_price = 2;
        private static final int sort_time = 6;
    }


    /**
     * Set by initValue and read by the header's first build, which clears it after faking one tap
     * on the time sort button.
     */
    private boolean isFirstClick = false;
    /**
     * View id of the active sort button, 0 until the first sort tap; the header redraw restores
     * its highlight only when it is non-zero.
     */
    private int currentSortID = 0;

    private TextView tv_sales, tv_rebates, tv_time, tv_prices;

    private ImageView iv_sales_secquence, iv_rebates_secquence, iv_time_secquence, iv_prices_secquence;
    /**
     * Last counts from messages 74 and 437, kept so a rebuilt header row shows them again.
     */
    private String shop_goods_num = null;
    private String shop_resellers_num = null;
    /* 商品点击，打开商品详情 */
    class GoodsOnClickListener implements android.view.View.OnClickListener
    {
        JSONObject j;
        String id;

        public GoodsOnClickListener(JSONObject j,String id){
            this.j = j;
            this.id = id;
        }

        @Override
        public void onClick(View v)
        {
            try
            {
                // The row's tag holds its index in allJsonArray, set in addProductView.
                pop_index_for_addbackground = Integer
                        .parseInt(v.getTag().toString());
                // Reading previewUrl throws JSONException when the item lacks that key, and then
                // the detail screen is not opened.
                j.getString("previewUrl");
                Intent intent = new Intent(RelateGoodsActivity.this, GoodsDetailActivity.class);
                insertCodeOnClick(getString(R.string.store_related),"product-"+id);
                // The detail screen receives the product id and the addgoods flag.
                intent.putExtra("addgoods", true);
                intent.putExtra("id", id);
                startActivityForResult(intent, RESULT_ADD_GOODS);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }



    /**
     * Row 0 is the header and rows 1..n show allJsonArray items 0..n-1, hence a count of array
     * length plus one. Row kind is tracked in each view's ItemTag, so a recycled view of the wrong
     * kind is replaced by a newly inflated one.
     */
    private class MyListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return allJsonArray.length() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            JSONObject jsonObject = null;
            try
            {
                jsonObject = allJsonArray.getJSONObject(position);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Example: position 3 shows allJsonArray item 2.
            return (position == 0) ? addHeaderView(convertView) : addProductView(position - 1, convertView);
        }

        private View addHeaderView(View convertView)
        {
            HeaderItemView itemView;

            // A recycled header keeps its holder; only a newly inflated header is wired and copied
            // into the activity fields.
            if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_HEADER))
            {
                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = (HeaderItemView) tag.item;
            }
            else
            {
                itemView = new HeaderItemView();
                convertView = LayoutInflater.from(RelateGoodsActivity.this).inflate(R.layout.view_relate_goods_header, null);

                itemView.iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
                // The activity fields are pointed at this header's views so the handler and
                // setTextColor can update them later.
                iv_header = itemView.iv_header;

                itemView.tv_shop_name = (TextView) convertView.findViewById(R.id.tv_shop_name);
                itemView.tv_shop_name.setText(jgName);

                tv_shop_goods_num = (TextView) convertView.findViewById(R.id.tv_shop_goods_num);
                tv_shop_resellers_num = (TextView) convertView.findViewById(R.id.tv_shop_resellers_num);


                itemView.ll_set_favourite = (LinearLayout) convertView.findViewById(R.id.ll_set_favourite);
                itemView.iv_set_favourite = (ImageView) convertView.findViewById(R.id.iv_set_favourite);
                itemView.tv_set_favourite = (TextView) convertView.findViewById(R.id.tv_set_favourite);
                itemView.ll_set_favourite.setOnClickListener(mListener);
                iv_set_favourite = itemView.iv_set_favourite;
                // Only the on icon is set here; the off icon comes from the layout.
                if(isFavorite){
                    itemView.iv_set_favourite.setImageResource(R.drawable.ic_set_favourite_on);
                }

                tv_sales = (TextView)convertView.findViewById(R.id.tv_sales);
                tv_sales.setOnClickListener(mListener);

                tv_rebates = (TextView)convertView.findViewById(R.id.tv_rebates);
                tv_rebates.setOnClickListener(mListener);

                tv_time= (TextView)convertView.findViewById(R.id.tv_time);
                tv_time.setOnClickListener(mListener);

                tv_prices = (TextView)convertView.findViewById(R.id.tv_prices);
                tv_prices.setOnClickListener(mListener);

                iv_sales_secquence = (ImageView)convertView.findViewById(R.id.iv_sales_secquence);
                iv_rebates_secquence = (ImageView)convertView.findViewById(R.id.iv_rebates_secquence);
                iv_time_secquence = (ImageView)convertView.findViewById(R.id.iv_time_secquence);
                iv_prices_secquence = (ImageView)convertView.findViewById(R.id.iv_prices_secquence);

                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_HEADER;
                tag.item = itemView;
                convertView.setTag(tag);
            }

            // Restores counts that arrived earlier, since a new header row starts from the
            // layout's text.
            if(shop_goods_num!=null){
                tv_shop_goods_num.setText(shop_goods_num);
            }
            if(shop_resellers_num!=null){
                tv_shop_resellers_num.setText(shop_resellers_num);
            }


            // Runs once: performClick goes through mListener, which sets the time sort, redraws
            // the sort bar and reloads the list.
            if(isFirstClick){
                //第一次进来的时候模拟一次点击事件，刷新数据
                isFirstClick = false;
                tv_time.performClick();


            }
            // Without a logo a fallback background is shown; message 439 later loads the logo into
            // iv_header.
            if(jgLogo==null){
                itemView.iv_header.setBackgroundResource(R.drawable.ic_launcher_ground);
            }else{
                DisplayImageOptions options = UILApplication.setOptions();
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(jgLogo,itemView.iv_header,options);
            }

            // Re-applies the active sort's highlight and arrow on every redraw of the header.
            if(currentSortID!=0){
                setTextColor(currentSortID);
            }



            return convertView;
        }

        private View addProductView(int position, View convertView)
        {
            GoodItemView itemView;

            // position here is already the index into allJsonArray.
            if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_GOOD))
            {
                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = (GoodItemView) tag.item;
            }
            else
            {
                itemView = new GoodItemView();
                convertView = LayoutInflater.from(RelateGoodsActivity.this).inflate(R.layout.item_related_good, null);
                itemView.ll_good = (LinearLayout) convertView.findViewById(R.id.ll_good);
                itemView.iv_good = (ImageView) convertView.findViewById(R.id.iv_good);
                itemView.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
                itemView.tv_good_name = (TextView) convertView.findViewById(R.id.tv_good_name);
                itemView.tv_good_price = (TextView) convertView.findViewById(R.id.tv_good_price);
                itemView.tv_good_sales = (TextView) convertView.findViewById(R.id.tv_good_sales);
                itemView.tv_good_rebate = (TextView) convertView.findViewById(R.id.tv_good_rebate);
                itemView.tv_good_rebate_title = (TextView) convertView.findViewById(R.id.tv_good_rebate_title);


                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_GOOD;
                tag.item = itemView;
                convertView.setTag(tag);
            }

            // Rebate views are shown only for a logged-in user whose stored myshop JSON has
            // storeMasterType 0; a JSONException from parsing or lookup is caught and leaves them
            // as they are.
            try {
                if (LoginLogoutAction.isLoginSuccess())
                {
                    JSONObject json = new JSONObject(sharedPreferencesHelper.getStringValue("myshop"));
                    if (json.getString("storeMasterType").equals("0")) {
                        itemView.tv_good_rebate.setVisibility(View.VISIBLE);
                        itemView.tv_good_rebate_title.setVisibility(View.VISIBLE);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            try
            {
                // Each getString throws when its key is missing, and the catch then leaves the
                // row's views as they were.
                JSONObject j = allJsonArray.getJSONObject(position);
                String name = j.getString("productName");
                String rebate = j.getString("rebates");
                String productImage = j.getString("productImage_300_300");
                String id = j.getString("id");
                String productPrice = j.getString("productPrice");
                String virtual_sell = j.getString("virtual_sell");
                j.getString("flage");


                //电子券标志
                int rt = 0;
                // IsEnableUseECoupon is optional; a missing key counts as 0, and only 1 shows the
                // coupon mark.
                if (j.has("IsEnableUseECoupon"))
                    rt = j.getInt("IsEnableUseECoupon");
                if (rt == 1) {
                    itemView.img_quan.setVisibility(View.VISIBLE);
                } else
                    itemView.img_quan.setVisibility(View.GONE);


                DisplayImageOptions options = UILApplication.setOptions();
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(productImage, itemView.iv_good, options);
                itemView.tv_good_name.setText(""+ "" + name + "\n");
                itemView.tv_good_price.setText(getResources().getString(R.string.SortSaleActivity_unit_yuan) + productPrice);
                itemView.tv_good_rebate.setText(StringUtils.buildRebateString(mContext, rebate));
                itemView.tv_good_sales.setText(virtual_sell + getResources().getString(R.string.addgoods_stock_unit));

                // The tag is the array index, read back by GoodsOnClickListener.
                itemView.ll_good.setTag(position);

                itemView.ll_good.setOnClickListener(new GoodsOnClickListener(j,id));
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }

            return convertView;
        }

        /**
         * True only for a view carrying an ItemTag of the wanted kind; null views and views
         * without a tag give false so the caller inflates a new one.
         */
        private boolean isTypeCorrect(View convertView, int type)
        {
            boolean res = false;
            ItemTag tag;
            if (convertView != null && convertView.getTag() != null)
            {
                tag = (ItemTag) convertView.getTag();
                if (tag.type == type)
                {
                    res = true;
                }
            }
            return res;
        }
    }

    /**
     * Values stored in ItemTag.type to tell header views from product views.
     */
    private class ItemType
    {
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_GOOD = 1;
    }

    /**
     * Tag set on each row view: its kind and its view holder.
     */
    private class ItemTag
    {
        int type;
        Object item;
    }

    /**
     * Holder for the header row; some of its views are also copied into activity fields.
     */
    private class HeaderItemView
    {
        ImageView iv_header;
        TextView tv_shop_name; //商店名字
        ImageView iv_set_favourite; //收藏图标
        LinearLayout ll_set_favourite; //店铺被收藏按钮
        TextView tv_set_favourite;   //被收藏按钮文本
    }

    /**
     * Holder for one product row, kept in its ItemTag so a recycled row skips the view lookups.
     */
    private class GoodItemView
    {
        LinearLayout ll_good;
        ImageView iv_good;
        ImageView img_quan;
        TextView tv_good_name;
        TextView tv_good_price;
        TextView tv_good_price_title;
        TextView tv_good_sales;
        TextView tv_good_sales_title;
        TextView tv_good_rebate;
        TextView tv_good_rebate_title;
    }

    /**
     * Cancels and clears the product-list, favourite and unfavourite tasks; the reseller count,
     * exists check and logo tasks are not cancelled here. Clearing the favourite pair lets those
     * buttons start a new request.
     */
    private void stopAllTask() {
        if(getProductLibraryTask != null) {
            getProductLibraryTask.cancel(true);
            getProductLibraryTask = null;
        }

        if(favoritejigouTask != null) {
            favoritejigouTask.cancel(true);
            favoritejigouTask = null;
        }

        if(unfavoriteJigouTask != null) {
            unfavoriteJigouTask.cancel(true);
            unfavoriteJigouTask = null;
        }
    }
}
