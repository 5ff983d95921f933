/*
 * Runs the app's main screen: a four-page ViewPager whose fragments are created once and then only
 * shown or hidden, with a bottom tab bar and a top bar whose controls change with the selected
 * page. onCreate binds the top bar first, then the tabs and pager, then applies fonts, reads the
 * stored shop id and writes the update-check preferences. onResume starts an InitAppTask, and its
 * result comes back through the Handler, where it may clear the recommend page's cache. Tab clicks
 * only move the pager; TabPagerListener then updates the tab highlight, the top bar and the
 * fragments' visibility hints, and records each switch through InsertCodeUtil.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.download.DownloadSharedPreferences;
import com.talbevik.task.InitAppTask;
import com.talbevik.util.Apk;
import com.talbevik.util.FontManager;
import com.talbevik.util.HttpUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.MViewPager;
import com.talbevik.util.MenuLeft;
import com.talbevik.util.NetworkReceiver;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.talbevik.util.UpdateOperation;
import com.talbevik.util.ZteUtil;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主表
 */
@SuppressLint({ "ResourceAsColor", "ResourceAsColor", "ResourceAsColor", "ResourceAsColor", "ResourceAsColor", "ResourceAsColor" })
public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";
	// Set in onCreate and used as the context for login dialogs and for the InitAppTask.
	private Context mContext = null;

	public MViewPager mViewPager = null;

	private TabPagerAdapter mTabPagerAdapter = null;
	private final TabPagerListener mTabPagerListener = new TabPagerListener();
	private FragmentTransaction fragmentTransaction;
	// The four page fragments are created once in initView; TabPagerAdapter and TabPagerListener
	// both dereference these fields, so they must be assigned before the pager lays out its pages.
	public RecommendFragment recommendFragment;
	public CategoryFragment categoryFragment;
	public MyCartFragment myCartFragment;
	public MyInfoFragment myinfoFragment;

	private JSONArray allJsonArray = new JSONArray();	// 所有的 update
														// 数据
	private JSONArray visibleJsonArray = new JSONArray();
	// search bar
	private boolean topsearch = false;
	private Apk apk = null;							// for update.
	private InitAppTask initAppTask = null;
	private SharedPreferencesHelper sharedPreferencesHelper;
	// Position of the last selected page, used to index str; it starts at 0 to match the home tab
	// that initView highlights.
	private int index = 0;
	public MenuLeft menuleft = null;
	private LinearLayout ll_city = null;
	private TextView tv_search_text = null;
	private TextView tv_right_title = null;
	private LinearLayout img_search = null;
	private LinearLayout ll_right_title = null;
	// Page names indexed by pager position 0..3, passed to inserCodeOnClick as the page title when
	// a click is recorded.
	private String[] str = { "首页", "分类", "购物车", "我的" };
	// Holds the most recently created activity; it stays null until the first onCreate.
	public static MainActivity instance;
	// Filled by getStroeID from the stored "myshop" JSON and left at 0 when that value is absent
	// or cannot be parsed.
	public int storeId;
	public static MainActivity getInstance(){
		return instance;
	}
	/*
	 * 检查每天升级版本更新
	 * */
    private void checkUpdateEveryday() {
    	// This runs after backgroundUpadte in onCreate, so on Wi-Fi the "usercheck" value that
    	// backgroundUpadte set to false is overwritten to true here.
    	DownloadSharedPreferences.getInstance(MainActivity.this).putBooleanValue("usercheck", true);
    	UpdateOperation Update = new UpdateOperation(MainActivity.this);
    	Update.checkUpdateOnceADay();
	}
	/*
	 * 背景下载升级包
	 * */
    private void backgroundUpadte(){
		// Only on Wi-Fi does it register the network receiver and set the flags for a background
		// download with no notification.
		if(HttpUtil.isWiFiActive(MainActivity.this)){
			initReceiver();
	    	DownloadSharedPreferences.getInstance(MainActivity.this).putBooleanValue("backgrouddown", true);
	    	DownloadSharedPreferences.getInstance(MainActivity.this).putBooleanValue("shownotify", false);
	    	DownloadSharedPreferences.getInstance(MainActivity.this).putBooleanValue("usercheck", false);
		}
    }
    /*
	 * 网络状态监听
	 * */
	private void initReceiver(){	
		// A new NetworkReceiver is registered for connectivity changes on each call.
		BroadcastReceiver mReceiver = new NetworkReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver,mFilter);
	}
	 /*
	 * 设置全局字体
	 * */
	private void changeFonts(){
	  // Applies one typeface to every view under the content root, so it must run after
	  // setContentView and after initTopView has assigned tv_top_title.
	  FontManager.changeFonts((ViewGroup)findViewById(android.R.id.content), this,
    		"fonts/xiyuan.ttf");
	  // The title is set after the whole-tree pass so that its own font replaces the one just
	  // applied.
	  FontManager.setFont(tv_top_title, this, "fonts/zhunyuan.ttf");
	}
    
	// The order of the init calls matters. initTopView must come before initView, because initView
	// calls changeState and openSpinner, which use img_search and ll_city. changeFonts needs both
	// views bound, and getStroeID needs sharedPreferencesHelper from earlier in the method.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = MainActivity.this;
		instance = this;
		setContentView(R.layout.activity_main);
		WebtrendsConfigurator.ConfigureDC(mContext); // 集成你的应用的Webtrends 
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);
		// The image loader is set up once per process, guarded by the application's init state.
		if(!UILApplication.getInitState()){
			UILApplication.initImageLoader(this);
		}
		
		StatService.setAppKey("YOUR_BAIDU_APP_KEY"); //为应用设置ID
		StatService.setSessionTimeOut(30);
        StatService. setDebugOn(true);
		ShareSDK.initSDK(this);
		initTopView();
		initView();
		changeFonts();
		menuleft = new MenuLeft(this, 1);
		getStroeID();
		backgroundUpadte();
		checkUpdateEveryday();
	}

	// ShareSDK is stopped before the superclass tears the activity down.
	@Override
	public void onDestroy() {
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}
    // The tab containers and their icons and texts must be bound before changeState dereferences
    // them. The home highlight is set directly because no page-selection event has occurred yet.
    @SuppressLint("NewApi") 
	private void initView() {
		initBottomView();
		initImageViewAndTextView();
		changeState(R.id.ll_enter_recommend);
		mViewPager = (MViewPager) findViewById(R.id.vPages);
		mTabPagerAdapter = new TabPagerAdapter();
		mViewPager.setAdapter(mTabPagerAdapter);
		// All four fragments go into the pager's container in one transaction and start hidden.
		// From then on the adapter only shows or hides them, so each instance lives as long as the
		// activity.
		mViewPager.setOnPageChangeListener(mTabPagerListener);
		//默认加载fragmen
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		recommendFragment = new RecommendFragment();
		categoryFragment = new CategoryFragment();
		myCartFragment = new MyCartFragment();
		myinfoFragment = new MyInfoFragment();
		fragmentTransaction.add(R.id.vPages, recommendFragment, "recomend");
		fragmentTransaction.add(R.id.vPages, categoryFragment, "category");
		fragmentTransaction.add(R.id.vPages, myCartFragment, "mycart");
		fragmentTransaction.add(R.id.vPages, myinfoFragment, "myinfo");
		fragmentTransaction.hide(recommendFragment);
		fragmentTransaction.hide(categoryFragment);
		fragmentTransaction.hide(myCartFragment);
		fragmentTransaction.hide(myinfoFragment);
		fragmentTransaction.commit();
	}
	// 初始化底部按钮
	private void initBottomView() {
		// All four tabs share mActionBarListener, which dispatches on the clicked view's id.
		ll_enter_recommend = (LinearLayout)findViewById(R.id.ll_enter_recommend);
		ll_category = (LinearLayout)findViewById(R.id.ll_category);
		ll_cart = (LinearLayout)findViewById(R.id.ll_cart);
		ll_my_info = (LinearLayout)findViewById(R.id.ll_my_info);
		ll_enter_recommend.setOnClickListener(mActionBarListener);
		ll_category.setOnClickListener(mActionBarListener);
		ll_cart.setOnClickListener(mActionBarListener);
		ll_my_info.setOnClickListener(mActionBarListener);
	}
	private void initImageViewAndTextView(){
		ivHome = (ImageView) findViewById(R.id.image_recommend);
		tvHome = (TextView) findViewById(R.id.text_recommend);

		ivMy = (ImageView) findViewById(R.id.image_myinfo);
		tvMy = (TextView) findViewById(R.id.text_myinfo);
		ivCategory = (ImageView) findViewById(R.id.iv_category);
		tvCategory = (TextView) findViewById(R.id.tv_category);
		ivCart = (ImageView) findViewById(R.id.iv_cart);
		tvCart = (TextView) findViewById(R.id.tv_cart);
	}

	// 按钮按下
	private void inserCodeOnClick(String title, String decrip) {
		// Records a click. The customer is null when not logged in and the stored username
		// otherwise, then the page and description are logged; for example, tapping the menu on
		// the home page records ("首页", "侧边栏").
		if (!LoginLogoutAction.isLoginSuccess()) {
			InsertCodeUtil.insertCodeCustomer(null);
		} else {
			InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
		}
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	private LinearLayout ll_enter_recommend;
	private LinearLayout ll_category;
	private LinearLayout ll_cart;
	private LinearLayout ll_my_info;
	private ImageView ivHome;
	private TextView tvHome;
	private ImageView ivMy;
	private TextView tvMy;
	private ImageView ivCategory, ivCart;
	private TextView tvCategory, tvCart;

	// 改变按钮状态
	@SuppressLint("NewApi") private void changeState(int region) {
		// For the given tab container id, the matching icon is selected and its text colored
		// bottom_selected while the other three are reset. The home tab also shows the city
		// selector and the others hide it; an unknown id changes nothing.
		switch (region) {
		case R.id.ll_enter_recommend:
			ivHome.setSelected(true);
			tvHome.setTextColor(getResources().getColor(R.color.bottom_selected));
			// 未选中状态
			tvCategory.setTextColor(getResources().getColor(R.color.default_text_description));
			ivCategory.setSelected(false);
			tvCart.setTextColor(getResources().getColor(R.color.default_text_description));
			ivCart.setSelected(false);
			tvMy.setTextColor(getResources().getColor(R.color.default_text_description));
			ivMy.setSelected(false);
			openSpinner();
			break;
		case R.id.ll_category:
			ivHome.setSelected(false);
			tvHome.setTextColor(getResources().getColor(R.color.default_text_description));
			tvCategory.setTextColor(getResources().getColor(R.color.bottom_selected));
			ivCategory.setSelected(true);
			tvCart.setTextColor(getResources().getColor(R.color.default_text_description));
			ivCart.setSelected(false);
			tvMy.setTextColor(getResources().getColor(R.color.default_text_description));
			ivMy.setSelected(false);
			closeSpinner();
			break;
		case R.id.ll_cart:
			ivHome.setSelected(false);
			tvHome.setTextColor(getResources().getColor(R.color.default_text_description));
			tvCategory.setTextColor(getResources().getColor(R.color.default_text_description));
			ivCategory.setSelected(false);
			tvCart.setTextColor(getResources().getColor(R.color.bottom_selected));
			ivCart.setSelected(true);
			tvMy.setTextColor(getResources().getColor(R.color.default_text_description));
			ivMy.setSelected(false);
			closeSpinner();
			break;
		case R.id.ll_my_info:
			ivHome.setSelected(false);
			tvHome.setTextColor(getResources().getColor(R.color.default_text_description));
			tvCategory.setTextColor(getResources().getColor(R.color.default_text_description));
			ivCategory.setSelected(false);
			tvCart.setTextColor(getResources().getColor(R.color.default_text_description));
			ivCart.setSelected(false);
			tvMy.setTextColor(getResources().getColor(R.color.bottom_selected));
			ivMy.setSelected(true);
			closeSpinner();
			break;
		}
	}

	// 隐藏搜索图标,显示城市选择
	private void openSpinner() {
		// Called for the home tab, where the search icon gives way to the city selector.
		img_search.setVisibility(View.GONE);
		ll_city.setVisibility(View.VISIBLE);
	}

	// 隐藏城市选择
	private void closeSpinner() {
		ll_city.setVisibility(View.GONE);
	}

	// 顶部栏控件
	private LinearLayout view_top = null;
	private RelativeLayout view_top_bar = null;
	private RelativeLayout top_search_bar = null;
	private LinearLayout ll_menu = null;

	private TextView tv_top_title;

	// Binds the top bar and makes the menu, search bar and search text visible. The right title
	// starts with the cart_edit text, and the menu, search bar and right title share
	// mActionBarListener.
	private void initTopView() {
		view_top = (LinearLayout) findViewById(R.id.view_top);
		view_top_bar = (RelativeLayout) findViewById(R.id.view_top_bar);
		ll_menu = (LinearLayout)findViewById(R.id.ll_menu);
		ll_menu.setVisibility(View.VISIBLE);
		ll_menu.setOnClickListener(mActionBarListener);
		top_search_bar = (RelativeLayout)findViewById(R.id.top_search_bar);
		top_search_bar.setVisibility(View.VISIBLE);
		top_search_bar.setOnClickListener(mActionBarListener);
		tv_top_title = (TextView)findViewById(R.id.tv_top_title);
		tv_search_text = (TextView)findViewById(R.id.tv_search_text);
		tv_search_text.setVisibility(View.VISIBLE);
		img_search = (LinearLayout)findViewById(R.id.img_search);
		ll_city = (LinearLayout)findViewById(R.id.ll_city);
		ll_right_title = (LinearLayout)findViewById(R.id.ll_right_title);
		tv_right_title = (TextView)findViewById(R.id.tv_right_title);
		// The click handler compares this text with cart_edit_gone to decide which state to pass
		// to the cart fragment.
		tv_right_title.setText(getString(R.string.cart_edit));
		tv_right_title.setTextColor(getResources().getColor(R.color.black));
		tv_right_title.setOnClickListener(mActionBarListener);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Pairs with StatService.onPause in onPause so that session time is measured.
		StatService.onResume(this);
		// A task starts only when none is pending. stopAllTask nulls the field on pause and after
		// any handler message, so a later resume starts a fresh task.
		if (initAppTask == null) {
			initAppTask = new InitAppTask(mContext, handler);
			initAppTask.execute("");
		}
	}

	@Override
	protected void onPause() {
		isForeground = false;// 后台标志
		super.onPause();
		StatService.onPause(this);// 统计时长
		// Cancels the init task and clears the field, so the next onResume starts a new one.
		stopAllTask();
	}

	// While topsearch is true, back closes the search; otherwise it shows the exit dialog instead
	// of finishing the activity at once.
	@Override
	public void onBackPressed() {
		if (topsearch) {
			setSearchGone();
		} else {
			LoginLogoutAction.showExitDialog(MainActivity.this);
		}
	}

	// Tab clicks only move the pager; the highlight and top bar follow from
	// TabPagerListener.onPageSelected.
	private View.OnClickListener mActionBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i("mActionBarListener","OnClickListener");
			switch (v.getId()) {
			// 首页
			case R.id.ll_enter_recommend:
				mViewPager.setCurrentItem(0);
				break;
			// 分类
			case R.id.ll_category:
				mViewPager.setCurrentItem(1);
				break;
			// 购物车
			case R.id.ll_cart:
				// The cart and my-info tabs need a login; without one a login dialog appears and
				// the pager stays where it is.
				if(!LoginLogoutAction.isLoginSuccess()){
					LoginLogoutAction.showLoginDialog(mContext);
				}else{
					mViewPager.setCurrentItem(2);
				}
				break;
			// 我的
			case R.id.ll_my_info:
				if(!LoginLogoutAction.isLoginSuccess()){
					LoginLogoutAction.showLoginDialog(mContext);
				}else{
					mViewPager.setCurrentItem(3);
				}
				break;
			case R.id.tv_right_title:
				// Passes true when the right title currently reads cart_edit_gone.
				myCartFragment.onClickRightTitle(tv_right_title, tv_right_title.getText().equals(
						getString(R.string.cart_edit_gone)));
				break;
			// 侧边栏
			case R.id.ll_menu:
				// The event uses the current page's name, str[index], as its title.
				inserCodeOnClick(str[index], "侧边栏");
				menuleft.showMenu();
				break;
			// 搜索
			case R.id.top_search_bar:
				inserCodeOnClick(str[index], "搜索");
					Intent intent = new Intent(MainActivity.this, SearchActivity.class);
					// The "tag_search_all" extra is set to true whichever page is current.
					if(mViewPager.getCurrentItem() ==1){
						intent.putExtra("tag_search_all", (true));
					}else{
						intent.putExtra("tag_search_all", true);
					}
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);//动画
				break;
			// 购物车
			case R.id.img_cart:
				if(!LoginLogoutAction.isLoginSuccess()){
					LoginLogoutAction.showLoginDialog(mContext);
				}else{
					Intent intentCart = new Intent(MainActivity.this, ShoppingCart.class);
					startActivity(intentCart);
				}
				break;
			default:
				break;
			}
		}
	};

	public void onClick(View v) {

	}

	// Instead of adding and removing fragments, it shows a fragment when the pager instantiates
	// its page and hides it when the page is destroyed. Both steps are gathered in one transaction
	// per update cycle.
	private class TabPagerAdapter extends PagerAdapter {

		private final FragmentManager mFragmentManager;
		private FragmentTransaction mCurTransaction = null;

		public TabPagerAdapter() {
			mFragmentManager = getSupportFragmentManager();
		}

		/**
		 * The transaction is begun lazily and shared by every call until finishUpdate commits it.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}
			mCurTransaction.hide(((Fragment) object));
		}

		/**
		 * commitAllowingStateLoss lets the commit go through even after state has been saved.
		 * executePendingTransactions applies it at once so isViewFromObject sees the current
		 * fragment views, and the null reset makes the next cycle begin a new transaction.
		 */
		@Override
		public void finishUpdate(View container) {
			if (mCurTransaction != null) {
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				mFragmentManager.executePendingTransactions();
			}
		}

		@Override
		public int getCount() {
			// Fixed at 4 to match getFragment and str.
			return 4;// 4个页面
		}

		@Override
		public Object instantiateItem(View container, int position) {
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}
			Fragment f = getFragment(position);
			mCurTransaction.show(f);
			return f;
		}

		/**
		 * Maps positions 0..3 to the fields created in initView and throws for any other position.
		 */
		private Fragment getFragment(int position) {
			Fragment f = null;
			Log.i(TAG,"getFragment-position="+position);
			if (position == 0) {
				f = recommendFragment;
			} else if (position == 1) {
				f = categoryFragment;
			} else if (position == 2) {
				f = myCartFragment;
			} else if (position == 3) {
				f = myinfoFragment;
			} else {
				throw new IllegalArgumentException("position: " + position);
			}
			return f;
		}

		/**
		 * A page matches when the view is the fragment's root view.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return ((Fragment) object).getView() == view;
		}

		/**
		 * No pager state is saved or restored; the fragments stay in the FragmentManager instead.
		 */
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

	// 搜索关闭
	private void setSearchGone() {
	}

	// 根据搜索关键字,执行搜索操作
	
	private void searchGoods(String searchText) {
	}
	// The onPageSelected step drives all per-page UI; the scroll callbacks do nothing.
	private class TabPagerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Records the switch before index is updated, so moving from page 0 to page 2 records
		 * ("首页", "购物车"). Page 0 shows the search bar, page 1 also shows the search icon, page 2
		 * shows the cart title and right title, and page 3 shows its title only. Only the selected
		 * fragment gets a true visibility hint.
		 */
		@SuppressLint("NewApi") @Override
		public void onPageSelected(int position) {
			Log.i("mActionBarListener","onPageSelected-position="+position);
			inserCodeOnClick(str[index], str[position]);
			index = position;
			if (position == 0) {

				changeState(R.id.ll_enter_recommend);
				
				top_search_bar.setVisibility(View.VISIBLE);
				// Home hides the search icon again after openSpinner in changeState.
				img_search.setVisibility(View.GONE);
				tv_top_title.setVisibility(View.GONE);
				tv_search_text.setText(getString(R.string.layout_activitysearch_key));
				ll_right_title.setVisibility(View.GONE);
				
				recommendFragment.setUserVisibleHint(true);
				categoryFragment.setUserVisibleHint(false);
				myCartFragment.setUserVisibleHint(false);
				myinfoFragment.setUserVisibleHint(false);
			} else if (position == 1) {
				changeState(R.id.ll_category);
				
				top_search_bar.setVisibility(View.VISIBLE);
				img_search.setVisibility(View.VISIBLE);
				tv_top_title.setVisibility(View.GONE);
				tv_search_text.setText(getString(R.string.layout_activitysearch_key));
				ll_right_title.setVisibility(View.GONE);
				
				recommendFragment.setUserVisibleHint(false);
				categoryFragment.setUserVisibleHint(true);
				myCartFragment.setUserVisibleHint(false);
				myinfoFragment.setUserVisibleHint(false);
			} else if (position == 2) {
				changeState(R.id.ll_cart);
				
				top_search_bar.setVisibility(View.GONE);
				img_search.setVisibility(View.GONE);
				tv_top_title.setVisibility(View.VISIBLE);
				tv_top_title.setText(getString(R.string.view_bottom_my_cart));
				ll_right_title.setVisibility(View.VISIBLE);
				// Called with true each time the cart page is selected, the same value a click
				// passes when the right title reads cart_edit_gone.
				myCartFragment.onClickRightTitle(tv_right_title, true);
				
				recommendFragment.setUserVisibleHint(false);
				categoryFragment.setUserVisibleHint(false);
				myCartFragment.setUserVisibleHint(true);
				myinfoFragment.setUserVisibleHint(false);
			} else if (position == 3) {
				changeState(R.id.ll_my_info);
				
				top_search_bar.setVisibility(View.GONE);
				img_search.setVisibility(View.GONE);
				tv_top_title.setVisibility(View.VISIBLE);
				tv_top_title.setText(getString(R.string.view_bottom_myinfo));
				ll_right_title.setVisibility(View.GONE);
				
				recommendFragment.setUserVisibleHint(false);
				categoryFragment.setUserVisibleHint(false);
				myCartFragment.setUserVisibleHint(false);
				myinfoFragment.setUserVisibleHint(true);
			}
		}
	}
	// Parses the stored "myshop" string as JSON and takes its int "id"; for example, {"id":12}
	// sets storeId to 12. A missing key or bad JSON is caught and printed, and storeId keeps its
	// previous value.
	private void getStroeID(){
		String s = sharedPreferencesHelper.getStringValue("myshop");
		if(s != null){
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(s);
				if(jsonObject != null){
					storeId = jsonObject.getInt("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	
	// Request code checked in onActivityResult.
	public static final int MODIFY_PHONE_REQUEST = 1;
	// The resultCode value that onActivityResult compares against for MODIFY_PHONE_REQUEST.
	private static final int ADD_GOODS_SUCCESS = 1;
	
	// Created on the main thread, so InitAppTask results are handled there. Code 222 carries the
	// result as a string that is parsed to JSON. Any exception is swallowed, and finally stops the
	// task and dismisses the progress dialog for every message.
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {

				switch (msg.what) {
				// 初始化应用结果
				case 222:
					InitAppSuccess(new JSONObject(msg.obj.toString()));
					break;
				
				default:
					break;
				}
			} catch (Exception e) {

			} finally {
				stopAllTask();
			}
		}
	};
	// Acts only when ResultCode is "1000" and Data is neither empty nor the literal "null". If
	// Data.IsClear is "1", it sets RecommendFragment's static clear tag and clears the home cache
	// at once when page 0 is showing. A missing key makes getString throw, which the handler
	// swallows.
	private void InitAppSuccess(JSONObject value) throws Exception {
		System.out.println("InitAppSuccess");

		if (value.getString("ResultCode").equals("1000")) {

			if (value.getString("Data").equalsIgnoreCase("null")
					|| value.getString("Data").length() <= 0) {

			} else{
				if(value.getJSONObject("Data").getString("IsClear").equals("1")){
					RecommendFragment.setClearTag();
					 if(index == 0){	 
						 recommendFragment.clearCache();
					 }
				}
			}
		} 

	}
	// Safe to call repeatedly; after the first call the task field is null and only the dialog
	// dismissal repeats.
	private void stopAllTask() {
		ProgressDialogOperate.dismissProgressDialog();
		if (initAppTask != null) {
			initAppTask.cancel(true);
			initAppTask = null;
		}
	}
	// ================================极光推送处理代码============================================
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.talbevik.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	public static NotificationManager messageNotificatioManager = null; // 通知消息 new order
	public static NotificationManager messageNewNotificatioManager = null; // 通知消息 app update
	public static boolean isForeground = false;
	private Notification messageNotification = null;
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	private Notification messageNewNotification = null;
	private Intent messageNewIntent = null;
	private PendingIntent messagenewPendingIntent = null;
	// Listens only for MESSAGE_RECEIVED_ACTION, at high priority.
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}
	public class MessageReceiver extends BroadcastReceiver {
		/**
		 * Builds a "message : ..." line and adds an extras line only when ZteUtil.isEmpty reports
		 * the extras as non-empty.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				if (!ZteUtil.isEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
				}
				
			}
		}
	}

	// Expects messageNotification and messageIntent to be non-null. It sets the icon, the default
	// sound and auto-cancel, stores info as the "salesorder" extra and wraps the intent with
	// request code 0 and flags 0.
	private void addmessagePendingIntent(String info) {
		messageNotification.icon = R.drawable.ic_launcher;
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
		messageIntent.putExtra("salesorder", info);
		messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent, 0);
	}
	// Same pattern as addmessagePendingIntent, with info stored as "url". It first fetches the
	// NotificationManager and requires messageNewNotification and messageNewIntent to be set.
	private void addmessageNewPendingIntent(String info){
		messageNewNotificatioManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		messageNewNotification.icon = R.drawable.ic_launcher;
		messageNewNotification.defaults = Notification.DEFAULT_SOUND;
		messageNewNotification.flags = Notification.FLAG_AUTO_CANCEL;
		messageNewIntent.putExtra("url", info);
		messagenewPendingIntent = PendingIntent.getActivity(this, 0, messageNewIntent, 0);
	}

	// 激光推送处理调用
	private Set<String> tagSet = new LinkedHashSet<String>();

	// Uses the store id as both the alias and a tag; storeId 12 gives alias "12" and tags {"12"}.
	// tagSet is a field and is never cleared, so tags from earlier calls are sent again.
	public void initJPush(int storeId) {
		JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
		tagSet.add(String.valueOf(storeId));
		JPushInterface.setAliasAndTags(getApplicationContext(), String.valueOf(storeId),
				tagSet, mAliasCallback);
	}

	public final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		// Code 0 is logged as success. Code 6002, reported as a timeout by its log text, is
		// retried only while ZteUtil.isConnected is true. Other codes are only logged.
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
				// The retry sends a null alias and the tags from the failed call, and passes no
				// callback.
				if (ZteUtil.isConnected(getApplicationContext())) {
					// 重新连接jpush服务
					JPushInterface.setAliasAndTags(getApplicationContext(), null,tags);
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
	// For MODIFY_PHONE_REQUEST with a resultCode of 1, it opens LoginActivity and finishes this
	// activity; other codes do nothing beyond the superclass call.
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		Log.i(TAG,"onActivityResult requestCode="+requestCode
				+",resultCode="+resultCode+",data="+data);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MODIFY_PHONE_REQUEST:
			if(resultCode == ADD_GOODS_SUCCESS){
				Intent i = new Intent(this,LoginActivity.class);
				startActivity(i);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
