/*
 * Runs the home recommendation screen as a single pull-to-refresh list. The list has an image
 * slider as its header, then a banner row, an optional button-area row, one row per activity (each
 * with a three-per-page product pager), and product rows holding two goods each. Background tasks
 * post JSON results to `handler` or `handlerCityGoods` under a numeric `what` code. The
 * `...Success` methods sort those results into the shared JSONArray fields and call
 * `notifyDataSetChanged`, and `MyListAdapter` then lays the rows out from those arrays. Each task
 * field doubles as an in-flight guard: a task is started only while its field is null, and the
 * field is cleared by its success handler or by `stopAllTask`. A location fix starts the area-list
 * request, which picks a city, which in turn starts the city-activity request.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.demo.ShareContentCustomizeDemo;
import com.talbevik.onekeyshare.MySharePlatformView;
import com.talbevik.onekeyshare.OnekeyShare;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.CanOpenStoreTask;
import com.talbevik.task.GainActivitiesListTask;
import com.talbevik.task.GainActivitiesWithBaoKuanOrTeHuiTask;
import com.talbevik.task.GainAdvertisementListTask;
import com.talbevik.task.GainHomePageButtonControlTask;
import com.talbevik.task.GainInformationListTask;
import com.talbevik.task.GetAreaListTask;
import com.talbevik.task.GetTodayRecommedTask;
import com.talbevik.util.Contents;
import com.talbevik.util.FontManager;
import com.talbevik.util.HotDialog;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.MenuLeft;
import com.talbevik.util.MyViewPager;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.talbevik.util.ZteUtil;
import com.talbevik.widget.CircleImageViewNew;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here. `onCreateView` builds the views and starts the first loads
 * (location, push registration, `runHttpTask(false)`). `onActivityCreated` and each visible hint
 * call `reflashValue`. Becoming hidden and `onStop` cancel the pending tasks and shut the shared
 * executor down. Every task starter therefore rebuilds the executor before it submits work.
 */
public class RecommendFragment extends Fragment {
    /**
     * Set to the hosting activity in `onCreateView`. Many handlers cast it to `Activity` for
     * transition animations, so it must be an `Activity` and not an application context.
     */
    private Context mContext = null;
    private static final String TAG = "RecommendFragment";
    private PullToRefreshListView ll_pullview = null;
    private ListView actualListView = null;
    private LinearLayout Top = null;
    private LinearLayout Bottom = null;
    private LinearLayout viewTop = null;
    private LinearLayout viewBottom = null;

    private LinearLayout llEnterStore = null;
    private LinearLayout llMySales = null;
    private LinearLayout llMessage = null;
    private LinearLayout typeView = null;
    private LinearLayout ll_row_first = null;
    private LinearLayout ll_row_second = null;
    private LinearLayout ll_row_third = null;

    private LinearLayout ll_city = null;
    private MenuLeft menuleft = null;
    private TextView tvTopTitle = null;
    private TextView tv_city = null;

    private TextView tv_dianpu = null;

    private PopupWindow popupWindow;

    private GridView gridView = null;

    ImageView imageViewMessage;
    ImageView imageViewMyStore;
    ImageView imageViewWishes;
    ImageView img_top;
    ImageView img_quan;
    ItemRollAdvertiseView itemView = null;
    private SliderLayout mSliderLayout;

    private MyListAdapter adapter = null;
    /**
     * Records whether the fragment was last made visible. `setUserVisibleHint(false)` runs
     * `destroyValue` only when this flips from true to false, so repeated "hidden" hints do not
     * repeat the teardown.
     */
    private boolean TAG_VISIBLE = true;
    private boolean startAnimation = false;
    private boolean startAnimationRoll = false;
    /**
     * Becomes true once push registration has been sent. `initJPush` is called from both
     * `initValue` and every `onResume`, and this flag turns every call after the first successful
     * registration into a no-op.
     */
    private boolean jpushFlag = false;

    /**
     * Both flags are static, so they are shared by every instance of this fragment.
     * `setRefreshRecommendGoods` and `setClearTag` raise them from elsewhere, and `runHttpTask`
     * lowers both whenever it actually reloads.
     */
    private static boolean isRefreshForRecommand = false;
    /**
     * When true, the next `reflashValue` takes the forced path `runHttpTask(true)` instead of
     * reusing already-loaded arrays.
     */
    private static boolean isClearCache = false;

    private TelephonyManager tm;
    Boolean clickTag = true;

    /**
     * Selectors for `openSalesBestActivity`. `HOT` adds an `is_hot` extra to the same set of
     * extras that `AREA` sends.
     */
    private final int HOT = 1;
    private final int AREA = 2;

    /**
     * ActivityType codes as sent by the server.
     */
    private final int ACTIVITY_TYPE_TIME_BUY = 4;//限时抢购
    /**
     * The activity-list reply is split by these codes in `gainActivitiesListSuccess`. Codes 5 and
     * 4 feed the hot-sales and time-buy buttons. Code 7 gets a list row plus a queued product
     * fetch, code 8 is kept aside, code 9 feeds the button area, and every other code becomes a
     * plain activity row.
     */
    private final int ACTIVITY_TYPE_SALE_BEST = 5;//热销活动
    private final int ACTIVITY_TYPE_SEPCIAL = 7;//专题活动
    private final int ACTIVITY_TYPE_AREA = 8;//同城活动
    /**
     * Entries with code 9 are split further by their `SecondType` field: 1, 3 and 4 go to the
     * three button arrays, and any other value is dropped.
     */
    private final int ACTIVITY_TYPE_NEW_ENTER = 9;//按钮区活动

    /**
     * Code 10 is not sorted on its own, so it lands among the plain activity rows. It gets special
     * handling only when tapped, in `openTopHot`, which asks the user to log in before opening the
     * coupon screen.
     */
    private final int ACTIVITY_TYPE_E_COUPON = 10;// 电子优惠券活动

    /**
     * Index into `rollAdvertiseArray` of the headline currently shown. The
     * `ANIMATION_ROLL_ADVERTISE` message advances it and wraps it to 0 at `mLength`, and the
     * headline click opens the URL at this index.
     */
    private int curRollIndex = 0;
    private int defpagenum = 0;
    /**
     * Number of headlines available to the roll loop. It is copied from
     * `rollAdvertiseArray.length()` whenever that array is replaced with a non-empty list.
     */
    private int mLength = 0;
    private int mpage = 0;
    private int lastPosition = 0;
    private int page = 1;
    /**
     * Page number of the last goods request. `runGetTodayRecommendTaks` pre-increments it before
     * sending, so the first request asks for page 1. It is decremented again when that request is
     * cancelled, fails, or returns an empty page, so the next scroll to the end asks for the same
     * page again.
     */
    private int pageindex = 0;
    /**
     * Goods requested per page. With 20 per page, two pages fill 40 slots, which is 20 product
     * rows of two.
     */
    private int pagesize = 20;
    /**
     * Index into `visibleJsonArray` of the product whose share button was tapped last. The click
     * handler sets it from the button's tag before calling `onShare`, and `shareAppGoods` and
     * `onAddGoods` read it.
     */
    private int pop_index = 0;
    /**
     * Last scroll state reported by the list; it is written on every state change.
     */
    private int viewStatus = 0;

    /**
     * Total goods count reported by the server in message 103. Once the shown list reaches this
     * size, scrolling to the end shows a hint instead of asking for another page.
     */
    private int totalCount;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
     */
    private long ListValidInterval = 1000 * 60 * 60 * 24;// 24h
    /**
     * 1000 × 60 × 60 × 3 = 10,800,000 ms. `runHttpTask(false)` reloads only when the saved
     * `today_recomend_time` is older than this. For example, data saved at 10:00 is reused at
     * 12:00 and reloaded at 13:01.
     */
    private long RecommendValidInterval = 1000 * 60 * 60 * 3;// 3h
    /**
     * City name from the single location fix. It stays null if the fix carries no city, and then
     * `gainAreaListTaskSuccess` cannot match it and uses its fallback instead.
     */
    private String locationCity = null;
    /**
     * Currently selected city, sent as the second parameter of the city-activity request. It stays
     * null until the area list arrives or the user picks a city, and `runHttpTask` skips the city
     * request while it is null.
     */
    private String city = null;
    /**
     * Id of the product being added, kept as text. Message 124 parses it to an int so
     * `refreshGoodsList` can flag the matching product.
     */
    private String addProID = null;
    private String keyword = null;
    /**
     * Value written into a product's `flage` field by `refreshGoodsList` once that product has
     * been added.
     */
    private String TAG_RECOMMEND_EXIST = "1";
    private String deviceId = "";
    /**
     * `start` and `end` bound the window in which `initHotActivity` may pop up the hot-activity
     * dialog. `now` is captured once in `initValue`, so it does not advance while the fragment
     * lives.
     */
    private Date start = null;
    private Date end = null;
    private Date now = null;

    /**
     * Choices shown in the city popup. `gainAreaListTaskSuccess` moves the chosen city to index 0
     * so it is listed first.
     */
    private ArrayList<String> cities = new ArrayList<String>();

    private List<RecommendInfo> lstType = new ArrayList<RecommendInfo>();

    private LocationClient mLocationClient = null;
    //--- 	convert to json array 	---//
    private JSONArray hotJsonArray = new JSONArray();
    /**
     * Latest goods page, or the merged list once a second page has loaded. From page 2 on it is
     * the same object as `visibleJsonArray`, so a change through either name shows in both.
     */
    private JSONArray allJsonArray = new JSONArray();
    /**
     * Goods bound two per row by `addGoodView`. Index `2n` is the left cell of row `n` and `2n+1`
     * the right cell, and clicks and shares read back into it by index.
     */
    private JSONArray visibleJsonArray = new JSONArray();
    /**
     * Headlines for the rolling text row, read by index `curRollIndex`.
     */
    private JSONArray rollAdvertiseArray = new JSONArray();
    /**
     * Slider entries, persisted as `today_recomend_advertisement`. `reflashValue` rebuilds the
     * slider from this array instead of refetching whenever it is non-empty.
     */
    private JSONArray actJsonArray = new JSONArray();
    /**
     * Only entry 0 of `salesJsonArray` and of `timebuyJsonArray` is used; it supplies the image
     * and click tag of the hot-sales and time-buy buttons.
     */
    private JSONArray salesJsonArray = new JSONArray();
    private JSONArray timebuyJsonArray = new JSONArray();

    /**
     * One list row per entry. Special activities (code 7) start with whatever products the server
     * sent, and their `ActivitiesProducts` is replaced once their own product request returns.
     */
    private JSONArray activitiesJsonArray = new JSONArray();
    /**
     * Queue of special activities whose products are still to be fetched. The head is requested,
     * removed from the queue when its reply is merged, and then the next head is requested.
     * Whether this queue is empty also decides how the main handler routes a message 227.
     */
    private JSONArray specialActivitiesJsonArray = new JSONArray();
    private JSONArray areaActivitiesJsonArray = new JSONArray();

    /**
     * Button-area entries sorted by `SecondType`. The click handlers and `addEnterButtonView` read
     * only entry 0 of each, and show a hint when the array is empty.
     */
    private JSONArray xinpinshoufaJsonArray = new JSONArray();
    private JSONArray qiangshihuiJsonArray = new JSONArray();
    private JSONArray shichihuiJsonArray = new JSONArray();
    /**
     * Display settings for the three button rows, each entry holding `IsDisplay` and `Type`.
     * `MyListAdapter` adds the button-area row only while this array is non-empty.
     */
    private JSONArray controlJsonArray = new JSONArray();

    //--- 	task	---//
    private AddProductsTask addProductsTask = null;
    /**
     * Every task field below is non-null only while its request is pending. The matching `run...`
     * method starts nothing while it is set, which keeps each request from running twice at once.
     */
    private CanOpenStoreTask canOpenStoreTask = null;
    private GainActivitiesWithBaoKuanOrTeHuiTask gainActivitiesWithBaoKuanOrTeHuiTask = null;
    private GainAdvertisementListTask gainAdvertisementListTask = null;
    /**
     * Same task class as `gainActivitiesListTask`, but it reports to `handlerCityGoods`. Its 227
     * reply therefore reaches `gainCityGoodsSuccess` and not the main handler's 227 branch.
     */
    private GainActivitiesListTask gainCityGoodsTask = null;
    private GainHomePageButtonControlTask gainHomePageButtonControlTask = null;
    private GainInformationListTask gainInformationListTask = null;
    private GainActivitiesListTask gainActivitiesListTask = null;
    private GetTodayRecommedTask getTodayRecommedTask = null;
    private GetAreaListTask gainAreaListTask = null;
    /**
     * Tasks started with `executeOnExecutor(threadPool, …)` run one at a time, in the order they
     * were started. `stopAllTask` shuts this executor down, and submitting to a shut-down executor
     * is rejected, so every starter replaces it first when `isShutdown()` is true.
     */
    private ExecutorService threadPool = Executors.newSingleThreadExecutor();

    private SharedPreferencesHelper sharedPreferencesHelper;

    //定位监听器
    private BDLocationListener mBDLocationListener = new BDLocationListener() {
        // One-shot location callback. It stores the fix's city and starts the area-list request;
        // that reply picks the selected city. The client is then stopped, so later fixes never
        // arrive.
        @Override
        public void onReceiveLocation(BDLocation location) {
            locationCity = location.getCity();//新的城市
            // 执行 获取区域信息 任务
            runGainAreaListTask();
            mLocationClient.stop();
        }
    };
    /**
     * Handles paging. When the list comes to rest with its last item visible, it either loads the
     * next goods page or, once everything is loaded, shows a hint. For example, with `totalCount`
     * 45 and 45 goods shown it shows the hint, while with 40 shown it requests the next page.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            viewStatus = scrollState;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && view.getLastVisiblePosition() == view.getCount() - 1) {
                // The `totalCount != 0` check keeps the first request possible: before any page
                // arrives both values are 0, and without it scrolling to the end would only ever
                // show the hint.
                if ((totalCount == visibleJsonArray.length() && totalCount != 0)) {
                    Toast.makeText(mContext, mContext.getString(R.string.ecoupon_hint), Toast.LENGTH_SHORT).show();
                } else {
                    // The executor may have been shut down by a timeout, by the fragment being
                    // hidden, or by `onStop`, so it is rebuilt before the page request is
                    // submitted.
                    if (threadPool == null || threadPool.isShutdown()) {
                        threadPool = Executors.newSingleThreadExecutor();
                    }
                    runGetTodayRecommendTaks();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The back-to-top button appears once the first visible list position is 3 or more,
            // and hides again near the top.
            if (firstVisibleItem < 3) {
                img_top.setVisibility(View.GONE);
            } else {
                img_top.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * One listener serves every clickable view in the list and dispatches on the view id. Most
     * branches read a JSONObject or an integer index that the adapter stored in the view's tag.
     * Any exception (a missing key, a bad tag, an out-of-range index) is caught at the end, so
     * such a tap just does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "v.getId()=" + v.getId());
            try {
                switch (v.getId()) {
                    // Both the pull-to-refresh wrapper and the inner list are reset, so the header
                    // slider comes back into view as well.
                    case R.id.img_top:
                        ll_pullview.scrollTo(0, 0);
                        actualListView.setSelection(0);
                        break;

                    case R.id.ll_back:
                        menuleft.showMenu();
                        break;

                    // The tag here is `salesJsonArray[0]`, or an empty JSONObject when there are
                    // no hot-sales entries. With the empty object, the `Id` lookup throws and the
                    // catch below swallows it, so the tap has no effect.
                    case R.id.hot_sales: // 热销
                        openSalesBestActivity(v, HOT);
                        break;

                    case R.id.img_time_buy: // 限时抢购
                        inserCodeOnClick("首页", "限时抢购");
                        openTimeBuyActivity(v);
                        break;
                    case R.id.rl_top_hot: // View Activity
                        openTopHot(v);
                        break;
                    // These cells sit inside an activity's product pager, and their tag is the
                    // item's JSON. A special activity (code 7) opens the activity screen in `AREA`
                    // mode; anything else, including an item with no `ActivityType`, goes to
                    // `onPreview`.
                    case R.id.rl_bottom_hot_1:
                    case R.id.rl_bottom_hot_2:
                    case R.id.rl_bottom_hot_3:
                        JSONObject json = (JSONObject) v.getTag();
                        if (json.has("ActivityType")) {
                            if (json.getInt("ActivityType") == ACTIVITY_TYPE_SEPCIAL) {
                                StatService.onEvent(mContext, "childSpecialtyId", "子馆次数");
                                //进入子推荐的活动
                                openSalesBestActivity(v, AREA);
                                return;
                            } else {
                                onPreview(json);
                            }
                        } else {
                            onPreview(json);
                        }
                        break;
                    //点击商品跳转到详情
                    case R.id.frame_left:
                    case R.id.frame_right:
                        JSONObject goodJson = visibleJsonArray.getJSONObject(Integer.parseInt(v.getTag().toString()));
                        onPreview(goodJson);
                        break;

                    // Both share buttons fall through to the same code. The index goes into
                    // `pop_index` first because `shareAppGoods` reads the product from that field,
                    // not from a parameter.
                    case R.id.img_left_recommend_share:
                        //商品分享
                    case R.id.img_right_recommend_share:
                        //商品分享
                        pop_index = Integer.parseInt(v.getTag().toString());
                        onShare();
                        break;
                    // Opens the URL of the headline currently shown, since `curRollIndex` is the
                    // same index the roll loop used to set the text.
                    case R.id.tv_roll_advertise_name:
                        //点击资讯看详情
                        Intent webIntent = new Intent(mContext, WebActivity.class);
                        webIntent.putExtra("url", rollAdvertiseArray.getJSONObject(curRollIndex).getString("url"));
                        startActivity(webIntent);
                        break;
                    // Passes the first `xinpinshoufa` entry as JSON text in the `data` extra; with
                    // no entry it shows a hint instead.
                    case R.id.img_xinpingshoufa:
                        inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.new_button_name1));
                        if (xinpinshoufaJsonArray.length() > 0) {
                            Intent intentXinpinshufaActivity = new Intent(mContext, XinpinshufaActivity.class);
                            intentXinpinshufaActivity.putExtra("data", xinpinshoufaJsonArray.getJSONObject(0).toString());
                            startActivity(intentXinpinshufaActivity);
                        } else {
                            Toast.makeText(mContext, getString(R.string.new_button_hint), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.img_changxiaoshangpin:
                        inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.new_button_name2));
                        Intent intentChangxiaoshangpinActivity = new Intent(mContext, ChangxiaoshangpinActivity.class);
                        startActivity(intentChangxiaoshangpinActivity);
                        break;

                    // `openTimeBuyActivity` reads the view's tag, which `addEnterButtonView` set
                    // to `qiangshihuiJsonArray[0]`. Checking the array here means an empty-object
                    // tag is never sent.
                    case R.id.img_qiangshihui:
                        inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.new_button_name3));
                        if (qiangshihuiJsonArray.length() > 0) {
                            openTimeBuyActivity(v);
                        } else {
                            Toast.makeText(mContext, getString(R.string.new_button_hint), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.img_shichihui:
                        inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.new_button_name4));
                        if (shichihuiJsonArray.length() > 0) {
                            Intent intentShichihuiActivity = new Intent(mContext, ShichihuiActivity.class);
                            intentShichihuiActivity.putExtra("data", shichihuiJsonArray.getJSONObject(0).toString());
                            startActivity(intentShichihuiActivity);
                        } else {
                            Toast.makeText(mContext, getString(R.string.new_button_hint), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.img_huodong:
                        inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.new_button_name5));
                        Intent intentHuodongActivity = new Intent(mContext, HuodongActivity.class);
                        startActivity(intentHuodongActivity);
                        break;

                    // Logged-out users get the login dialog. Logged-in users are split by
                    // `storeMasterType` in the cached `myshop` JSON: "0" opens their own shop, and
                    // any other value asks the server whether they may open one, with the answer
                    // arriving as message 434.
                    case R.id.img_dianpu:

                        if (!LoginLogoutAction.isLoginSuccess()) {
                            inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.new_button_name6));
                            LoginLogoutAction.showLoginDialog(mContext);
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(sharedPreferencesHelper.getStringValue("myshop"));
                        if (jsonObject.getString("storeMasterType").equals("0")) {
                            inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.view_bottom_enter_store));
                            Intent myshopIntent = new Intent(mContext, MyShopActivity.class);
                            startActivity(myshopIntent);
                        } else {
                            inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.new_button_name6));
                            runCanOpenStoreTask();
                        }
                        break;
                    case R.id.img_dingdan:
                        inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.new_button_name7));
                        if (!LoginLogoutAction.isLoginSuccess()) {
                            LoginLogoutAction.showLoginDialog(mContext);
                        } else {
                            Intent intentActMyBuy = new Intent(mContext, ActMyBuy.class);
                            intentActMyBuy.putExtra("position", 0);
                            startActivity(intentActMyBuy);
                        }
                        break;

                    case R.id.img_fenlei:
                        inserCodeOnClick("首页", "btn:" + mContext.getString(R.string.new_button_name8));
                        // Switches the host activity's pager to page 1 through its static
                        // `instance`, so that activity must already exist.
                        MainActivity.instance.mViewPager.setCurrentItem(1);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        }


        // Routes a tap on an activity's cover by its `ActivityType`. Code 7 opens the
        // special-goods screen, code 10 opens the coupon screen (after login), and any other code
        // opens the activity screen in `AREA` mode. The click is recorded first, using the
        // activity `Id`.
        private void openTopHot(View v) throws JSONException {
            JSONObject json = (JSONObject) v.getTag();
            inserCodeOnClick("首页", "activity-" + json.getString("Id"));

            if (json.getInt("ActivityType") == ACTIVITY_TYPE_SEPCIAL) {

                Intent intentSpecial = new Intent(mContext, SpecialActivitiesGoodsActivity.class);
                intentSpecial.putExtra("ID", json.getString("Id"));
                intentSpecial.putExtra("CoverImage", json.getString("CoverImage"));
                intentSpecial.putExtra("ActivityName", json.getString("ActivityName"));
                intentSpecial.putExtra("ActivityType", json.getString("ActivityType"));

                startActivity(intentSpecial);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
            else if (json.getInt("ActivityType") == ACTIVITY_TYPE_E_COUPON) {//电子优惠券

                if (!LoginLogoutAction.isLoginSuccess()) {
                    LoginLogoutAction.showLoginDialog(mContext);
                }
                else{

                    Intent intentCpupon = new Intent(mContext, ElectronicCouponActivity.class);
                    intentCpupon.putExtra("ActivityId", json.getString("Id"));
                    intentCpupon.putExtra("ActivityName", json.getString("ActivityName"));
                    // Unlike the other screens, which get `ActivityType` as a string, the coupon
                    // screen receives it as the int 10.
                    intentCpupon.putExtra("ActivityType",10);

                    startActivity(intentCpupon);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                }
            }
            else {
                StatService.onEvent(mContext, "ThematicActivitiesId", "专题活动次数");
                openSalesBestActivity(v, AREA);
            }
        }


        // The extra is the tag's `toString()`, which is the JSON text of the time-buy or
        // `qiangshihui` entry that `addEnterButtonView` stored.
        private void openTimeBuyActivity(View v) {
            Intent intent = new Intent(mContext, SaleFlashActivity.class);
            intent.putExtra("data", (v.getTag()).toString());
            startActivity(intent);
        }


        // The tag must be an activity JSON with `Id`, `CoverImage`, `ActivityName` and
        // `ActivityType`, or the lookup throws and the caller's catch drops the tap. Both modes
        // send the same four extras; `HOT` adds `is_hot`.
        private void openSalesBestActivity(View v, int type) throws JSONException {
            JSONObject json = (JSONObject) v.getTag();
            Log.i("devA", "======openSalesBestActivity" + " json = " + json.toString());
            inserCodeOnClick("首页", "activity-" + json.getString("Id"));
            Intent intent = new Intent(mContext, SalesBestActivity.class);
            if (type == HOT) {// hot sales activity
                intent.putExtra("hot_view", json.getString("Id"));// activity id
                intent.putExtra("is_hot", true);
                intent.putExtra("CoverImage", json.getString("CoverImage"));
                intent.putExtra("ActivityName", json.getString("ActivityName"));
                intent.putExtra("ActivityType", json.getString("ActivityType"));
            }
            if (type == AREA) { // area sales activity
                intent.putExtra("hot_view", json.getString("Id"));
                intent.putExtra("CoverImage", json.getString("CoverImage"));
                intent.putExtra("ActivityName", json.getString("ActivityName"));
                intent.putExtra("ActivityType", json.getString("ActivityType"));
            }
            startActivity(intent);
            ((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
    };


    /**
     * 设置tag和alias
     */
    private Set<String> tagSet = new LinkedHashSet<String>();
    /**
     * Request code checked in `onActivityResult` when a screen reports that a product was added.
     */
    private static final int RESULT_ADD_GOODS = 1;
    /**
     * Handles the push-registration result. Code 0 only logs. Code 6002 (a timeout) re-sends the
     * same tags with a null alias when the device is online, and only logs otherwise. Any other
     * code is logged.
     */
    public final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    if (ZteUtil.isConnected(mContext.getApplicationContext())) {
                        JPushInterface.setAliasAndTags(mContext.getApplicationContext(), null, tags); //要重新添加
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.i(TAG, logs);
            }
        }
    };
    /**
     * `ANIMATION_ROLL_ADVERTISE` (2000) serves as a message `what` code, not as a delay. It does
     * not clash with the task result codes the main handler switches on (0, 103, 124, 125, 155,
     * 168, 169, 227, 228, 434, 443, 451).
     */
    private static final int ANIMATION_MAGIN_TIME = 4 * 1000;
    private static final int ANIMATION_ROLL_ADVERTISE = 2 * 1000;
    private static final int ANIMATION = 1000;
    /**
     * Delay in milliseconds between two headline steps of the roll loop.
     */
    private static final int ANIMATION_NEXT_TIME = 3 * 1000;

    /**
     * 通过handler处理
     */
    Handler handler = new Handler() {

        // Every result from a task started with this handler arrives here. The message's `obj` is
        // parsed once into `jsonObject`; when `obj` is null it stays null, and any branch that
        // reads it throws. Any exception in a branch lands in the outer catch, which shows the
        // network-timeout toast and cancels all tasks.
        @Override
        public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
            try {
                if (msg.obj != null) {
                    jsonObject = new JSONObject(msg.obj.toString());
                }

                Log.i(TAG, "msg.what=" + msg.what);
                switch (msg.what) {
                    case 168:
                        // 轮播图
                        ProgressDialogOperate.dismissProgressDialog();
                        getAdvertisementSuccess(jsonObject);
                        break;
                    case 169:
                        // Tehui
                        ProgressDialogOperate.dismissProgressDialog();
                        getActivitiesSuccess(jsonObject);
                        break;
                    case 103:
                        // The total is stored before the page is merged, so the scroll listener
                        // can compare the list size against it straight after this message.
                        totalCount = Integer.parseInt(jsonObject.getString("TotalCount"));
                        ProgressDialogOperate.dismissProgressDialog();
                        getTodayRecommedSuccess(jsonObject);
                        break;
                    // Message 124 means adding the product succeeded: the guard is cleared, the
                    // server message is shown, and the product with id `addProID` is flagged in
                    // the goods list. Message 125 clears the guard and only shows the message.
                    case 124:
                        ProgressDialogOperate.dismissProgressDialog();
                        addProductsTask = null;
                        Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                        refreshGoodsList(Integer.parseInt(addProID));
                        break;
                    case 125:
                        ProgressDialogOperate.dismissProgressDialog();
                        addProductsTask = null;
                        Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                        break;
                    // Message 227 answers two kinds of request, the top-level list (parent "0")
                    // and one special activity's goods, and the code routes on whether the special
                    // queue is non-empty. The queue is empty until `gainActivitiesListSuccess`
                    // fills it and empty again once `gainSpecialActivitiesGoodsSuccess` has
                    // drained it. A top-level request therefore has to complete while the queue is
                    // empty to be read as a list.
                    case 227:
                        ProgressDialogOperate.dismissProgressDialog();
                        if (specialActivitiesJsonArray.length() > 0) {
                            gainSpecialActivitiesGoodsSuccess(jsonObject);
                        } else {
                            gainActivitiesListSuccess(jsonObject);
                        }

                        break;
                    case 228:
                        ProgressDialogOperate.dismissProgressDialog();
                        gainInformationListSuccess(jsonObject);
                        break;
                    // No progress dialog is dismissed here because `runGainAreaListTask` never
                    // shows one.
                    case 443:
                        gainAreaListTaskSuccess(jsonObject);
                        break;
                    case 451:
                        //首页按钮控制信息
                        ProgressDialogOperate.dismissProgressDialog();
                        getHomePageButtonControlSuccess(jsonObject);
                        break;
                    case 434:
                        ProgressDialogOperate.dismissProgressDialog();
                        canOpenStoreTask = null;
                        // ResultCode "1000" means the user may open a store, so the open-shop
                        // screen starts; any other code shows the server's message instead.
                        if (jsonObject.getString("ResultCode").equals("1000")) {
                            Intent intent = new Intent(mContext, OpenShopActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Self-rescheduling headline loop. Each tick advances the index, posts the
                    // next tick 3000 ms later, then sets the text. With `mLength` 3 the index goes
                    // 0, 1, 2, 0. The next tick is posted before the text is set, so an exception
                    // there (for example no headline row inflated yet) is swallowed and the loop
                    // keeps running. The loop ends only when `pauseAnimationRoll` clears the flag
                    // and removes the queued message.
                    case ANIMATION_ROLL_ADVERTISE:
                        try {
                            if (startAnimationRoll) {
                                if (curRollIndex + 1 < mLength) {
                                    curRollIndex++;
                                } else {
                                    curRollIndex = 0;
                                }
                                handler.sendEmptyMessageDelayed(ANIMATION_ROLL_ADVERTISE, ANIMATION_NEXT_TIME);
                                itemView.tv_roll_advertise_name.setText(rollAdvertiseArray.getJSONObject(curRollIndex).getString("title"));//实现文字滚动
                            }
                        } catch (Exception e) {
                        }
                        break;
                    // Message 0 means the request timed out: the user is told, every task is
                    // cancelled (which also shuts the executor down), and the refresh spinner is
                    // stopped.
                    case 0:
                        // 超时
                        ProgressDialogOperate.dismissProgressDialog();
                        Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                        stopAllTask();
                        ll_pullview.onRefreshComplete();
                        break;
                    // Message 155 only dismisses the dialog and cancels all tasks, with no toast.
                    case 155:
                        ProgressDialogOperate.dismissProgressDialog();
                        stopAllTask();
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                // Reached for malformed JSON, missing keys, or a null `jsonObject`. It reports the
                // problem as a network timeout and cancels everything pending.
                e.printStackTrace();
                ProgressDialogOperate.dismissProgressDialog();
                Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();

                stopAllTask();
            }
        }
    };

    /**
     * A separate handler, so the city-activity reply, which also arrives as message 227, is not
     * confused with the main activity-list or special-goods replies.
     */
    Handler handlerCityGoods = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
            try {
                if (msg.obj != null) {
                    jsonObject = new JSONObject(msg.obj.toString());
                }

                Log.i(TAG, "msg.what=" + msg.what);
                switch (msg.what) {
                    case 227: // 同城优选
                        ProgressDialogOperate.dismissProgressDialog();
                        gainCityGoodsSuccess(jsonObject);
                        break;
                    case 0:
                        // 超时
                        ProgressDialogOperate.dismissProgressDialog();
                        Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                        stopAllTask();
                        ll_pullview.onRefreshComplete();
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                ProgressDialogOperate.dismissProgressDialog();
                Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                stopAllTask();
            }
        }
    };

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this
     * constructor must stay.
     */
    public RecommendFragment() {

    }

    /**
     * `imageLoader` and `options` are set in `onCreateView`. The adapter's `addGoodView`,
     * `addActivityView` and the pager code use these fields, so they must be set before the list
     * first draws rows.
     */
    private ImageLoader imageLoader;

    private DisplayImageOptions options;

    /**
     * Marks the analytics customer first (the stored user name when logged in, null otherwise),
     * then records the click with a page title and description. `insertCodeLoading` below does the
     * same for a page-load event.
     */
    private void inserCodeOnClick(String title, String decrip) {
        if (!LoginLogoutAction.isLoginSuccess()) {
            InsertCodeUtil.insertCodeCustomer(null);
        } else {
            InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
        }

        InsertCodeUtil.insertCodePageOnClick(title, decrip);
    }

    private void insertCodeLoading(String str) {

        if (!LoginLogoutAction.isLoginSuccess()) {
            InsertCodeUtil.insertCodeCustomer(null);
        } else {
            InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
        }

        InsertCodeUtil.insertCodePageLoading(str);


    }

    /**
     * `mContext` must be set before `initView` and `initValue`, because both use it and
     * `initValue` already starts network tasks. `options` and `imageLoader` are set before the
     * view is returned, so they are ready when the list lays out its first rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recommend, container, false);
        mContext = this.getActivity();


        // Configures the analytics SDK with the hosting activity before any event is recorded.
        WebtrendsConfigurator.ConfigureDC(mContext);

        initView(v);
        initValue();

        options = UILApplication.setOptionsLength();
        imageLoader = ImageLoader.getInstance();

        changeFonts(v);
        return v;
    }

    /**
     * Applies the font asset to every text view under the inflated root.
     */
    private void changeFonts(View v) {
        FontManager.changeFonts((ViewGroup) v, (Activity) mContext, "fonts/xiyuan.ttf");
    }

    /**
     * Runs the first reload once the host activity exists. With `isClearCache` false it reuses any
     * arrays already filled.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        android.util.Log.i(TAG, "onActivityCreated");
        reflashValue();
    }

    /**
     * Becoming visible re-runs `reflashValue`. Becoming hidden tears down only on the first hidden
     * hint after a visible one, guarded by `TAG_VISIBLE`.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        android.util.Log.i(TAG, "setUserVisibleHint" + " isVisibleToUser = " + isVisibleToUser);
        if (isVisibleToUser) {
            TAG_VISIBLE = true;
            reflashValue();
        } else {
            if (TAG_VISIBLE) {
                TAG_VISIBLE = false;
                destroyValue();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Push registration is retried on each resume until `jpushFlag` is set. The analytics page
     * start is paired with the page end in `onPause`.
     */
    @Override
    public void onResume() {
        super.onResume();
        initJPush();
        StatService.onPageStart(mContext, "首页");
    }

    @Override
    public void onPause() {
        StatService.onPageEnd(mContext, "首页");
        super.onPause();
    }

    /**
     * Public hook for a forced reload, bypassing the three-hour freshness check in `runHttpTask`.
     */
    public void clearCache() {
        runHttpTask(true);
    }

    /**
     * The city selector views belong to the host activity (`MainActivity.instance`), not to this
     * fragment's layout, so that activity must already have them inflated. The slider layout is
     * added as a list header before the adapter is set.
     */
    private void initView(View v) {
        img_top = (ImageView) v.findViewById(R.id.img_top);
        img_top.setVisibility(View.GONE);
        ll_pullview = (PullToRefreshListView) v.findViewById(R.id.pull_ref_recommend_list);

        viewBottom = (LinearLayout) v.findViewById(R.id.view_bottom);
        ll_city = (LinearLayout) MainActivity.instance.findViewById(R.id.ll_city);
        tv_city = (TextView) MainActivity.instance.findViewById(R.id.tv_city);
        ll_city.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showPopupWindow(arg0);
            }
        });


        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View sliderLayout = mInflater.inflate(R.layout.slid_layout, null);

        //=== begin=================轮播图
        initSliderView(sliderLayout);
        //=== end=================轮播图

        img_top.setOnClickListener(clickListener);

        adapter = new MyListAdapter();

        // Only pulling down from the top refreshes; extra pages come from the scroll listener.
        ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        actualListView = ll_pullview.getRefreshableView();
        registerForContextMenu(actualListView);
        actualListView.addHeaderView(sliderLayout);
        actualListView.setAdapter(adapter);

        actualListView.setOnScrollListener(scrollListener);


        // Installs the pull-to-refresh listener, which forces `runHttpTask(true)`.
        addListview();

    }

    /**
     * Configures the slider only once; later calls just reuse `mSliderLayout`. The duration of
     * 7000 ms is the interval between automatic slide changes.
     */
    private void initSliderView(View view) {

        if (mSliderLayout == null) {

            img_quan = (ImageView) view.findViewById(R.id.img_quan);
            mSliderLayout = (SliderLayout) view.findViewById(R.id.slider);

            mSliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
            mSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);

            mSliderLayout.setCustomAnimation(new DescriptionAnimation());
            mSliderLayout.setDuration(7000);
        }


    }

    /**
     * Rebuilds all slides from `array`. Each entry needs `activityImage` and `activityName`; if
     * one is missing, the JSONException stops the loop and the slides already added remain. A
     * slide tap is routed by `secondType`: "0" opens a web page, "1" the activity screen, "3" a
     * product, and any other value does nothing.
     */
    private void initSliderValus(JSONArray array) {

        if (mSliderLayout != null) {
            mSliderLayout.removeAllSliders();

            try {
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    final JSONObject json = (JSONObject) array.get(i);
                    DefaultSliderView defaultSliderView = new DefaultSliderView(mContext);
                    String imgUrl = json.getString("activityImage");
                    String name = json.getString("activityName");
                    Log.i("sliderLayout", "imgUrl：" + imgUrl);
                    Log.i("sliderLayout", "name：" + name);
                    defaultSliderView
                            .image(imgUrl)
                            .setScaleType(BaseSliderView.ScaleType.Fit)
                            .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                @Override
                                public void onSliderClick(BaseSliderView slider) {
                                    try {
										/*
										   * secondType 0=H5链接 1 专题活动 2 子馆 3 商品
										   */
                                        String type = json.getString("secondType");
                                        if (type.equals("0")) {// H5链接
                                            inserCodeOnClick("首页", "banner:link");
                                            String banner_url = json.getString("activityUrl");
                                            // Matching is case-insensitive. Only register and
                                            // first-order links require a login; they then lose an
                                            // empty telephone parameter and gain device and token
                                            // parameters. For example,
                                            // `p?a=1&telephone=&UrlType=Register` becomes
                                            // `p?a=1&UrlType=Register&device_id=<id>&token=<token>`.
                                            if (banner_url.toLowerCase().contains(
                                                    "UrlType=Register".toLowerCase())
                                                    || banner_url.toLowerCase().contains(
                                                    "UrlType=FirstOrder".toLowerCase())) {
                                                // 注册和首单才要添加token
                                                if (!LoginLogoutAction.isLoginSuccess()) {
                                                    LoginLogoutAction
                                                            .showLoginDialog(mContext);
                                                    return;
                                                }
                                                // 去掉telephone=参数

                                                banner_url = banner_url.replace("&telephone=&", "&");
                                                banner_url = banner_url + "&device_id=" + deviceId
                                                        + "&token=" + Contents.TOKEN;
                                            }

                                            Intent intent = new Intent(mContext,
                                                    H5WebActivity.class);
                                            intent.putExtra("url", banner_url);
                                            mContext.startActivity(intent);
                                            ((Activity) mContext)
                                                    .overridePendingTransition(
                                                            R.anim.slide_right_in,
                                                            R.anim.slide_left_out);
                                        } else if (type.equals("1")) { // 专题活动
                                            Intent intent = new Intent(mContext,
                                                    SalesBestActivity.class);
                                            // For secondType "1" the slide's `productID` is passed
                                            // as `hot_view`, the key `SalesBestActivity` receives
                                            // the activity id under in `openSalesBestActivity`.
                                            inserCodeOnClick("首页", "banner:activity-" + json.getString("id"));
                                            intent.putExtra("CoverImage", json.getString("coverImage"));
                                            intent.putExtra("ActivityName", json.getString("activityName"));
                                            intent.putExtra("hot_view", json.getString("productID"));
                                            intent.putExtra("isHotSale", "2");
                                            startActivity(intent);
                                            ((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                        } else if (type.equals("3")) {// 商品
                                            // A product slide opens the product screen with
                                            // `sharetype` "productarctive", the same value
                                            // `onPreview` sets for activity items.
                                            inserCodeOnClick("首页", "banner:product-" + json.getString("productID"));
                                            Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                                            intent.putExtra("id", json.getString("productID"));
                                            intent.putExtra("sharetype", "productarctive");
                                            startActivity(intent);
                                            ((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    mSliderLayout.addSlider(defaultSliderView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 活动期间每天首次加载时弹出热门活动对话框
    private void initHotActivity() {
        // Shows the hot-activity dialog at most once per day, and only while `now` is inside the
        // `start`–`end` window and `hotJsonArray` has entries. When no time is saved under
        // `hot_time_auto` yet, the dialog is allowed.
        try {
            if (hotJsonArray != null && hotJsonArray.length() > 0) {
                // 判断今天是否弹出热门活动对话框，根据时间判断
                SimpleDateFormat t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Boolean tag = false;
                String time = sharedPreferencesHelper.getStringValue("hot_time_auto");
                if (time == null) {
                    tag = true;
                } else {
                    Date share = t.parse(time);
                    // Compares the value `Date.getDay()` gives for the saved time with the one for
                    // `now`; any difference allows the dialog again.
                    if (share.getDay() != now.getDay()) {// 今天还没有弹出过
                        tag = true;
                    }
                }

                // Both ends of the window are inclusive. The current time is saved before the
                // dialog is shown, so a second call on the same day finds the mark and skips.
                if (now.compareTo(start) >= 0 && now.compareTo(end) <= 0 && tag) {
                    // 标记为已弹出
                    sharedPreferencesHelper.putStringValue("hot_time_auto",
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    onShowHot((hotJsonArray.get(0)).toString());
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, e.toString());
        }
    }

    /**
     * Order matters: the preferences helper comes first because the push and cache steps read it.
     * Then come the hot-dialog window, the device id (used in banner links), a one-shot location,
     * push registration, and finally `runHttpTask(false)`, which loads only when the cached data
     * is older than three hours.
     */
    private void initValue() {
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        try {
            SimpleDateFormat t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            start = t.parse("2014-11-6 08:00:00");
            end = t.parse("2014-11-10 23:59:59");
            now = new Date();
        } catch (Exception e) {

        }
        tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = tm.getDeviceId();
        // 定位一次
        initLocation();
        // JPush 初始化
        initJPush();
        runHttpTask(false);
    }

    /**
     * Asks for a single high-accuracy fix (a scan span of 0 means no repeats) with address
     * details, since the listener needs `getCity()`.
     */
    private void initLocation() {
        mLocationClient = new LocationClient(mContext);
        mLocationClient.registerLocationListener(mBDLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//高精度定位模式
        option.setCoorType("bd09ll");//返回的定位结果坐标系
        option.setScanSpan(0);//仅定位一次
        option.setIsNeedAddress(true);//需要地址信息
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);//需要位置语义化结果
        option.setIsNeedLocationPoiList(true);//需要POI结果
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    /**
     * Reload used whenever the fragment becomes visible. With `isClearCache` set it forces a full
     * reload. Otherwise the button settings are always refetched, the activity list only when
     * empty, and the slider is refetched when empty or rebuilt from `actJsonArray`. The adapter is
     * then reattached and the refresh spinner stopped.
     */
    private void reflashValue() {
        android.util.Log.i(TAG, "reflashValue");
        img_top.setBackgroundResource(R.drawable.ic_top);
        img_top.setVisibility(View.GONE);
        if (isClearCache) {
            runHttpTask(true);
            android.util.Log.i(TAG, "reflashValue runHttpTask(true)");
        } else {
            android.util.Log.i(TAG, "reflashValue update");
            // The executor has to be rebuilt here because becoming hidden or `onStop` may have
            // shut it down.
            if (threadPool == null || threadPool.isShutdown()) {
                threadPool = Executors.newSingleThreadExecutor();
            }
            runGetHomePageButtonControlTask();
            if (activitiesJsonArray == null || activitiesJsonArray.length() == 0) {
                runGainActivitiesListTask("0");
            }
            if (actJsonArray == null || actJsonArray.length() == 0) {
                runGetAdvertisementListTask();
            } else {
                //=== begin=================轮播图
                initSliderValus(actJsonArray);
                //=== end=================轮播图
            }
            if (visibleJsonArray != null && visibleJsonArray.length() == 0) {
            }
        }
        actualListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        ll_pullview.onRefreshComplete();

    }


    /**
     * Uses `execute` rather than `threadPool`, so this check does not wait behind queued list
     * requests; the null guard stops double taps from sending it twice.
     */
    private void runCanOpenStoreTask() {
        if (canOpenStoreTask == null) {
            ProgressDialogOperate.showProgressDialog(mContext, handler);
            canOpenStoreTask = new CanOpenStoreTask(mContext, handler);
            String[] par = {};
            canOpenStoreTask.execute(par);
        }
    }

    /**
     * Teardown when the fragment is hidden: it cancels tasks, then releases background drawables
     * of the list children. Only activity rows and product rows are touched, picked by their
     * `ItemTag` type. Failures are printed and ignored.
     */
    private void destroyValue() {
        try {
            stopAllTask();
            destroyView(img_top);
            for (int i = 0; i < actualListView.getChildCount(); i++) {
                View v = actualListView.getChildAt(i);
                if (v != null) {
                    ItemTag tag = (ItemTag) v.getTag();

                    // The banner row is skipped. Button-area rows also go untouched because only
                    // the two tested row types have views released.
                    if (tag != null && tag.type != ItemType.TYPE_banner) {
                        if (tag.type == ItemType.TYPE_RECOMMEND_HOT) {
                            destroyView(v.findViewById(R.id.img_bottom_hot_1));
                            destroyView(v.findViewById(R.id.img_bottom_hot_2));
                            destroyView(v.findViewById(R.id.img_bottom_hot_3));
                            v.destroyDrawingCache();
                        } else if (tag.type == ItemType.TYPE_RECOMMEND_ITEM) {
                            destroyView(v.findViewById(R.id.ll_left));
                            destroyView(v.findViewById(R.id.img_left));
                            destroyView(v.findViewById(R.id.img_left_share));
                            destroyView(v.findViewById(R.id.ll_right));
                            destroyView(v.findViewById(R.id.img_right));
                            destroyView(v.findViewById(R.id.img_right_share));

                            v.destroyDrawingCache();
                        }
                    }
                }
            }
            // `stopAllTask` is called a second time after the view cleanup.
            getResources().flushLayoutCache();
            stopAllTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the home data. `tag` true forces a load; otherwise a load happens only when the saved
     * `today_recomend_time` is over three hours old. It starts the button settings, the slider
     * ads, the top-level activity list and, when a city is known, that city's activities. Goods
     * pages are requested only from the scroll listener.
     */
    private void runHttpTask(boolean tag) {
        android.util.Log.i(TAG, "runHttpTask tag =" + tag);
        long time = sharedPreferencesHelper.getLongValue("today_recomend_time");
        System.out.println("runHttpTask time=" + time);
        if (((System.currentTimeMillis() - time) > RecommendValidInterval) || tag) {
            // Both static flags are cleared only when a load actually starts, so a forced clear
            // that is skipped stays pending.
            isRefreshForRecommand = false;
            isClearCache = false;
            if (threadPool == null || threadPool.isShutdown()) {
                threadPool = Executors.newSingleThreadExecutor();
            }
            android.util.Log.i(TAG, "gainAdvertisementListTask =" + gainAdvertisementListTask);
            insertCodeLoading("首页加载");

            runGetHomePageButtonControlTask();

            runGetAdvertisementListTask();

            runGainActivitiesListTask("0");
            if (city != null) {
                runGainCityGoodsTask();
            }
        }
    }

    private void runGetTodayRecommendTaks() {
        if (getTodayRecommedTask == null) {
            getTodayRecommedTask = new GetTodayRecommedTask(mContext, handler);
            // `pageindex` is pre-incremented, so from 0 the parameters are "1" and "20". A
            // cancelled or failed request undoes the increment.
            String[] parms = {String.valueOf(++pageindex), String.valueOf(pagesize)};
            getTodayRecommedTask.executeOnExecutor(threadPool, parms);
        }
    }

    /**
     * Parent id "0" asks for the top-level list. Special activities reuse the same task class with
     * their own id, via `runGetSpecialActivitiesGoodsTask`.
     */
    private void runGainActivitiesListTask(String parentID) {
        if (gainActivitiesListTask == null) {
            gainActivitiesListTask = new GainActivitiesListTask(mContext, handler);
            String[] parms = {parentID};
            gainActivitiesListTask.executeOnExecutor(threadPool, parms);
        }
    }

    private void runGetAdvertisementListTask() {
        if (gainAdvertisementListTask == null) {
            gainAdvertisementListTask = new GainAdvertisementListTask(mContext, handler);
            gainAdvertisementListTask.executeOnExecutor(threadPool, "");
        }
    }

    private void runGetHomePageButtonControlTask() {
        if (gainHomePageButtonControlTask == null) {
            gainHomePageButtonControlTask = new GainHomePageButtonControlTask(mContext, handler);
            gainHomePageButtonControlTask.executeOnExecutor(threadPool, "");
        }
    }

    /**
     * Registers for push only once both `jpushid` and `jpushgroupid` are stored. The alias is the
     * store master id, and the three ids become tags. `tagSet` is a LinkedHashSet, so an id that
     * appears twice is registered once.
     */
    public void initJPush() {
        if (!jpushFlag) {
            sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
            String storeMasterId = sharedPreferencesHelper.getStringValue("storeMasterId");
            String jpushId = sharedPreferencesHelper.getStringValue("jpushid");
            String jpushGroupId = sharedPreferencesHelper.getStringValue("jpushgroupid");
            if (jpushId != null && jpushGroupId != null) {
                jpushFlag = true;
                JPushInterface.init(mContext);
                JPushInterface.setDebugMode(true);
                tagSet.add(storeMasterId);
                tagSet.add(jpushId);
                tagSet.add(jpushGroupId);
                //调用JPush API设置Alias和Tag
                JPushInterface.setAliasAndTags(mContext.getApplicationContext(), String.valueOf(storeMasterId), tagSet, mAliasCallback);
            }
        }
    }

    /**
     * Returns 0 when no store id is stored. A non-numeric value throws, and the calling share
     * method's catch then cancels the share.
     */
    private int getStroeID() {
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        String id = sharedPreferencesHelper.getStringValue("storeid");
        return id == null ? 0 : Integer.parseInt(id);
    }

    /**
     * 商品一键分享
     */
    public void onShare() {
        // Shares the product at `pop_index`; the caller must set that index first.
        shareAppGoods();
    }

    /**
     * 商品分享
     */
    private void shareAppGoods() {
        // The share title is built as name, price label and price. The store id comes from
        // preferences rather than from the product, and all four frame buttons stay visible (false
        // means not hidden).
        try {
            JSONObject json = visibleJsonArray.getJSONObject(pop_index);
            String rebates = json.getString("rebates");
            String id = json.getString("id");
            String productName = json.getString("productName");
            String productImage = json.getString("productImage");
            String url = json.getString("url");
            String productPrice = json.getString("productPrice");
            String storeId = getStroeID() + "";
            MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener = new MySharePlatformView.ShareDialogOnClickListener() {

                @Override
                public void onClick(int itembtn) {

                }
            };

            OnekeyShare oks = setshareParam(productName + " " + getString(R.string.MyShopActivity_price) + productPrice, productImage,
                    url, shareDialogOnClickListener, true, String.valueOf(storeId), id, rebates, null);
            oks.setTvShareTitle(getString(R.string.MyShopActivity_share_to));
            setShareFrameBtnVisibility(oks, false, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Differs from the no-argument version in two ways: it takes the store id from the product's
     * own `storeid`, and it passes `integ` through as the integral value.
     */
    private void shareAppGoods(String integ) {
        try {
            JSONObject json = visibleJsonArray.getJSONObject(pop_index);
            String rebates = json.getString("rebates");
            String id = json.getString("id");
            String productName = json.getString("productName");
            String productImage = json.getString("productImage");
            String url = json.getString("url");
            String productPrice = json.getString("productPrice");
            String storeId = json.getString("storeid");
            MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener = new MySharePlatformView.ShareDialogOnClickListener() {

                @Override
                public void onClick(int itembtn) {

                }
            };

            OnekeyShare oks = setshareParam(productName + " " + getString(R.string.MyShopActivity_price) + productPrice, productImage,
                    url, shareDialogOnClickListener, true, String.valueOf(storeId), id, rebates, integ);
            oks.setTvShareTitle(getString(R.string.MyShopActivity_share_to));
            setShareFrameBtnVisibility(oks, false, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike `setshareParam`, this keeps the title and the body text apart and uses the image URL
     * as given, with no fallback icon.
     */
    public OnekeyShare setHotShareParam(String title, String info, String img, String url,
                                        MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener, boolean flag, String sid,
                                        String pid, String rebates, String integ) {
        OnekeyShare oks = new OnekeyShare();
        oks.setMyShopActvity(mContext);
        oks.setShareDialogOnClickListener(shareDialogOnClickListener);
        oks.setNotification(R.drawable.ic_launcher, getResources().getString(R.string.app_name));
        oks.setTitle(title);
        oks.setTitleUrl(url);
        oks.setText(info);
        oks.setImageUrl(img);
        oks.setFlag(flag);
        // 覆盖网页分享
        oks.setUrl(url);
        oks.setSite(getResources().getString(R.string.app_name));
        oks.setSiteUrl(url);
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

    public OnekeyShare setshareParam(String info, String img, String url,
                                            MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener, boolean flag, String sid,
                                            String pid, String rebates, String integ) {
        OnekeyShare oks = new OnekeyShare();
        oks.setMyShopActvity(mContext);
        oks.setShareDialogOnClickListener(shareDialogOnClickListener);
        oks.setNotification(R.drawable.ic_launcher, getResources().getString(R.string.app_name));
        oks.setTitle(info);
        oks.setTitleUrl(url);
        // text是分享文本
        if (flag) {
            // With `flag` set, the body is a fixed share message plus the URL; otherwise it is
            // `info` plus the URL.
            oks.setText(getString(R.string.MyShopActivity_share_msg) + " " + url);
        } else {
            oks.setText(info + " " + url);
        }
        oks.setFlag(flag);

        // imageUrl是图片的网络路径，gif或空时使用默认图标
        if (img == null || TextUtils.isEmpty(img) || img.endsWith(".gif")) {
            // A missing, empty or `.gif` image is replaced by the launcher icon on the image host.
            oks.setImageUrl(Contents.url_image + "images/ic_launcher.png");
        } else {
            oks.setImageUrl(img);
        }

        // 覆盖网页分享
        oks.setUrl(url);
        oks.setSite(getResources().getString(R.string.app_name));
        oks.setSiteUrl(url);
        oks.setComment(getString(R.string.MyShopActivity_share_des));
        oks.setProductId(pid);
        oks.setStoreId(sid);
        oks.setSilent(false);

        // The caller marker is set only when a product id is given, which separates product shares
        // from other shares.
        if (pid != null && !pid.equals("")) {
            oks.setCaller("shareAppGoods");
        }
        oks.setRebate(rebates);
        oks.setIntegral(integ);
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
        return oks;
    }

    /**
     * Also shows the dialog, so it must be the last call after every other setter on `oks`.
     */
    public void setShareFrameBtnVisibility(OnekeyShare oks, boolean isBtnCopyInfoHidden, boolean isBtnPreHidden, boolean isBtnEditHidden,
                                                  boolean isBtnDelHidden) {
        oks.setBtnCopyInfoHidden(isBtnCopyInfoHidden);
        oks.setBtnPreHidden(isBtnPreHidden);
        oks.setBtnEditHidden(isBtnEditHidden);
        oks.setBtnDelHidden(isBtnDelHidden);
        // Showing the dialog is the final step of every share path.
        oks.show(mContext);
    }

    /**
     * Items with a non-empty `LinkUrl` open as a web page; the rest open the product screen. A
     * missing `LinkUrl` key throws, and the catch drops the tap.
     */
    public void onPreview(JSONObject json) {
        try {
            String LinkUrl = json.getString("LinkUrl");

            if (LinkUrl != null && !LinkUrl.equals("")) {
                Intent intent = new Intent(mContext, WebActivity.class);
                String telphone = "telphone=" + sharedPreferencesHelper.getStringValue(" username");
                // The query string is the Base64 of "telphone=" plus the stored user name, with no
                // line wrapping. For example, "telphone=abc" encodes to "dGVscGhvbmU9YWJj", giving
                // `LinkUrl?dGVscGhvbmU9YWJj`.
                String base64_url = new String(Base64.encode(telphone.getBytes(), Base64.NO_WRAP));
                LinkUrl = LinkUrl + "?" + base64_url;
                intent.putExtra("url", LinkUrl);
                startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, GoodsDetailActivity.class);
                String id;
                // Activity products carry their id under `Id`, while recommended goods use `id`;
                // both shapes reach this method.
                if (json.has("Id")) {
                    id = json.getString("Id");
                } else {
                    id = json.getString("id");
                }
                inserCodeOnClick("首页", "product-" + id);
                intent.putExtra("id", id);
                // An `ActivityId` switches the product screen to activity ordering. The id must be
                // numeric, or the exception cancels the preview.
                if (json.has("ActivityId")) {
                    intent.putExtra("activityId", Integer.parseInt(json.getString("ActivityId")));
                    intent.putExtra("orderType", 5);
                    intent.putExtra("orderStyleid", 2);
                }
                if (json.has("ActivityType")) {
                    intent.putExtra("ACTIVITY_TYPE", json.getString("ActivityType"));
                    intent.putExtra("sharetype", "productarctive");

                }
                startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog unless one is already showing, remembers the product id in `addProID`, and
     * starts the add request, which answers with message 124 on success or 125 on failure. A
     * missing id shows the timeout toast and cancels all tasks.
     */
    private void onAddGoods() {
        try {
            if (!ProgressDialogOperate.isShowing()) {
                ProgressDialogOperate.showProgressDialog(mContext, handler);
            }
            addProID = visibleJsonArray.getJSONObject(pop_index).getString("id");
            Log.i(TAG, "onAddGoods-addProID=" + addProID);
            runAddProductsTask();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
            stopAllTask();
        }
    }

    private void runAddProductsTask() {
        if (addProductsTask == null) {
            addProductsTask = new AddProductsTask(mContext, handler);
            String[] params = {addProID};
            // Runs on the default task executor, not `threadPool`.
            addProductsTask.execute(params);
        }
    }

    /**
     * Called from the location callback. The executor is rebuilt first because the callback can
     * arrive after a teardown has shut it down.
     */
    public void runGainAreaListTask() {

        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newSingleThreadExecutor();
        }
        if (gainAreaListTask == null) {
            gainAreaListTask = new GetAreaListTask(mContext, handler);
            gainAreaListTask.executeOnExecutor(threadPool, "");
        }
    }

    /**
     * Sets the store button label from the cached shop type. `tv_dianpu` is assigned only when the
     * button-area row is inflated, so calling this before that row exists throws.
     */
    public void reflashMyShop() {
        if (LoginLogoutAction.isLoginSuccess()) {
            try {
                JSONObject jsonObject = new JSONObject(sharedPreferencesHelper.getStringValue("myshop"));
                if (jsonObject.getString("storeMasterType").equals("0")) {
                    tv_dianpu.setText(mContext.getString(R.string.view_bottom_enter_store));
                } else {
                    tv_dianpu.setText(mContext.getString(R.string.new_button_name6));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            tv_dianpu.setText(mContext.getString(R.string.new_button_name6));
        }
    }

    private void runGainCityGoodsTask() {
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newSingleThreadExecutor();
        }
        if (gainCityGoodsTask == null) {
            gainCityGoodsTask = new GainActivitiesListTask(mContext, handlerCityGoods);
            // Sends parent "0" with the city name, and the reply goes to `handlerCityGoods`.
            String[] par = {"0", city};
            gainCityGoodsTask.executeOnExecutor(threadPool, par);

        }
    }

    /**
     * `Data` is a list of city names. The located city, if listed, is moved to the front and
     * selected; failing that, the fixed fallback name is used if listed. If neither is listed,
     * `city` keeps its old value. For example, `["A","B","C"]` with a located city "B" gives
     * `["B","A","C"]` and city "B", followed by a city-activity fetch.
     */
    private void gainAreaListTaskSuccess(JSONObject value) throws JSONException {
        gainAreaListTask = null;

        // `getString("Data")` returns the array's JSON text, so an empty array "[]" (length 2)
        // still passes this check.
        if (value.getString("ResultCode").equals("1000")
                && !value.getString("Data").equalsIgnoreCase("null") && value.getString("Data").length() > 0) {
            JSONArray allJsonArray = value.getJSONArray("Data");
            cities.clear();
            for (int i = 0; i < allJsonArray.length(); i++) {
                cities.add(allJsonArray.getString(i));
            }
            if (cities.contains(locationCity)) {
                cities.remove(locationCity);
                cities.add(0, locationCity);
                city = locationCity;
            } else if (cities.contains("云南")) {
                cities.remove("云南");
                cities.add(0, "云南");
                city = "云南";
            }

            tv_city.setText(city);

            // 获取同城活动
            runGainCityGoodsTask();
        } else {
            // On failure the list is reduced to the fallback name, but the shown label and the
            // city activities are left as they were.
            cities.clear();
            cities.add(0, "云南");
            city = "云南";

        }
    }

    /**
     * Shows the city grid under the selector, 16 px below it. The window is focusable, and the
     * transparent background is what lets a touch outside or the Back key close it.
     */
    private void showPopupWindow(View view) {

        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.spinner_popwindow, null);
        gridView = (GridView) contentView.findViewById(R.id.gridView_pop);
        SpinnerAdapter ada = new SpinnerAdapter();
        gridView.setAdapter(ada);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 返回false，不拦截touch事件
                return false;
            }
        });

        // 设置背景，使点击外部区域或Back键可以关闭弹框
        popupWindow.setBackgroundDrawable(getDrawable());
        // Outside touches close the popup only because a background drawable was set just before.
        popupWindow.setOutsideTouchable(true);
        // 设置好参数之后再show
        popupWindow.showAsDropDown(view, 0, 16);
    }

    /**
     * A transparent oval whose only job is to give the popup a non-null background.
     */
    private Drawable getDrawable() {
        ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
        bgdrawable.getPaint().setColor(mContext.getResources().getColor(android.R.color.transparent));
        return bgdrawable;
    }

    /**
     * Replaces every city activity (code 8) in `activitiesJsonArray` with the code-8 entries of
     * the reply, then redraws. Because `gainActivitiesListSuccess` keeps code 8 out of that array,
     * this reply is the only source of city rows.
     */
    private void gainCityGoodsSuccess(JSONObject value) throws JSONException {
        gainCityGoodsTask = null;
        if (value.getString("ResultCode").equals("1000")
                && !value.getString("Data").equalsIgnoreCase("null") && value.getString("Data").length() > 0) {
            JSONArray dataJa = value.getJSONArray("Data");
            int i = 0;
            // 移除原有地区活动
            for (i = 0; i < activitiesJsonArray.length(); i++) {
                // After each removal `i` is stepped back so the element that shifted into slot `i`
                // is tested too. For example, codes `[7,8,8,3]` lose index 1, become `[7,8,3]`,
                // then lose index 1 again, leaving `[7,3]`.
                if (activitiesJsonArray.getJSONObject(i).getInt("ActivityType") == ACTIVITY_TYPE_AREA) {
                    activitiesJsonArray.remove(i);
                    i--;
                }
            }
            // 添加新地区活动
            for (i = 0; i < dataJa.length(); i++) {
                JSONObject jsonObject = dataJa.getJSONObject(i);
                if (jsonObject.getInt("ActivityType") == ACTIVITY_TYPE_AREA) {
                    activitiesJsonArray.put(jsonObject);
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the headlines, refreshes the list, and starts the roll loop from index 0 unless a
     * tick is already queued, which avoids running two loops at once.
     */
    private void getRollAdvertiselListSuccess(JSONObject jsonObject) {
        try {
            rollAdvertiseArray = jsonObject.getJSONArray("Data");
            addListview();
            if (rollAdvertiseArray.length() > 0) {
                mLength = rollAdvertiseArray.length();
                startAnimationRoll = true;
                curRollIndex = 0;//初始值
                if (!handler.hasMessages(ANIMATION_ROLL_ADVERTISE)) {
                    handler.sendEmptyMessageDelayed(ANIMATION_ROLL_ADVERTISE, ANIMATION_NEXT_TIME);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the dialog and cancels each pending tracked task, clearing its guard so it can be
     * started again. A pending goods request also gets its `pageindex` increment undone. The
     * executor is then shut down; tasks already queued on it can still run, which is why every
     * starter rebuilds it first.
     */
    private void stopAllTask() {
        ProgressDialogOperate.dismissProgressDialog();
        if (gainActivitiesWithBaoKuanOrTeHuiTask != null) {
            gainActivitiesWithBaoKuanOrTeHuiTask.cancel(true);
            gainActivitiesWithBaoKuanOrTeHuiTask = null;
        }
        if (canOpenStoreTask != null) {
            canOpenStoreTask.cancel(true);
            canOpenStoreTask = null;
        }
        if (gainAreaListTask != null) {
            gainAreaListTask.cancel(true);
            gainAreaListTask = null;
        }
        if (gainCityGoodsTask != null) {
            gainCityGoodsTask.cancel(true);
            gainCityGoodsTask = null;
        }
        if (getTodayRecommedTask != null) {
            pageindex--;
            getTodayRecommedTask.cancel(true);
            getTodayRecommedTask = null;
        }
        if (gainAdvertisementListTask != null) {
            gainAdvertisementListTask.cancel(true);
            gainAdvertisementListTask = null;
        }
        if (gainInformationListTask != null) {
            gainInformationListTask.cancel(true);
            gainInformationListTask = null;
        }
        if (gainHomePageButtonControlTask != null) {
            gainHomePageButtonControlTask.cancel(true);
            gainHomePageButtonControlTask = null;
        }

        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdown();
        }

    }

    /**
     * Stores the button settings; the adapter shows the button-area row only while this array is
     * non-empty.
     */
    private void getHomePageButtonControlSuccess(JSONObject value) throws JSONException {//获取控制按钮信息
        gainHomePageButtonControlTask = null;
        if (value.getString("ResultCode").equals("1000")
                && !value.getString("Data").equalsIgnoreCase("null") && value.getString("Data").length() > 0) {
            controlJsonArray = value.getJSONArray("Data");
            addListview();
        } else {
            Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
            ll_pullview.onRefreshComplete();
        }
    }

    /**
     * Caches the slider list and the fetch time under `today_recomend_time`, which `runHttpTask`
     * compares against three hours. It then rebuilds the slides and refreshes the list.
     */
    private void getAdvertisementSuccess(JSONObject value) throws JSONException {//获取轮播图信息
        gainAdvertisementListTask = null;
        if (value.getString("ResultCode").equals("1000")
                && !value.getString("Data").equalsIgnoreCase("null") && value.getString("Data").length() > 0) {
            actJsonArray = value.getJSONArray("Data");
            sharedPreferencesHelper.putStringValue("today_recomend_advertisement", actJsonArray.toString());
            sharedPreferencesHelper.putLongValue("today_recomend_time", System.currentTimeMillis());
            page = 1;
            Log.i(TAG, " actJsonArray.length()=" + actJsonArray.length());

            //=== begin=================轮播图
            initSliderValus(actJsonArray);
            //=== end=================轮播图

            addListview();
        } else {
            Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
            ll_pullview.onRefreshComplete();
        }
    }

    /**
     * Replaces the activity groups from a top-level reply and then starts fetching the goods of
     * the first queued special activity. For example, codes `[5,4,7,3]` give one hot-sales entry,
     * one time-buy entry, a special queue of `[7]` and rows `[7,3]`.
     */
    private void gainActivitiesListSuccess(JSONObject value) throws JSONException {
        gainActivitiesListTask = null;

        if (value.getString("ResultCode").equals("1000")
                && !value.getString("Data").equalsIgnoreCase("null") && value.getString("Data").length() > 0) {
            JSONArray dataJa = value.getJSONArray("Data");

            //初始化
            activitiesJsonArray = new JSONArray();
            // The three button arrays are not among the arrays reset here.
            salesJsonArray = new JSONArray();
            timebuyJsonArray = new JSONArray();
            specialActivitiesJsonArray = new JSONArray();
            areaActivitiesJsonArray = new JSONArray();


            int i = 0;
            // 按活动类型分组
            for (i = 0; i < dataJa.length(); i++) {
                JSONObject jsonObject = dataJa.getJSONObject(i);
                if (jsonObject.getInt("ActivityType") == ACTIVITY_TYPE_SALE_BEST) {
                    salesJsonArray.put(jsonObject);
                } else if (jsonObject.getInt("ActivityType") == ACTIVITY_TYPE_TIME_BUY) {
                    timebuyJsonArray.put(jsonObject);
                } else if (jsonObject.getInt("ActivityType") == ACTIVITY_TYPE_SEPCIAL) {
                    // A special activity goes both into the rows (so its row appears at once) and
                    // into the queue (so its own products are fetched later).
                    specialActivitiesJsonArray.put(jsonObject);
                    activitiesJsonArray.put(jsonObject);
                } else if (jsonObject.getInt("ActivityType") == ACTIVITY_TYPE_AREA) {
                    areaActivitiesJsonArray.put(jsonObject);
                } else if (jsonObject.getInt("ActivityType") == ACTIVITY_TYPE_NEW_ENTER) {
                    // A button-area entry whose `SecondType` is not 1, 3 or 4 is dropped.
                    if (jsonObject.getInt("SecondType") == 1) {
                        xinpinshoufaJsonArray.put(jsonObject);

                    } else if (jsonObject.getInt("SecondType") == 3) {
                        qiangshihuiJsonArray.put(jsonObject);

                    } else if (jsonObject.getInt("SecondType") == 4) {
                        shichihuiJsonArray.put(jsonObject);
                    }
                } else {
                    activitiesJsonArray.put(jsonObject);
                }
            }

            page = 1;
            Log.i(TAG, " areaJsonArray.length()=" + activitiesJsonArray.length());
            addListview();

            // Starts the first request of the special-goods chain. Each reply moves the chain on
            // by one.
            runGetSpecialActivitiesGoodsTask();

        } else {
            Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
            ll_pullview.onRefreshComplete();
        }
    }

    /**
     * Merges one special activity's goods. It strips any nested `ActivitiesProducts` from the
     * goods, finds the row whose `Id` matches the queue head, and puts the goods into that row. It
     * then drops the head from the queue, redraws, and requests the next head. Because the next
     * request starts only after a reply, the special activities load one at a time.
     */
    private void gainSpecialActivitiesGoodsSuccess(JSONObject value) throws JSONException {
        Log.i("", "==========value: " + value.toString());
        gainActivitiesListTask = null;

        // value的Data里是该专题活动的商品
        if (value.getString("ResultCode").equals("1000")
                && !value.getString("Data").equalsIgnoreCase("null") && value.getString("Data").length() > 0) {
            JSONArray ja = value.getJSONArray("Data");
            int i = 0;
            for (i = 0; i < ja.length(); i++) {
                ja.getJSONObject(i).remove("ActivitiesProducts");
            }

            // The reply is matched to the queue head, which is the id this request was sent with.
            String id = specialActivitiesJsonArray.getJSONObject(0).getString("Id");
            for (i = 0; i < activitiesJsonArray.length(); i++) {
                JSONObject json = activitiesJsonArray.getJSONObject(i);
                if (!id.equals(json.getString("Id"))) {
                    continue;
                }
                json.remove("ActivitiesProducts");
                json.put("ActivitiesProducts", ja);
                JSONArray tmpJa = new JSONArray();
                int j = 1;
                // Rebuilds the queue without index 0; `JSONArray` has no pop operation, so the
                // remaining entries are copied into a new array.
                for (j = 1; j < specialActivitiesJsonArray.length(); j++) {
                    tmpJa.put(specialActivitiesJsonArray.getJSONObject(j));//保留剩余待加载的专题活动
                }
                specialActivitiesJsonArray = tmpJa;
                adapter.notifyDataSetChanged();
                runGetSpecialActivitiesGoodsTask();
                break;
            }

            // Updates the freshness stamp `runHttpTask` checks, whether or not a row matched.
            sharedPreferencesHelper.putLongValue("today_recomend_time", System.currentTimeMillis());
        }
    }

    /**
     * Requests the goods of the queue head if the queue is non-empty and no activity-list request
     * is pending. It uses `execute`, not `threadPool`.
     */
    private void runGetSpecialActivitiesGoodsTask() throws JSONException {
        if (specialActivitiesJsonArray.length() > 0) {
            String parentID = specialActivitiesJsonArray.getJSONObject(0).getString("Id");
            if (gainActivitiesListTask == null) {
                gainActivitiesListTask = new GainActivitiesListTask(mContext, handler);
                String[] parms = {parentID};
                gainActivitiesListTask.execute(parms);
            }

        }
    }

    /**
     * The `Data` text must be longer than 5 characters, so an empty "[]" or a very short reply
     * counts as no headlines and shows the message instead. Otherwise it sets the headlines and
     * starts the roll loop as `getRollAdvertiselListSuccess` does.
     */
    private void gainInformationListSuccess(JSONObject value) throws JSONException {
        gainInformationListTask = null;
        if (value.getString("ResultCode").equals("1000")
                && !value.getString("Data").equalsIgnoreCase("null") && value.getString("Data").length() > 5) {
            rollAdvertiseArray = value.getJSONArray("Data");
            addListview();
            if (rollAdvertiseArray.length() > 0) {
                mLength = rollAdvertiseArray.length();
                startAnimationRoll = true;
                curRollIndex = 0;//初始值
                if (!handler.hasMessages(ANIMATION_ROLL_ADVERTISE)) {
                    handler.sendEmptyMessageDelayed(ANIMATION_ROLL_ADVERTISE, ANIMATION_NEXT_TIME);
                }

            }
        } else {
            Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
            ll_pullview.onRefreshComplete();
        }
    }

    /**
     * Caches the hot list and the fetch time, may show the once-a-day hot dialog, then refreshes
     * the list.
     */
    private void getActivitiesSuccess(JSONObject value) throws JSONException {
        gainActivitiesWithBaoKuanOrTeHuiTask = null;
        if (value.getString("ResultCode").equals("1000")
                && !value.getString("Data").equalsIgnoreCase("null") && value.getString("Data").length() > 0) {
            hotJsonArray = value.getJSONArray("Data");
            sharedPreferencesHelper.putStringValue("today_recomend_hot", hotJsonArray.toString());
            sharedPreferencesHelper.putLongValue("today_recomend_time", System.currentTimeMillis());
            page = 1;
            Log.i(TAG, " hotJsonArray.length()=" + hotJsonArray.length());
            initHotActivity();
            addListview();
        } else {
            Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
            ll_pullview.onRefreshComplete();
        }
    }

    /**
     * Page 1 replaces the shown goods; later pages are appended. For example, page 1 with 20 items
     * shows 20, and page 2 with 20 more shows 40. If page 3 comes back empty, `pageindex` drops
     * back to 2 so the next scroll asks for page 3 again.
     */
    private void getTodayRecommedSuccess(JSONObject value) throws JSONException {
        getTodayRecommedTask = null;
        if (value.getString("ResultCode").equals("1000")
                && !value.getString("Data").equalsIgnoreCase("null") && value.getString("Data").length() > 0) {
            allJsonArray = new JSONArray();
            allJsonArray = value.getJSONArray("Data");
            if (allJsonArray.length() == 0) {
                pageindex--;
            } else {
                // Later pages are appended to `visibleJsonArray`, and `allJsonArray` is made to
                // point at it, so both names then refer to one list.
                if (pageindex > 1) {
                    for (int i = 0; i < allJsonArray.length(); i++) {
                        visibleJsonArray.put(allJsonArray.getJSONObject(i));
                    }
                    allJsonArray = visibleJsonArray;
                } else {
                    visibleJsonArray = value.getJSONArray("Data");
                }


                // The whole shown list is cached and the stamp refreshed, so a reload within three
                // hours can reuse it.
                sharedPreferencesHelper.putStringValue("today_recomend_good", visibleJsonArray.toString());
                sharedPreferencesHelper.putLongValue("today_recomend_time", System.currentTimeMillis());
                Log.i(TAG, " visibleJsonArray.length()=" + visibleJsonArray.length());
                page = 1;
                addListview();
            }
        } else {
            Toast.makeText(mContext, value.getString("Message"), Toast.LENGTH_SHORT).show();
            ll_pullview.onRefreshComplete();
            pageindex--;
        }
    }

    /**
     * Appends each entry whose JSON text does not already appear inside the whole list's text,
     * which skips exact repeats. It then shows the merged list and stops the spinner. Nothing is
     * done when `j` is empty.
     */
    private void handleRefreshStoreProdListRet(JSONArray j)
            throws JSONException {
        if (j.length() > 0) {
            int index = allJsonArray.length();
            for (int i = 0; i < j.length(); i++) {
                // The check is a substring test against the serialized list, so an entry is
                // skipped when its text matches an existing entry exactly.
                if (!allJsonArray.toString().contains(j.get(i).toString())) {
                    allJsonArray.put(index, j.get(i));
                    index++;
                }
            }
            visibleJsonArray = allJsonArray;
            adapter.notifyDataSetChanged();
            ll_pullview.onRefreshComplete();
        }
    }

    /**
     * Restores the slider, hot and goods arrays from the cached JSON strings, skipping any key not
     * stored. The `finally` block redraws and stops the spinner even when a cached string fails to
     * parse.
     */
    private void getRecommendCache() {
        try {
            String temp = sharedPreferencesHelper.getStringValue("today_recomend_advertisement");
            if (temp != null) {
                actJsonArray = new JSONArray(temp);
            }

            temp = sharedPreferencesHelper.getStringValue("today_recomend_hot");
            if (temp != null) {
                hotJsonArray = new JSONArray(temp);
            }

            temp = sharedPreferencesHelper.getStringValue("today_recomend_good");
            if (temp != null) {
                visibleJsonArray = new JSONArray(temp);
                allJsonArray = new JSONArray(temp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            System.out.println("getRecommendCache actJsonArray=" + actJsonArray.length());
            System.out.println("getRecommendCache hotJsonArray=" + hotJsonArray.length());
            System.out.println("getRecommendCache visibleJsonArray=" + visibleJsonArray.length());
            adapter.notifyDataSetChanged();
            ll_pullview.onRefreshComplete();
        }
    }

    /**
     * Every success handler calls this. It reinstalls the pull-to-refresh listener, redraws, and
     * stops the spinner, so each reply also ends any refresh in progress.
     */
    public void addListview() {
        ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (threadPool == null || threadPool.isShutdown()) {
                    threadPool = Executors.newSingleThreadExecutor();
                }
                // A pull always forces a reload, ignoring the three-hour freshness check.
                runHttpTask(true);
            }
        });
        adapter.notifyDataSetChanged();
        ll_pullview.onRefreshComplete();
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Sets the static flag, which every instance of this fragment shares, for other screens to
     * raise; `runHttpTask` resets it.
     */
    public static void setRefreshRecommendGoods() {
        isRefreshForRecommand = true;
    }

    /**
     * Makes the next `reflashValue` of any instance force a full reload.
     */
    public static void setClearTag() {
        isClearCache = true;
    }


    /**
     * Lays out the list as one banner row, then a button-area row when button settings exist, then
     * one row per activity, then goods rows of two. `getCount` stores the section sizes in fields
     * that `getView` then reads to map positions to sections.
     */
    private class MyListAdapter extends BaseAdapter {

        private int mCount = 0;
        private int aCount = 0;
        private int hCount = 0;
        private int sCount = 0;
        private int rCount = 0;
        private int gCount = 0;


        @Override
        public int getCount() {
            // For example, 3 button settings, 4 activities and 5 goods give 1 + 1 + 4 + 3 = 9
            // rows, because 5 goods need ⌈5/2⌉ = 3 rows.
            mCount = 0;
            mCount++; //banner
            // `aCount` is raised to 1 here and is not lowered again in this method.
            if (controlJsonArray.length() > 0) {
                aCount = 1;//按钮区
            }
            mCount += aCount;

            hCount = activitiesJsonArray.length();// 活动
            mCount += hCount;

            // Rounds up so an odd last product still gets a row: 5 goods give 2 + 1 = 3 rows.
            if (visibleJsonArray.length() % 2 == 0) { //每行两个商品
                gCount = visibleJsonArray.length() / 2;
            } else {
                gCount = visibleJsonArray.length() / 2 + 1;
            }
            mCount += gCount;

            return mCount;

        }


        /**
         * Indexes `visibleJsonArray` directly with the list position and returns null when the
         * position is out of range (the JSONException is caught).
         */
        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = visibleJsonArray.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * With the counts from the `getCount` example, position 0 is the banner, 1 the buttons,
         * 2–5 activities 0–3, and 6–8 goods rows 0–2. A position at or past `mCount` returns
         * `convertView` unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 在第一个位置
            if (position == 0) {
                convertView = addBannerView(convertView);
            }

            //按钮区
            else if (position < (aCount + 1)) {
                convertView = addEnterButtonView(position - 1, convertView);
            }

            //活动
            else if (position < (hCount + aCount + 1)) {
                convertView = addActivityView(position - 1 - aCount, convertView);
            }

            //商品区域
            else if (position < mCount) {
                convertView = addGoodView(position - 1 - aCount - hCount, convertView);
            }
            return convertView;
        }

        /**
         * A recycled view is reused only if its `ItemTag` says button area; otherwise the layout
         * is inflated again. `tv_dianpu` and the three row layouts are kept in fragment fields, so
         * `reflashMyShop` and the visibility loop act on the most recently inflated button row.
         */
        private View addEnterButtonView(int position, View convertView) {//按钮界面
            NewButtonItemView itemView;

            if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_NEW_BUTTON)) {
                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = tag.itemNewButton;
            } else {
                itemView = new NewButtonItemView();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.new_enter_button, null);
                itemView.tv_xinpingshoufa = (TextView) convertView.findViewById(R.id.tv_xinpingshoufa);
                itemView.tv_changxiaoshangpin = (TextView) convertView.findViewById(R.id.tv_changxiaoshangpin);
                itemView.tv_qiangshihui = (TextView) convertView.findViewById(R.id.tv_qiangshihui);
                itemView.tv_shichihui = (TextView) convertView.findViewById(R.id.tv_shichihui);

                tv_dianpu = (TextView) convertView.findViewById(R.id.tv_dianpu);

                itemView.img_changxiaoshangpin = (CircleImageViewNew) convertView.findViewById(R.id.img_changxiaoshangpin);
                itemView.img_xinpingshoufa = (CircleImageViewNew) convertView.findViewById(R.id.img_xinpingshoufa);
                itemView.img_qiangshihui = (CircleImageViewNew) convertView.findViewById(R.id.img_qiangshihui);
                itemView.img_shichihui = (CircleImageViewNew) convertView.findViewById(R.id.img_shichihui);
                itemView.img_huodong = (CircleImageViewNew) convertView.findViewById(R.id.img_huodong);
                itemView.img_dianpu = (CircleImageViewNew) convertView.findViewById(R.id.img_dianpu);
                itemView.img_dingdan = (CircleImageViewNew) convertView.findViewById(R.id.img_dingdan);
                itemView.img_fenlei = (CircleImageViewNew) convertView.findViewById(R.id.img_fenlei);
                //热卖
                itemView.hot_sales = (FrameLayout) convertView.findViewById(R.id.hot_sales);
                itemView.img_sales = (ImageView) convertView.findViewById(R.id.img_sales);
                //限时抢购
                itemView.time_buy = (FrameLayout) convertView.findViewById(R.id.time_buy);
                itemView.img_time_buy = (ImageView) convertView.findViewById(R.id.img_time_buy);
                //-----------------------------
                ll_row_first = (LinearLayout) convertView.findViewById(R.id.ll_row_first);
                ll_row_second = (LinearLayout) convertView.findViewById(R.id.ll_row_second);
                ll_row_third = (LinearLayout) convertView.findViewById(R.id.ll_row_third);



                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_NEW_BUTTON;
                tag.itemNewButton = itemView;
                convertView.setTag(tag);
            }
            try {
                // 按配置显示或隐藏各行按钮
                for (int i = 0; i < controlJsonArray.length(); i++) {
                    // Each entry shows or hides one row by its `Type`: "1" the first row, "2" the
                    // second, any other value the third. When two entries name the same row, the
                    // later one wins.
                    JSONObject jsonobect = controlJsonArray.getJSONObject(i);
                    if (jsonobect.getString("IsDisplay").equalsIgnoreCase("1")) {
                        if (jsonobect.getString("Type").equalsIgnoreCase("1")) {
                            ll_row_first.setVisibility(View.VISIBLE);
                        } else if (jsonobect.getString("Type").equalsIgnoreCase("2")) {
                            ll_row_second.setVisibility(View.VISIBLE);
                        } else {
                            ll_row_third.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (jsonobect.getString("Type").equalsIgnoreCase("1")) {
                            ll_row_first.setVisibility(View.GONE);
                        } else if (jsonobect.getString("Type").equalsIgnoreCase("2")) {
                            ll_row_second.setVisibility(View.GONE);
                        } else {
                            ll_row_third.setVisibility(View.GONE);
                        }
                    }
                }
                itemView.img_changxiaoshangpin.setOnClickListener(clickListener);
                itemView.img_xinpingshoufa.setOnClickListener(clickListener);
                itemView.img_qiangshihui.setOnClickListener(clickListener);
                itemView.img_shichihui.setOnClickListener(clickListener);
                itemView.img_huodong.setOnClickListener(clickListener);
                itemView.img_dianpu.setOnClickListener(clickListener);
                itemView.img_dingdan.setOnClickListener(clickListener);
                itemView.img_fenlei.setOnClickListener(clickListener);


                //热卖及显示
                DisplayImageOptions options = UILApplication.setOptionsLength();
                ImageLoader imageLoader = ImageLoader.getInstance();
                JSONObject salesJsonObject = new JSONObject();
                JSONObject timebuyJson = new JSONObject();
                JSONObject jo = new JSONObject();

                // The hot-sales button shows the first hot-sales entry's image. Its tag is that
                // entry, or an empty JSONObject when there is none, which makes the click handler
                // throw and ignore the tap.
                if (salesJsonArray.length() > 0) {
                    salesJsonObject = salesJsonArray.getJSONObject(0);
                    String productImage = salesJsonObject.getString("ActivityImage");
                    imageLoader.displayImage(productImage, itemView.img_sales, options);
                }

                itemView.hot_sales.setTag(salesJsonObject);
                itemView.hot_sales.setOnClickListener(clickListener);


                //限时抢购

                if (timebuyJsonArray.length() > 0) {
                    timebuyJson = timebuyJsonArray.getJSONObject(0);
                    String productImage = timebuyJson.getString("ActivityImage");
                    imageLoader.displayImage(productImage, itemView.img_time_buy, options);
                }

                // The time-buy button's tag is the first time-buy entry, or an empty JSONObject
                // when there is none; `openTimeBuyActivity` sends the tag's text as its `data`
                // extra.
                itemView.img_time_buy.setTag(timebuyJson);
                itemView.img_time_buy.setOnClickListener(clickListener);

                if (qiangshihuiJsonArray.length() > 0) {
                    jo = qiangshihuiJsonArray.getJSONObject(0);
                }
                // The tag set here is what `openTimeBuyActivity` sends when this button is tapped.
                itemView.img_qiangshihui.setTag(jo);

                //店铺按钮文字

                if (LoginLogoutAction.isLoginSuccess()) {
                    // Reads the cached shop JSON; if it is missing or malformed, the catch below
                    // ends this binding early.
                    JSONObject jsonObject = new JSONObject(sharedPreferencesHelper.getStringValue("myshop"));
                    if (jsonObject.getString("storeMasterType").equals("0")) {
                        tv_dianpu.setText(mContext.getString(R.string.view_bottom_enter_store));
                    } else {
                        tv_dianpu.setText(mContext.getString(R.string.new_button_name6));
                    }
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }


        /**
         * 轮播资讯
         */
        private View addRollAdvertise(View convertView) {
            // Builds the headline row. It writes to the fragment-level `itemView` so the roll-loop
            // handler can reach the text view later. It shows the headline at `curRollIndex` and
            // starts the roll loop unless a tick is already queued.
            if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_ROLL_ADVERTISE)) {
                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = tag.itemRollAdvetise;
            } else {
                itemView = new ItemRollAdvertiseView();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_roll_advertise, null);
                itemView.tv_roll_zixun = (TextView) convertView.findViewById(R.id.tv_roll_zixun);
                itemView.tv_roll_advertise_name = (TextView) convertView.findViewById(R.id.tv_roll_advertise_name);
                final ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_ROLL_ADVERTISE;
                tag.itemRollAdvetise = itemView;
            }
            FontManager.setFont(itemView.tv_roll_advertise_name, mContext, "fonts/zhunyuan.ttf");
            try {
                // An empty headline list throws here, so no text is set and no roll tick is queued
                // from this call.
                String zixunName = rollAdvertiseArray.getJSONObject(curRollIndex).getString("title");
                itemView.tv_roll_advertise_name.setText(zixunName);
                if (!handler.hasMessages(ANIMATION_ROLL_ADVERTISE)) {
                    handler.sendEmptyMessageDelayed(ANIMATION_ROLL_ADVERTISE, ANIMATION_NEXT_TIME);
                }
                itemView.tv_roll_advertise_name.setOnClickListener(clickListener);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }


        /**
         * 分类区域
         */
        private View addTypeItemView(int position, View convertView) {
            // Builds a category row from `lstType`. The row's index is its position minus the rows
            // above it, and the title shows only on the first such row. A `rightId` of -1 hides
            // the right cell, so an odd number of categories leaves the last row with one cell.
            try {
                ItemRecommendView itemView;
                if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_RECOMMEND_TYPE_NEW)) {
                    ItemTag tag = (ItemTag) convertView.getTag();
                    itemView = tag.itemType;
                } else {
                    itemView = new ItemRecommendView();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recommend_type_new, null);
                    itemView.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                    itemView.ll_left = (LinearLayout) convertView.findViewById(R.id.ll_left);
                    itemView.iv_left_type = (ImageView) convertView.findViewById(R.id.iv_left_type);
                    itemView.tv_left_type_text = (TextView) convertView.findViewById(R.id.tv_left_type_text);
                    itemView.tv_left_type_des = (TextView) convertView.findViewById(R.id.tv_left_type_des);
                    itemView.ll_right = (LinearLayout) convertView.findViewById(R.id.ll_right);
                    itemView.iv_right_type = (ImageView) convertView.findViewById(R.id.iv_right_type);
                    itemView.tv_right_type_text = (TextView) convertView.findViewById(R.id.tv_right_type_text);
                    itemView.tv_right_type_des = (TextView) convertView.findViewById(R.id.tv_right_type_des);

                    ItemTag tag = new ItemTag();
                    tag.type = ItemType.TYPE_RECOMMEND_TYPE_NEW;
                    tag.itemType = itemView;
                    convertView.setTag(tag);
                }

                if (position == (hCount + 1 + sCount + rCount)) {
                    itemView.tv_title.setVisibility(View.VISIBLE);
                } else {
                    itemView.tv_title.setVisibility(View.GONE);
                }

                FontManager.setFont(itemView.tv_title, mContext, "fonts/zhunyuan.ttf");
                FontManager.setFont(itemView.tv_left_type_text, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tv_left_type_des, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tv_right_type_text, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tv_right_type_des, mContext, "fonts/xiyuan.ttf");

                RecommendInfo recInfo = lstType.get(position - hCount - 1 - sCount - rCount);
                final int leftId = recInfo.leftId;
                final String leftTypeText = recInfo.leftTypeText;
                final int rightId = recInfo.rightId;
                final String rightTypeText = recInfo.rightTypeText;
                String assignUrl = recInfo.assignUrl;

                // Uses its own placeholder and error image, cached in memory and on disk with
                // RGB_565 bitmaps.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.cry_no_order)
                        .showImageOnFail(R.drawable.cry_no_order).cacheInMemory(true).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();

                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(recInfo.imgLeft, itemView.iv_left_type, options);
                itemView.tv_left_type_text.setText(recInfo.leftTypeText);

                itemView.tv_left_type_des.setText(recInfo.leftTypeDes);
                itemView.ll_left.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(mContext, SortSaleActivity.class);
                        intent.putExtra("id", leftId);
                        intent.putExtra("title", leftTypeText);
                        startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    }
                });

                if (recInfo.rightId == -1) {
                    itemView.ll_right.setVisibility(View.GONE);
                } else {
                    itemView.ll_right.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(recInfo.imgRight, itemView.iv_right_type, options);
                    itemView.tv_right_type_text.setText(recInfo.rightTypeText);

                    itemView.tv_right_type_des.setText(recInfo.rightTypeDes);
                    itemView.ll_right.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(mContext, SortSaleActivity.class);
                            intent.putExtra("id", rightId);
                            intent.putExtra("title", rightTypeText);
                            startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }


        private View addBannerView(View convertView) {
            // The banner row has no data bound; it is inflated once and then reused for as long as
            // its tag says banner.
            if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_banner)) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.view_recommends, null);
                final ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_banner;
                convertView.setTag(tag);
            }

            return convertView;

        }


        /**
         * Row `n` shows products `2n` and `2n+1`, and the section title appears only on row 0.
         * Each cell's click and share buttons are tagged with the product's index, which the click
         * handler uses to read it back from `visibleJsonArray`.
         */
        private View addGoodView(int position, View convertView) {
            GoodItemView itemView;
            if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_RECOMMEND_ITEM)) {
                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = tag.item;
            } else {
                itemView = new GoodItemView();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recommend_view, null);
                itemView.ll_title = (LinearLayout) convertView.findViewById(R.id.ll_title);
                itemView.tv_left_goods_name = (TextView) convertView.findViewById(R.id.tv_left_goods_name);
                itemView.img_quan_left = (ImageView) convertView.findViewById(R.id.img_quan_left);
                itemView.tv_left_price = (TextView) convertView.findViewById(R.id.tv_left_price);
                itemView.tv_left_sales = (TextView) convertView.findViewById(R.id.tv_left_sales);
                itemView.tv_left_rebates = (TextView) convertView.findViewById(R.id.tv_left_rebates);

                itemView.tv_right_goods_name = (TextView) convertView.findViewById(R.id.tv_right_goods_name);
                itemView.img_quan_right = (ImageView) convertView.findViewById(R.id.img_quan_right);
                itemView.tv_right_price = (TextView) convertView.findViewById(R.id.tv_right_price);
                itemView.tv_right_sales = (TextView) convertView.findViewById(R.id.tv_right_sales);
                itemView.tv_right_rebates = (TextView) convertView.findViewById(R.id.tv_right_rebates);

                itemView.img_left = (ImageView) convertView.findViewById(R.id.img_left);
                itemView.img_right = (ImageView) convertView.findViewById(R.id.img_right);

                itemView.ll_left = (LinearLayout) convertView.findViewById(R.id.ll_left);
                itemView.img_left_recommend_share = (LinearLayout) convertView.findViewById(R.id.img_left_recommend_share);
                itemView.ll_right = (LinearLayout) convertView.findViewById(R.id.ll_right);
                itemView.img_right_recommend_share = (LinearLayout) convertView.findViewById(R.id.img_right_recommend_share);
                itemView.frame_left = (FrameLayout) convertView.findViewById(R.id.frame_left);
                itemView.frame_right = (FrameLayout) convertView.findViewById(R.id.frame_right);

                final ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_RECOMMEND_ITEM;
                tag.item = itemView;
                convertView.setTag(tag);

            }
            if (position == 0) {
                itemView.ll_title.setVisibility(View.VISIBLE);
            } else {
                itemView.ll_title.setVisibility(View.GONE);
            }

            try {
                FontManager.setFont(itemView.ll_title, mContext, "fonts/zhunyuan.ttf");
                FontManager.setFont(itemView.tv_left_goods_name, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tv_left_price, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tv_left_rebates, mContext, "fonts/xiyuan.ttf");

                FontManager.setFont(itemView.tv_right_goods_name, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tv_right_price, mContext, "fonts/xiyuan.ttf");
                FontManager.setFont(itemView.tv_right_rebates, mContext, "fonts/xiyuan.ttf");

                //左边的数据
                JSONObject json = visibleJsonArray.getJSONObject(position * 2);
                // Each product must carry every key read below, or the JSONException leaves this
                // row half bound.
                String productName = json.getString("productName");
                String stock = json.getString("stock");
                String rebates = json.getString("rebates");
                String url = json.getString("url");
                String productImage = json.getString("productImage_300_300");
                String productDescription = json.getString("productDescription");
                String productId = json.getString("id");
                String productPrice = json.getString("productPrice");
                String sales = json.getString("virtual_sell");

                //电子优惠券
                if (json.has("IsEnableUseECoupon") && json.getInt("IsEnableUseECoupon") == 1) {

                    // The coupon badge shows only when `IsEnableUseECoupon` is present and equal
                    // to 1.
                    itemView.img_quan_left.setVisibility(View.VISIBLE);
                } else {
                    itemView.img_quan_left.setVisibility(View.GONE);
                }

                imageLoader.displayImage(productImage, itemView.img_left, options);
                itemView.tv_left_goods_name.setText(productName);
                itemView.tv_left_price.setText(getString(R.string.menu_sliding_unit) + productPrice);
                itemView.tv_left_sales.setText("已售" + sales + "件");
                itemView.tv_left_rebates.setText(getString(R.string.FragmentRecommend_rebate) + rebates);


                itemView.frame_left.setTag(position * 2);
                itemView.img_left_recommend_share.setTag(position * 2);
                itemView.frame_left.setOnClickListener(clickListener);
                itemView.img_left_recommend_share.setOnClickListener(clickListener);


                // The right cell is hidden when `2n` is the last index. For example, with 5 goods,
                // row 2 has its left cell at index 4 and 5 − 1 = 4 ≤ 4, so only the left cell
                // shows.
                if ((visibleJsonArray.length() - 1) <= position * 2) {
                    itemView.ll_right.setVisibility(View.GONE);
                } else {
                    //右边数据
                    itemView.ll_right.setVisibility(View.VISIBLE);
                    // The right cell is bound exactly like the left one, with indexes `2n+1`.
                    JSONObject json1 = visibleJsonArray.getJSONObject(position * 2 + 1);

                    String productName1 = json1.getString("productName");
                    String stock1 = json1.getString("stock");
                    String rebates1 = json1.getString("rebates");
                    String url1 = json1.getString("url");
                    String productImage1 = json1.getString("productImage_300_300");
                    String productDescription1 = json1.getString("productDescription");
                    String productId1 = json1.getString("id");
                    String productPrice1 = json1.getString("productPrice");
                    String sales1 = json1.getString("virtual_sell");

                    if (json1.has("IsEnableUseECoupon") && json1.getInt("IsEnableUseECoupon") == 1) {


                        itemView.img_quan_right.setVisibility(View.VISIBLE);


                    } else {
                        itemView.img_quan_right.setVisibility(View.GONE);
                    }

                    imageLoader.displayImage(productImage1, itemView.img_right, options);
                    itemView.tv_right_goods_name.setText(productName1);
                    itemView.tv_right_price.setText(getString(R.string.menu_sliding_unit) + productPrice1);
                    itemView.tv_right_sales.setText("已售" + sales1 + "件");
                    itemView.tv_right_rebates.setText(getString(R.string.FragmentRecommend_rebate) + rebates1);

                    itemView.frame_right.setTag(position * 2 + 1);
                    itemView.img_right_recommend_share.setTag(position * 2 + 1);
                    itemView.frame_right.setOnClickListener(clickListener);
                    itemView.img_right_recommend_share.setOnClickListener(clickListener);
                }

            } catch (JSONException e) {
                e.printStackTrace();

            }

            return convertView;
        }

        /**
         * Binds an activity row: the cover image, the activity JSON as the click tag, and a new
         * pager adapter and page listener built from its `ActivitiesProducts`. Both are rebuilt on
         * every binding, which also rebuilds the page dots.
         */
        private View addActivityView(int position, View convertView) {
            ViewActivity itemView;

            if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_RECOMMEND_HOT)) {
                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = tag.itemHot;
            } else {
                itemView = new ViewActivity();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_hot, null);
                itemView.img_top_hot = (ImageView) convertView.findViewById(R.id.img_top_hot);
                itemView.tv_top_hot_name = (TextView) convertView.findViewById(R.id.tv_top_hot_name);
                itemView.rl_top_hot = (RelativeLayout) convertView.findViewById(R.id.rl_top_hot);
                itemView.rl_top_hot.setOnClickListener(clickListener);
                itemView.vp_activity = (ViewPager) convertView.findViewById(R.id.vp_activity);
                itemView.ll_acivity = (LinearLayout) convertView.findViewById(R.id.ll_activity);
                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_RECOMMEND_HOT;
                tag.itemHot = itemView;
                convertView.setTag(tag);
            }

            try {
                JSONObject jsonObject = activitiesJsonArray.getJSONObject(position);
                String coverImage = jsonObject.getString("ActivityImage");
                imageLoader.displayImage(coverImage, itemView.img_top_hot, options);
                itemView.rl_top_hot.setTag(jsonObject);
                // An activity without `ActivitiesProducts` throws here, leaving the pager with its
                // previous adapter.
                JSONArray ja = jsonObject.getJSONArray("ActivitiesProducts");
                itemView.vp_activity.setAdapter(new HotItemAdapter(ja));
                itemView.vp_activity.setOnPageChangeListener(new HotItemPageChangeListener(itemView, ja));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Replaces the page dots with one dot per page, each 12×12 px with 5 px side margins, and
         * enables only the first dot to mark page 0.
         */
        private void addActivityPoints(ViewActivity itemView, int page) {
            //remove all first
            if (itemView.ll_acivity.getChildCount() > 0) {
                itemView.ll_acivity.removeAllViews();
            }

            itemView.points = new ImageView[page];
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(12, 12);
            layoutParams.setMargins(5, 0, 5, 0);
            for (int i = 0; i < page; i++) {
                ImageView view = new ImageView(mContext);
                view.setLayoutParams(layoutParams);
                itemView.points[i] = view;

                itemView.points[i].setBackgroundResource(R.drawable.bg_activity_point);

                if (i == 0) {
                    itemView.points[i].setEnabled(true);
                } else {
                    itemView.points[i].setEnabled(false);
                }
                itemView.ll_acivity.addView(itemView.points[i]);
            }
        }

        /**
         * Any non-null tag is cast to `ItemTag`, so views in this list must carry only `ItemTag`
         * tags.
         */
        private boolean isTypeCorrect(View convertView, int type) {
            boolean flag = false;
            if (convertView != null) {
                Object obj = convertView.getTag();
                if (obj != null) {
                    ItemTag tag = (ItemTag) obj;
                    if (tag.type == type) {
                        flag = true;
                    }
                }
            }
            return flag;
        }


        /**
         * Shows an activity's products three per page, so the page count is ⌈n/3⌉. For example, 7
         * products give 3 pages holding 3, 3 and 1.
         */
        private class HotItemAdapter extends PagerAdapter {
            JSONArray dataJA = null;

            public HotItemAdapter(JSONArray ja) {
                dataJA = ja;
            }

            @Override
            public int getCount() {
                return dataJA.length() % 3 > 0 ? dataJA.length() / 3 + 1 : dataJA.length() / 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                android.util.Log.i(TAG, "instantiateItem position:" + position);
                View childView = addView(position);
                // The page view's id is set to its position so
                // `HotItemPageChangeListener.loadImage` can find the page with
                // `findViewById(position)`.
                childView.setId(position);
                container.addView(childView);
                return childView;
            }

            /**
             * Fills up to three slots for page `position` from items `3p`, `3p+1` and `3p+2`.
             * Missing second and third slots become INVISIBLE, which keeps their space, and lose
             * their click listener. Images load here only on page 0; other pages get theirs in
             * `loadImage` when selected.
             */
            private View addView(int position) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                HotItemView item = new HotItemView();
                View view = inflater.inflate(R.layout.item_hot_view, null);
                item.rl_bottom_hot_1 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_1);
                item.img_bottom_hot_1 = (ImageView) view.findViewById(R.id.img_bottom_hot_1);
                item.img_quan1 = (ImageView) view.findViewById(R.id.img_quan1);
                item.tv_bottom_hot_1_name = (TextView) view.findViewById(R.id.tv_bottom_hot_1_name);
                item.rl_bottom_hot_2 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_2);
                item.img_bottom_hot_2 = (ImageView) view.findViewById(R.id.img_bottom_hot_2);
                item.img_quan2 = (ImageView) view.findViewById(R.id.img_quan2);
                item.tv_bottom_hot_2_name = (TextView) view.findViewById(R.id.tv_bottom_hot_2_name);
                item.rl_bottom_hot_3 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_3);
                item.img_bottom_hot_3 = (ImageView) view.findViewById(R.id.img_bottom_hot_3);
                item.img_quan3 = (ImageView) view.findViewById(R.id.img_quan3);
                item.tv_bottom_hot_3_name = (TextView) view.findViewById(R.id.tv_bottom_hot_3_name);

                try {
                    if (position * 3 < dataJA.length()) {
                        item.rl_bottom_hot_1.setVisibility(View.VISIBLE);
                        item.rl_bottom_hot_1.setOnClickListener(clickListener);
                        JSONObject jo1 = dataJA.getJSONObject(position * 3);

                        //电子优惠券
                        if (jo1.has("IsEnableUseECoupon") && (jo1.getInt("IsEnableUseECoupon") == 1)) {

                            item.img_quan1.setVisibility(View.VISIBLE);


                        } else {
                            item.img_quan1.setVisibility(View.GONE);
                        }


                        // A special activity shows its cover with the name text hidden; a product
                        // shows its 300×300 image with the name on a dark strip.
                        if (jo1.getInt("ActivityType") == ACTIVITY_TYPE_SEPCIAL) {//专题活动
                            if (position == 0) {
                                imageLoader.displayImage(jo1.getString("ActivityImage"), item.img_bottom_hot_1, options);
                            }
                            item.tv_bottom_hot_1_name.setText(jo1.getString("ActivityName"));
                            item.tv_bottom_hot_1_name.setVisibility(View.GONE);
                        } else {
                            if (position == 0) {
                                imageLoader.displayImage(jo1.getString("Image_300_300"), item.img_bottom_hot_1, options);
                            }
                            item.tv_bottom_hot_1_name.setText(jo1.getString("ProductName"));
                            // ARGB: 0x8e alpha on black, about 56% opaque, so the name stays
                            // readable over the image.
                            item.tv_bottom_hot_1_name.setBackgroundColor(0x8e000000);
                            item.tv_bottom_hot_1_name.setVisibility(View.VISIBLE);
                        }

                        item.rl_bottom_hot_1.setTag(jo1);

                    }

                    if (position * 3 + 1 < dataJA.length()) {

                        item.rl_bottom_hot_2.setVisibility(View.VISIBLE);
                        item.rl_bottom_hot_2.setOnClickListener(clickListener);
                        JSONObject jo2 = dataJA.getJSONObject(position * 3 + 1);
                        //电子优惠券
                        if (jo2.has("IsEnableUseECoupon") && (jo2.getInt("IsEnableUseECoupon") == 1)) {

                            item.img_quan2.setVisibility(View.VISIBLE);


                        } else {
                            item.img_quan2.setVisibility(View.GONE);
                        }


                        if (jo2.getInt("ActivityType") == ACTIVITY_TYPE_SEPCIAL) {//专题活动
                            if (position == 0) {
                                imageLoader.displayImage(jo2.getString("ActivityImage"), item.img_bottom_hot_2, options);
                            }
                            item.tv_bottom_hot_2_name.setText(jo2.getString("ActivityName"));
                            item.tv_bottom_hot_2_name.setVisibility(View.GONE);
                        } else {
                            if (position == 0) {
                                imageLoader.displayImage(jo2.getString("Image_300_300"), item.img_bottom_hot_2, options);
                            }
                            item.tv_bottom_hot_2_name.setText(jo2.getString("ProductName"));
                            item.tv_bottom_hot_2_name.setBackgroundColor(0x8e000000);
                            item.tv_bottom_hot_2_name.setVisibility(View.VISIBLE);
                        }
                        item.rl_bottom_hot_2.setTag(jo2);

                    } else {

                        item.rl_bottom_hot_2.setVisibility(View.INVISIBLE);
                        item.rl_bottom_hot_2.setOnClickListener(null);
                    }

                    if (position * 3 + 2 < dataJA.length()) {

                        item.rl_bottom_hot_3.setVisibility(View.VISIBLE);
                        item.rl_bottom_hot_3.setOnClickListener(clickListener);
                        JSONObject jo3 = dataJA.getJSONObject(position * 3 + 2);
                        //电子优惠券
                        if (jo3.has("IsEnableUseECoupon") && (jo3.getInt("IsEnableUseECoupon") == 1)) {

                            item.img_quan3.setVisibility(View.VISIBLE);


                        } else {
                            item.img_quan3.setVisibility(View.GONE);
                        }


                        if (jo3.getInt("ActivityType") == ACTIVITY_TYPE_SEPCIAL) {//专题活动
                            if (position == 0) {
                                imageLoader.displayImage(jo3.getString("ActivityImage"), item.img_bottom_hot_3, options);
                            }
                            item.tv_bottom_hot_3_name.setText(jo3.getString("ActivityName"));
                            item.tv_bottom_hot_3_name.setVisibility(View.GONE);
                        } else {
                            if (position == 0) {
                                imageLoader.displayImage(jo3.getString("Image_300_300"), item.img_bottom_hot_3, options);
                            }
                            item.tv_bottom_hot_3_name.setText(jo3.getString("ProductName"));
                            item.tv_bottom_hot_3_name.setBackgroundColor(0x8e000000);
                            item.tv_bottom_hot_3_name.setVisibility(View.VISIBLE);
                        }
                        item.rl_bottom_hot_3.setTag(jo3);

                    } else {
                        item.rl_bottom_hot_3.setVisibility(View.INVISIBLE);
                        item.rl_bottom_hot_3.setOnClickListener(null);
                    }

                } catch (JSONException j) {
                    j.printStackTrace();
                }


                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                android.util.Log.i(TAG, "destroyItem position:" + position);
                // Clears the images of the visible slots before removing the page view.
                destroyImage((View) object);

                container.removeView((View) object);

            }

            /**
             * Looks the slots up again by id and loads a null image into each visible slot's image
             * view, so the page's images are cleared before it goes.
             */
            private void destroyImage(View view) {
                if (view != null) {
                    Log.i("", "=====view != null");
                    HotItemView item = new HotItemView();
                    item.rl_bottom_hot_1 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_1);
                    item.img_bottom_hot_1 = (ImageView) view.findViewById(R.id.img_bottom_hot_1);
                    item.tv_bottom_hot_1_name = (TextView) view.findViewById(R.id.tv_bottom_hot_1_name);
                    item.rl_bottom_hot_2 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_2);
                    item.img_bottom_hot_2 = (ImageView) view.findViewById(R.id.img_bottom_hot_2);
                    item.tv_bottom_hot_2_name = (TextView) view.findViewById(R.id.tv_bottom_hot_2_name);
                    item.rl_bottom_hot_3 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_3);
                    item.img_bottom_hot_3 = (ImageView) view.findViewById(R.id.img_bottom_hot_3);
                    item.tv_bottom_hot_3_name = (TextView) view.findViewById(R.id.tv_bottom_hot_3_name);
                    if (item.rl_bottom_hot_1.getVisibility() == View.VISIBLE) {
                        imageLoader.displayImage(null, item.img_bottom_hot_1, options);
                    }
                    if (item.rl_bottom_hot_2.getVisibility() == View.VISIBLE) {
                        imageLoader.displayImage(null, item.img_bottom_hot_2, options);
                    }
                    if (item.rl_bottom_hot_3.getVisibility() == View.VISIBLE) {
                        imageLoader.displayImage(null, item.img_bottom_hot_3, options);
                    }


                }


            }


        }


        /**
         * Keeps the page dots and images of one activity pager in step with the selected page.
         * `last` is the previously selected page, whose dot is turned off when the selection
         * moves.
         */
        private class HotItemPageChangeListener implements ViewPager.OnPageChangeListener {

            ViewActivity itemView = null;
            int last = 0;
            int pagesize = 0;

            public HotItemPageChangeListener(ViewActivity view, JSONArray data) {
                this.itemView = view;
                // Same ⌈n/3⌉ page count as `HotItemAdapter.getCount`, so there is exactly one dot
                // per page.
                pagesize = data.length() % 3 > 0 ? data.length() / 3 + 1 : data.length() / 3;
                addActivityPoints(itemView, pagesize);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {


            }

            @Override
            public void onPageSelected(int position) {
                Log.i("", "onPageSelected position: " + position);
                // The new dot is enabled before the old one is disabled; when the same page is
                // selected again, its dot simply stays on.
                itemView.ll_acivity.getChildAt(position).setEnabled(true);


                loadImage(position);
                Log.i("", "=====position: " + position);
                Log.i("", "=====last: " + last);
                if (last != position) {
                    itemView.ll_acivity.getChildAt(last).setEnabled(false);
                    last = position;
                }
            }


            /**
             * Finds the selected page by its id (its position) and loads each visible slot's image
             * from the JSON stored in that slot's tag. It picks the activity cover for code 7 and
             * the product image otherwise.
             */
            private void loadImage(int position) {
                try {
                    View view = itemView.vp_activity.findViewById(position);
                    if (view != null) {
                        HotItemView item = new HotItemView();
                        item.rl_bottom_hot_1 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_1);
                        item.img_bottom_hot_1 = (ImageView) view.findViewById(R.id.img_bottom_hot_1);
                        item.tv_bottom_hot_1_name = (TextView) view.findViewById(R.id.tv_bottom_hot_1_name);
                        item.rl_bottom_hot_2 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_2);
                        item.img_bottom_hot_2 = (ImageView) view.findViewById(R.id.img_bottom_hot_2);
                        item.tv_bottom_hot_2_name = (TextView) view.findViewById(R.id.tv_bottom_hot_2_name);
                        item.rl_bottom_hot_3 = (RelativeLayout) view.findViewById(R.id.rl_bottom_hot_3);
                        item.img_bottom_hot_3 = (ImageView) view.findViewById(R.id.img_bottom_hot_3);
                        item.tv_bottom_hot_3_name = (TextView) view.findViewById(R.id.tv_bottom_hot_3_name);
                        if (item.rl_bottom_hot_1.getVisibility() == View.VISIBLE) {
                            JSONObject jo1 = (JSONObject) item.rl_bottom_hot_1.getTag();
                            if (jo1.getInt("ActivityType") == ACTIVITY_TYPE_SEPCIAL) {
                                imageLoader.displayImage(jo1.getString("ActivityImage"), item.img_bottom_hot_1, options);
                            } else {
                                imageLoader.displayImage(jo1.getString("Image_300_300"), item.img_bottom_hot_1, options);
                            }
                        }
                        if (item.rl_bottom_hot_2.getVisibility() == View.VISIBLE) {
                            JSONObject jo2 = (JSONObject) item.rl_bottom_hot_2.getTag();
                            if (jo2.getInt("ActivityType") == ACTIVITY_TYPE_SEPCIAL) {
                                imageLoader.displayImage(jo2.getString("ActivityImage"), item.img_bottom_hot_2, options);
                            } else {
                                imageLoader.displayImage(jo2.getString("Image_300_300"), item.img_bottom_hot_2, options);
                            }
                        }
                        if (item.rl_bottom_hot_3.getVisibility() == View.VISIBLE) {
                            JSONObject jo3 = (JSONObject) item.rl_bottom_hot_3.getTag();
                            if (jo3.getInt("ActivityType") == ACTIVITY_TYPE_SEPCIAL) {
                                imageLoader.displayImage(jo3.getString("ActivityImage"), item.img_bottom_hot_3, options);
                            } else {
                                imageLoader.displayImage(jo3.getString("Image_300_300"), item.img_bottom_hot_3, options);
                            }
                        }
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                }
            }


        }
    }

    /**
     * Stored as each list row's tag. `type` is an `ItemType` value, and it tells which holder
     * field belongs to the row and whether the row can be reused for a given section.
     */
    private class ItemTag {
        int type;
        ViewActivity itemHot;
        ItemRecommendView itemType;
        ItemRollAdvertiseView itemRollAdvetise;
        GoodItemView item;
        NewButtonItemView itemNewButton;
    }

    private class RecommendView {
        MyViewPager guidePages;
        LinearLayout viewGroup;
    }

    private class GoodItemView {
        LinearLayout ll_title;
        TextView tv_left_goods_name;
        ImageView img_quan_left;
        TextView tv_left_price;
        TextView tv_left_sales;
        TextView tv_left_rebates;

        TextView tv_right_goods_name;
        ImageView img_quan_right;
        TextView tv_right_price;
        TextView tv_right_sales;
        TextView tv_right_rebates;
        ImageView img_left;
        ImageView img_right;

        LinearLayout ll_left;
        LinearLayout ll_right;

        LinearLayout img_left_recommend_share;
        LinearLayout img_right_recommend_share;
        FrameLayout frame_left;
        FrameLayout frame_right;

    }

    /**
     * One row of two categories. A `rightId` of -1 means the row has no right cell.
     */
    private class RecommendInfo {
        int leftId;
        String leftTypeText;
        String leftTypeDes;
        int rightId;
        String rightTypeText;
        String rightTypeDes;
        String imgLeft;
        String imgRight;
        String assignUrl;
        String categoryId;

    }

    private class ViewActivity {
        RelativeLayout rl_top_hot;
        ViewPager vp_activity;
        ImageView img_top_hot;
        TextView tv_top_hot_name;
        LinearLayout ll_acivity;
        /**
         * One dot per pager page, rebuilt by `addActivityPoints`.
         */
        ImageView[] points;
    }

    private class HotItemView {
        RelativeLayout rl_bottom_hot_1;
        ImageView img_quan1;
        ImageView img_bottom_hot_1;
        TextView tv_bottom_hot_1_name;
        RelativeLayout rl_bottom_hot_2;
        ImageView img_quan2;
        ImageView img_bottom_hot_2;
        TextView tv_bottom_hot_2_name;
        RelativeLayout rl_bottom_hot_3;
        ImageView img_quan3;
        ImageView img_bottom_hot_3;
        TextView tv_bottom_hot_3_name;
    }

    private class ItemRecommendView {
        LinearLayout ll_left;
        ImageView iv_left_type;
        TextView tv_left_type_text;
        TextView tv_left_type_des;
        LinearLayout ll_right;
        ImageView iv_right_type;
        TextView tv_right_type_text;
        TextView tv_right_type_des;

        TextView tv_title;

    }

    private class ItemRollAdvertiseView {
        TextView tv_roll_zixun;
        TextView tv_roll_advertise_name;
    }

    private class NewButtonItemView {
        TextView tv_xinpingshoufa;
        TextView tv_changxiaoshangpin;
        TextView tv_qiangshihui;
        TextView tv_shichihui;
        //按钮
        CircleImageViewNew img_changxiaoshangpin;//常销商品
        CircleImageViewNew img_xinpingshoufa;
        CircleImageViewNew img_qiangshihui;
        CircleImageViewNew img_shichihui;
        CircleImageViewNew img_huodong;
        CircleImageViewNew img_dianpu;
        CircleImageViewNew img_dingdan;
        CircleImageViewNew img_fenlei;
        //热销
        FrameLayout hot_sales;
        ImageView img_sales;
        //限时抢购
        FrameLayout time_buy;
        ImageView img_time_buy;
    }

    /**
     * 列表项类型
     */
    private class ItemType {
        /**
         * These values go into ItemTag.type.
         */
        public static final int TYPE_banner = 1;
        /**
         * `destroyValue` releases views only for rows tagged `TYPE_RECOMMEND_HOT` or
         * `TYPE_RECOMMEND_ITEM`.
         */
        public static final int TYPE_RECOMMEND_TYPE = 2;
        public static final int TYPE_RECOMMEND_ITEM = 3;
        public static final int TYPE_RECOMMEND_HOT = 4;
        public static final int TYPE_RECOMMEND_TYPE_NEW = 5;
        public static final int TYPE_ROLL_ADVERTISE = 7;//轮播资讯
        public static final int TYPE_BLANK = 0; //空
        public static final int TYPE_NEW_BUTTON = 8;     //按钮区


    }


    /**
     * City choices for the popup grid. Tapping a city selects it, updates the label, closes the
     * popup and fetches that city's activities. The current city is drawn highlighted.
     */
    private class SpinnerAdapter extends BaseAdapter {


        /**
         * Caches the list size from the last non-empty `cities`, and `getView` binds only
         * positions below it.
         */
        private int length = 0;

        @Override
        public int getCount() {

            if (!cities.isEmpty()) {
                length = cities.size();
            }

            return length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ItemView itemView;
            if (convertView == null) {
                itemView = new ItemView();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_dropdown_items, null);
                itemView.tv_item1 = (TextView) convertView.findViewById(R.id.tv_item1);
                convertView.setTag(itemView);
            } else {
                itemView = (ItemView) convertView.getTag();

            }

            if (position < length) {
                final ItemsTag tag = new ItemsTag();
                tag.selectCity = cities.get(position);
                itemView.tv_item1.setText(cities.get(position));
                itemView.tv_item1.setTag(tag);
                // Compares against `city` without a null check, so the popup expects a city to
                // have been chosen already.
                if (city.equalsIgnoreCase(cities.get(position))) {
                    itemView.tv_item1.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_btn_green));
                    itemView.tv_item1.setTextColor(getResources().getColor(R.color.white));
                }
                itemView.tv_item1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        ItemsTag tag = (ItemsTag) arg0.getTag();
                        StatService.onEvent(mContext, "chooseAddress", "选择地理位置");
                        tv_city.setText(tag.selectCity);
                        // The selection goes into the shared `city` field, so later forced reloads
                        // fetch activities for this city.
                        city = tag.selectCity;
                        inserCodeOnClick("首页", "location-" + city);
                        popupWindow.dismiss();
                        Log.i(TAG, "++++++++++选择的是：" + city);
                        runGainCityGoodsTask();
                    }
                });
            }
            return convertView;
        }


    }

    private class ItemView {

        TextView tv_item1;
    }


    private class ItemsTag {
        String selectCity;
    }


    /**
     * Reports no rows, so a list using it shows nothing and never calls `getView`.
     */
    private class EmptyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {

            JSONObject jsonObject = null;
            try {
                jsonObject = visibleJsonArray.getJSONObject(position);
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


            return null;
        }


    }


    /**
     * A `RESULT_ADD_GOODS` result carrying `add_goods_id` flags that product. A missing extra
     * leaves the id at 0, and `refreshGoodsList` then does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, " requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);
        switch (requestCode) {
            case RESULT_ADD_GOODS:
                if (resultCode == Activity.RESULT_OK) {
                    int addproductid = 0;
                    if (data != null) {
                        String addid = data.getStringExtra("add_goods_id");
                        if (addid != null) {
                            addproductid = Integer.parseInt(addid);
                        }
                    }
                    refreshGoodsList(addproductid);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the goods list with the product whose `id` equals `addproductid` flagged by
     * `flage`, points both goods arrays at the result, tells the shop screen to refresh, and
     * caches the list. Ids of 0 or below do nothing.
     */
    private void refreshGoodsList(int addproductid) {
        JSONArray freshJsonArray = new JSONArray();
        if (addproductid > 0) {
            try {
                for (int i = 0; i < allJsonArray.length(); i++) {
                    JSONObject json = allJsonArray.getJSONObject(i);
                    int id = json.getInt("id");
                    if (id == addproductid) {
                        json.remove("flage");
                        json.put("flage", TAG_RECOMMEND_EXIST);
                    }
                    freshJsonArray.put(json);
                }
                // After this, `allJsonArray` and `visibleJsonArray` are the same object.
                allJsonArray = freshJsonArray;
                visibleJsonArray = freshJsonArray;
                adapter.notifyDataSetChanged();
                MyShopFragment.setRefreshGoods();
                sharedPreferencesHelper.putStringValue("today_recomend_good", visibleJsonArray.toString());
                sharedPreferencesHelper.putLongValue("today_recomend_time", System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
                stopAllTask();
            }
        }

    }

    /**
     * Resumes the headline loop, posting a first tick 3000 ms later unless one is already queued,
     * so loops never stack.
     */
    public void StartAnimationRoll() {
        Log.i(TAG, "StartAnimationRoll");
        startAnimationRoll = true;
        if (!handler.hasMessages(ANIMATION_ROLL_ADVERTISE)) {
            handler.sendEmptyMessageDelayed(ANIMATION_ROLL_ADVERTISE, ANIMATION_NEXT_TIME);
        }
    }

    /**
     * Stops the headline loop by clearing the flag and removing any queued tick, since the handler
     * reschedules itself only while the flag is true.
     */
    public void pauseAnimationRoll() {
        Log.i(TAG, "pauseAnimationRoll");
        startAnimationRoll = false;
        if (handler.hasMessages(ANIMATION_ROLL_ADVERTISE)) {
            Log.i(TAG, "andler.hasMessages(ANIMATION_ROLL_ADVERTISE)");
            handler.removeMessages(ANIMATION_ROLL_ADVERTISE);
        }
    }

    /**
     * Cancels all pending tasks and shuts down the executor; the next starter builds a new one.
     */
    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        stopAllTask();
        super.onStop();
    }

    /**
     * `mLocationClient` is created in `initValue`, so this assumes `onCreateView` has run.
     */
    @Override
    public void onDestroy() {
        mLocationClient.stop();
        super.onDestroy();
    }

    /**
     * Detaches the background drawable's callback and clears the background, so the drawable no
     * longer refers to the view. Views without a background are left alone.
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
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On confirm the dialog closes and the hot activity is shared; on cancel it only closes.
     */
    public void onShowHot(String v) {
        final String value = v;
        try {
            final HotDialog mDialog = new HotDialog(mContext);
            mDialog.setPositiveBtnListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.cancel();
                    onShareHot(value);
                }
            });
            mDialog.setNegativeBtnListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.cancel();
                }
            });
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享热门活动
     */
    public void onShareHot(String value) {
        // Saves the share time under `hot_time_share`. The `value` argument is only parsed to
        // check it is valid JSON; invalid text throws and nothing is shared. The share itself uses
        // fixed text, a fixed image and a fixed link.
        sharedPreferencesHelper.putStringValue("hot_time_share", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        try {
            new JSONObject(value);
            String productImage = "http://share.example/upload/activeIcon.jpg";
            MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener = new MySharePlatformView.ShareDialogOnClickListener() {

                @Override
                public void onClick(int itembtn) {

                }
            };
            String url = "http://share.example/activities_download_app.html";
            String productName = "6只大闸蟹只要9?,示例商城\"微爆节\"就是这样? " + url;
            String title = "示例商城\"微爆节\"!";
            OnekeyShare oks = setHotShareParam(title, productName, productImage, url, shareDialogOnClickListener, false, "", "", "", "");
            oks.setTvShareTitle(getString(R.string.MyShopActivity_share_to));
            setShareFrameBtnVisibility(oks, false, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Window manager and layout parameters for a floating back-to-top button drawn above other
     * windows.
     */
    private WindowManager wm = null;
    private WindowManager.LayoutParams wmParams = null;


    private MyFloatView rightbtn;

    /**
     * Sets up a 120×120 px phone-type overlay anchored top-left. It is not focusable and not
     * touch-modal, so touches outside it go to the windows below, and then the button is created.
     */
    private void initFloatView() {
        wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.width = 120;
        wmParams.height = 120;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;

        createRightFloatView();
    }

    private void createRightFloatView() {
        // Removes any previous button first, so only one overlay exists at a time.
        if (rightbtn != null) {
            wm.removeView(rightbtn);
        }
        rightbtn = new MyFloatView(mContext, wmParams);//创建一个MyFloatView类实例
        rightbtn.setImageResource(R.drawable.ic_top);//设置图标
        rightbtn.setTag(1);
        DisplayMetrics dm = new DisplayMetrics();//获取屏幕宽和高度
        wm.getDefaultDisplay().getMetrics(dm);
        // Places the button 40 px from the right edge; for example, on a screen 1080 px wide, x is
        // 1040.
        wmParams.x = dm.widthPixels - 40;
        wm.addView(rightbtn, wmParams);
        // The vertical position is set after the view is added, because `updateViewLayout` needs a
        // view that is already attached.
        rightbtn.updatePosition();
    }

    /**
     * An overlay button that can be dragged up and down and, when tapped, scrolls the list back to
     * the top. `onTouchEvent` consumes every event, so the normal click path never fires and taps
     * go through `mClickListener`.
     */
    public class MyFloatView extends ImageView {//悬浮按钮，处理单击和拖动
        private float mTouchStartX;
        private float mTouchStartY;
        private float x;
        private float y;
        private float mStartX;
        private float mStartY;
        private View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ll_pullview.scrollTo(0, 0);
                actualListView.setSelection(0);
            }// 单击回到顶部

        };
        /**
         * Each button keeps its own window manager and its own reference to the shared layout
         * parameters.
         */
        private WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        private WindowManager.LayoutParams wmParams;

        public MyFloatView(Context context, WindowManager.LayoutParams wmOParams) {
            super(context);
            wmParams = wmOParams;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {//实现Touch事件的处理
            Log.i("devB", "touch触发");
            // Raw screen coordinates are used because the view itself moves while it is being
            // dragged.
            x = event.getRawX();
            y = event.getRawY();
            Log.i("devC", "currX" + x + "====currY" + y);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The touch offset inside the view is subtracted later, so the button does not
                    // jump to put its corner under the finger.
                    mTouchStartX = event.getX();
                    mTouchStartY = event.getY();
                    mStartX = x;
                    mStartY = y;
                    Log.i("devC", "startX" + mTouchStartX + "====startY" + mTouchStartY);
                    break;

                case MotionEvent.ACTION_MOVE:
                    updateViewPosition();
                    break;

                case MotionEvent.ACTION_UP:
                    updateViewPosition();
                    mTouchStartX = mTouchStartY = 0;
                    // Counts as a tap when the raw end point is less than 5 px to the right of and
                    // below the down point.
                    if (((x - mStartX) < 5) && ((y - mStartY) < 5) && mClickListener != null) {
                        mClickListener.onClick(this);
                    }
                    break;
            }
            return true;
        }

        /**
         * Stores the listener for the tap path in `onTouchEvent`, replacing the default
         * back-to-top action.
         */
        @Override
        public void setOnClickListener(View.OnClickListener l) {
            mClickListener = l;
        }

        /**
         * Keeps the button's top edge between one half and three quarters of the screen height.
         * For example, on a 1920 px screen the range is 960–1440, so a finger at y 700 with a 20
         * px offset gives 680, which is clamped to 960.
         */
        private void updateViewPosition() {
            //更新浮动窗口位置参数，限制在屏幕高度的1/2到3/4之间
            int tempY = (int) (y - mTouchStartY);
            if ((tempY >= (getScreenHeight() / 2))
                    && (tempY <= (getScreenHeight() * 3 / 4))) {
                wmParams.y = tempY;
            } else {
                if (tempY < (getScreenHeight() / 2)) {
                    wmParams.y = getScreenHeight() / 2;
                } else {
                    wmParams.y = getScreenHeight() * 3 / 4;
                }
            }
            Log.i("devC", "currtX" + x + "====startX" + mTouchStartX + "====wmParamsX" + wmParams.x);
            Log.i("devC", "currtY" + y + "====startY" + mTouchStartY + "====wmParamsY" + wmParams.y);
            wm.updateViewLayout(this, wmParams);  //刷新显示
        }

        /**
         * The starting position is at half the screen height, the top of the allowed drag range.
         */
        private void updatePosition() {
            wmParams.y = getScreenHeight() / 2;
            wm.updateViewLayout(this, wmParams);  //刷新显示
        }

        /**
         * Uses the display height in pixels from the default display.
         */
        public int getScreenHeight() {
            Display mDisplay = wm.getDefaultDisplay();
            return mDisplay.getHeight();
        }

    }

}
