/*
 * Shows a web page, or an HTML fragment passed in the Intent, in an embedded WebView, with a top
 * bar offering close, add-product-to-shop and share buttons. onCreate reads Intent extras into
 * flags (TAG_GOODS, TAG_SALES, TAG_NEWS, addGood and others) that decide which buttons show and
 * which share path onShare takes. It may start background tasks whose results arrive on the shared
 * handler, which fills in share data, reveals buttons or loads the page. A task field stays
 * non-null while that task is in flight; the handler clears it on reply, and stopAllTask cancels
 * whatever is left. On leaving, localOnBackPressed reports results such as an added product back
 * to the caller.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.onekeyshare.SharePlatformUtil;
import com.talbevik.task.AddProductShareAsyncTask;
import com.talbevik.task.AddProductsTask;
import com.talbevik.task.GetInformationTask;
import com.talbevik.task.GetProductTask;
import com.talbevik.task.ShowPromotionsTask;
import com.talbevik.task.getGetIntegralListAsyncTask;
import com.talbevik.util.Apk;
import com.talbevik.util.Contents;
import com.talbevik.util.HttpUtil;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UiUtils;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled" })
public class WebActivity extends FragmentActivity implements View.OnClickListener {
	private TextView tvTopTitle = null;
	private LinearLayout ivAdd = null;
	private LinearLayout ivShare = null;
	private LinearLayout ll_close = null;
	WebView webview;
	private LinearLayout rLayout = null;
	// Page address from the Intent; replaced by handleGetProductInfo and rewritten by
	// ShareReflash, and also sent as the link in news shares.
	private String url = null;
	// Never null after onCreate; a missing extra becomes "".
	private String share_url = "";
	private String preview_url = null;
	private String info = null;
	private String img = null;
	private String storeId = null;
	private String productId = null;
	private getGetIntegralListAsyncTask integraltask = null;
	private AddProductShareAsyncTask addtask = null;
	private AddProductsTask addProductsTask = null;
	private ShowPromotionsTask mPromotionsTask = null;
	private GetInformationTask mGetInformationTask = null;
	private GetProductTask mGetProductTask = null;
	// True when the add button should be usable, from the "addgoods" extra or a product reply with
	// flage 0.
	private boolean addGood = false;
	// Set only after the shop accepts the product; blocks further add clicks and makes
	// localOnBackPressed return the product id.
	private boolean addGoodRet = false;
	Apk apk = null;
	private String goodjson = null;
	private String salesjson = null;
	// Share flags are checked by onShare in the order goods, sales, news; if none is set, the shop
	// is shared.
	private Boolean TAG_GOODS = false;
	private Boolean TAG_SALES = false;
	private Boolean TAG_NEWS = false;
	private Boolean tagPreference = false;// 商品详情
	private Boolean TAG_RECOMMEND = false;
	private SharedPreferencesHelper sharedPreferencesHelper;
	// Last address given to loadUrl; onBackPressed compares the WebView's current URL against it.
	private String mOriginalUrl;
	private boolean mGetProduct = false;

	// When true, url carries HTML markup to render rather than an address to fetch.
	private boolean TAG_FROM_GOODSDETAIL = false;

	private boolean mShowLoginAD = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// Handed to the reflective hook; onDestroy passes null to the same hook.
		setConfigCallback(wm);

		ShareSDK.initSDK(this);
		TAG_FROM_GOODSDETAIL = getIntent().getBooleanExtra("TAG_FROM_GOODSDETAIL", false);
		// Must run before the flag handling below, which sets visibility on the buttons this looks
		// up.
		initTopBar();
		this.url = getIntent().getStringExtra("url");
		share_url = getIntent().getExtras().getString("share_url");
		if (share_url == null) {
			share_url = "";
		}
		this.img = getIntent().getStringExtra("img");
		this.info = getIntent().getStringExtra("info");
		storeId = getIntent().getStringExtra("storeId");
		preview_url = getIntent().getStringExtra("preview_url");
		// A store id of "-1" means none was passed, so the one saved in preferences under
		// "storeid" is used.
		if ("-1".equals(storeId)) {
			getStoreID();
		}
		productId = getIntent().getStringExtra("productId");

		addGood = getIntent().getBooleanExtra("addgoods", false);
		tagPreference = getIntent().getBooleanExtra("tagPreference", false);
		TAG_RECOMMEND = getIntent().getBooleanExtra("recommend", false);

		if (addGood == true) {
			ll_close.setVisibility(View.VISIBLE);
			ivAdd.setVisibility(View.VISIBLE);
		}
		// These blocks run in order and later ones win: "shareshop" clears TAG_GOODS set by
		// "sharegood", and "sharebanners" hides a share button shown earlier.
		if (getIntent().getBooleanExtra("sharegood", false)) {
			TAG_GOODS = true;
			if (!tagPreference) {
				ivShare.setVisibility(View.VISIBLE);
			} else {
				ivShare.setVisibility(View.GONE);
			}
			goodjson = getIntent().getStringExtra("jsongoods");
		}
		if (getIntent().getBooleanExtra("shareshop", false)) {
			TAG_GOODS = false;
			ivShare.setVisibility(View.VISIBLE);
		}
		if (getIntent().getBooleanExtra("sharesales", false)) {
			TAG_SALES = true;
			// With load_info the share button stays hidden until the handler receives the task's
			// reply; an empty id starts no task.
			if (getIntent().getBooleanExtra("load_info", false)) {
				if (mPromotionsTask == null) {
					String id = getIntent().getExtras().getString("id");
					if ("".equals(id)) {
						// 如果不存在则不加载信息
					} else {
						mPromotionsTask = new ShowPromotionsTask(this, handler);
						String[] params = { id };
						mPromotionsTask.execute(params);
					}
				}
			} else {
				salesjson = getIntent().getStringExtra("jsongoods");
				ivShare.setVisibility(View.VISIBLE);
			}
		}
		if (getIntent().getBooleanExtra("sharenews", false)) {
			TAG_NEWS = true;
			if (getIntent().getBooleanExtra("load_info", false)) {
				if (mGetInformationTask == null) {
					String id = getIntent().getExtras().getString("id");
					if ("".equals(id)) {
						// 如果不存在则不加载信息
					} else {
						mGetInformationTask = new GetInformationTask(this, handler);
						String[] params = { id };
						mGetInformationTask.execute(params);
					}
				}
			} else {
				ivShare.setVisibility(View.VISIBLE);
			}
		}
		if (getIntent().getBooleanExtra("sharebanners", false)) {
			ivShare.setVisibility(View.GONE);
		}
		// Recommended-product pages reuse the "jsongoods" extra as goods share data even without
		// "sharegood".
		if (getIntent().getBooleanExtra("recommend", false)) { // 为店铺推荐商品分享初始化数据
			goodjson = getIntent().getStringExtra("jsongoods");
		}
		if (getIntent().getBooleanExtra("show_login_ad", false)) {
			mShowLoginAD = true;
		}

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setJavaScriptEnabled(true);// 设置WebView支持JavaScript脚本
		webview.getSettings().setUseWideViewPort(true); // Use a wide viewport
		webview.getSettings().setLoadWithOverviewMode(true); // 设置WebView是否使用预览模式加载界面

		webview.getSettings().setSupportZoom(true); // 设置网页支持缩放
		webview.getSettings().setBuiltInZoomControls(true); // 设置网页显示能被放大、缩小

		html5Config();

		webview.setWebViewClient(new WebViewClient() {
			/*
			 * 重载此方法表示点击了网页中的链接用WebView接管
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links go to whatever app handles ACTION_VIEW; every other link loads inside
				// this WebView, and returning true stops the WebView loading it a second time.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else {
					// 通过WebView加载新的url
					view.loadUrl(url);
				}
				return true;
			}

		});

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Doubles the requested space each time the limit is hit, e.g. 3 MB needed gives a
				// 6 MB quota.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}

		});

		webview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// 当在网页加载出来下载链接时会调用此代码，交给系统打开
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Download links are sent to another app only if one resolves the intent;
				// otherwise the tap is ignored.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		});

		mGetProduct = getIntent().getExtras().getBoolean("getProduct", false);
		// In this path nothing loads yet: handleGetProductInfo loads the product's preview page
		// once GetProductTask replies, and no cookie is copied into the WebView.
		if (mGetProduct) {
			if (mGetProductTask == null && !"".equals(productId)) {
				mGetProductTask = new GetProductTask(this, handler);
				String[] params = { productId };
				mGetProductTask.execute(params);
			}
		} else {
			/* 设置webview 缓存COOKIE */
			String cookie = HttpUtil.getCookie();
			Log.i("cookie", "cookie " + cookie);
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			// The full cookie string from HttpUtil is set for Contents.URL_HTTP after session
			// cookies are cleared, and then synced so the first page load can send it.
			if (cookie != null && !cookie.equals("")) { // 判断cookie是否为空
				cookieManager.removeSessionCookie();
				int end = cookie.indexOf(';');
				String cookieString = end < 0 ? cookie : cookie.substring(0, end);
				Log.i("cookie", "cookieString " + cookieString);
				cookieManager.setCookie(Contents.URL_HTTP, cookie);
				CookieSyncManager.getInstance().sync();
			}
			// A preview address takes precedence over the plain url.
			if (this.preview_url != null) {
				loadUrl(preview_url);
			} else {
				loadUrl(url);
			}
			webview.invalidate();
		}

	}

	/**
	 * 开启H5（浏览器)支持 H5就是使用HTML5写的网站
	 */
	private void html5Config() {
		WebSettings webseting = webview.getSettings();
		webseting.setDomStorageEnabled(true);
		// 将缓存最大值设为 8M
		webseting.setAppCacheMaxSize(1024 * 1024 * 8);
		// Mode 0 makes the app-private "cache" directory readable only by this app.
		String appCachePath = getApplicationContext().getDir("cache", 0).getPath();
		webseting.setAppCachePath(appCachePath);
		webseting.setAllowFileAccess(false);
		webseting.setAppCacheEnabled(true);
		webseting.setCacheMode(WebSettings.LOAD_DEFAULT);

	}

	// Every load goes through here so mOriginalUrl always matches the last page requested.
	private void loadUrl(String url) {
		mOriginalUrl = url;
		if (TAG_FROM_GOODSDETAIL) {
			Log.i("zzzz", "url:" + url);
			// The string is rendered as markup with about:blank as its base URL instead of being
			// fetched.
			webview.loadDataWithBaseURL("about:blank", url, "text/html", "utf-8", null);
		} else {
			webview.loadUrl(url);
		}

	}

	private void initTopBar() {
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		rLayout = (LinearLayout) findViewById(R.id.rLayout);
		String title = getIntent().getStringExtra("web_title");
		// Falls back to the app name when the caller gives no title.
		if (title != null) {
			tvTopTitle.setText(title);
		} else {
			tvTopTitle.setText(getString(R.string.app_name));
		}

		ll_close = (LinearLayout) findViewById(R.id.ll_close);
		ll_close.setOnClickListener(this);
		ll_close.setVisibility(View.VISIBLE);
		ivAdd = (LinearLayout) findViewById(R.id.img_add);
		ivAdd.setOnClickListener(this);

		ivShare = (LinearLayout) findViewById(R.id.img_share);
		ivShare.setOnClickListener(this);

	}

	private void getStoreID() {
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);
		storeId = sharedPreferencesHelper.getStringValue("storeid");

	}

	@Override
	public void onClick(View v) {
		Log.i("", "webAct-onClick");
		switch (v.getId()) {
		case R.id.img_share:
			onShare();
			break;
		case R.id.img_add:
			// 添加商品到当前店铺
			if (addGoodRet == false && addGood == true) {
				if (addProductsTask == null) {
					ProgressDialogOperate.showProgressDialog(this, handler);

					addProductsTask = new AddProductsTask(this, handler);
					String[] params = { productId };
					addProductsTask.execute(params);
				}
			}
			break;
		case R.id.ll_close:
			localOnBackPressed();
			break;
		default:
			break;
		}

	}

	/**
	 * 添加商品到店铺后：<br>
	 * 将当前url中的店铺号替换为当前店铺号，并更新分享用的商品数据<br>
	 */
	private void ShareReflash() throws JSONException {
		try {
			TAG_GOODS = true;
			Log.i("lihe", "添加后的url:" + url);
			int index = url.lastIndexOf("0/0/1");
			sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);
			String storejson = sharedPreferencesHelper.getStringValue("myshop");
			JSONObject json = new JSONObject(storejson);
			String storeId = json.getString("id");
			if (index >= 0) {
				url = url.substring(0, index) + storeId + "/0/" + 1 + ".html";
			}
			loadUrl(url);
			Log.i("lihe", "load的url:" + url);
			webview.invalidate();
			// Replaces the share link so shared goods open on the user's shop page.
			json = new JSONObject(goodjson);
			json.remove("url");
			json.put("url", url);
			goodjson = json.toString();
			if (TAG_RECOMMEND) {
				ivShare.setVisibility(View.VISIBLE);
			}
			if (mGetProduct) {
				JSONObject jo = new JSONObject(goodjson);
				jo.put("url", url);
				goodjson = jo.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopAllTask();
		}

	}

	/**
	 * 分享监听事件
	 */
	public void onShare() {
		try {
			if (TAG_GOODS) {
				android.util.Log.e("onShare", "=================GOODS");
				JSONObject json = new JSONObject(goodjson);
				SharePlatformUtil.onShareGoods(this, json);
			} else if (TAG_SALES) {
				android.util.Log.e("onShare", "=================SALES");
				JSONObject json = new JSONObject(salesjson);
				SharePlatformUtil.onShareSalse(this, json);
			} else if (TAG_NEWS) {
				android.util.Log.e("onShare", "=================NEWS");
				// The news title is info plus "!", e.g. "Spring sale" becomes "Spring sale!".
				String title = info + "!";
				SharePlatformUtil.onShareNews(this, img, share_url, url, title);
			} else {
				android.util.Log.e("onShare", "=================ShareShop");
				SharePlatformUtil.onShareShop(this);
			}
		} catch (Exception e) {
			UiUtils.ToastMessage(this, getString(R.string.MyShopActivity_task_error));
		}
	}

	@Override
	public void onDestroy() {
		try {
			ShareSDK.stopSDK(this);
		} catch (Exception e) {

		}
		// The WebView is detached from its parent before being destroyed.
		rLayout.removeView(webview);

		webview.removeAllViews();
		webview.removeAllViewsInLayout();
		webview.destroyDrawingCache();
		webview.destroy();
		webview = null;
		Resources res = getResources();
		res.flushLayoutCache();
		System.gc();

		// Cancels any task still in flight so none delivers a result to this destroyed activity.
		stopAllTask();
		setConfigCallback(null);
		super.onDestroy();
	}

	// Returns true only when a HEAD request answers 200; a redirect such as 301 gives false
	// because redirects are not followed, and any exception also gives false. setFollowRedirects
	// is static, so it changes the setting for every HttpURLConnection in the process. It does
	// network I/O, so on Android it cannot run on the main thread.
	public static boolean exists(String URLName) {
		boolean result = false;
		try {
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
			con.setRequestMethod("HEAD");
			result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back navigates inside the WebView history unless the page is still the one loaded by
		// loadUrl, no address is known, or the content is goods-detail HTML. Example: after
		// loading A and tapping a link to B, currentUrl is B, so goBack returns to A.
		String currentUrl = webview.getUrl();
		if (mOriginalUrl == null || "".equals(mOriginalUrl) || currentUrl == null || "".equals(currentUrl)) {
			localOnBackPressed();
		} else {

			if (TAG_FROM_GOODSDETAIL) {
				localOnBackPressed();
				return;
			}

			if (mOriginalUrl.equals(currentUrl)) {
				localOnBackPressed();
			} else { // 网页往回跳转
				webview.goBack();
			}
		}
	}

	private void localOnBackPressed() {
		Log.i("addGood", "addGoodRet=" + addGoodRet + ",productId=" + productId);
		// Each setResult replaces the previous one, so when several conditions hold, the last one
		// decides what the caller receives; the recharge case sends RESULT_OK with no data.
		if (addGoodRet) {
			Intent intent = new Intent();
			intent.putExtra("add_goods_id", productId);
			setResult(RESULT_OK, intent);
		}
		if (mShowLoginAD) {
			Intent intent = new Intent();
			intent.putExtra("show_login_ad", true);
			setResult(RESULT_OK, intent);
		}
		if (getIntent().getBooleanExtra("hedou_recharge", false)) {
			setResult(RESULT_OK);
		}
		System.gc();
		super.onBackPressed();
	}

	/**
	 * 释放视图上的背景
	 * @param v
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
	 * 停止所有任务
	 */
	private void stopAllTask() {
		if (integraltask != null) {
			integraltask.cancel(true);
			integraltask = null;
		}
		if (addtask != null) {
			addtask.cancel(true);
			addtask = null;
		}

		if (addProductsTask != null) {
			addProductsTask.cancel(true);
			addProductsTask = null;
		}
		if (mPromotionsTask != null) {
			mPromotionsTask.cancel(true);
			mPromotionsTask = null;
		}

		if (mGetInformationTask != null) {
			mGetInformationTask.cancel(true);
			mGetInformationTask = null;
		}

		if (mGetProductTask != null) {
			mGetProductTask.cancel(true);
			mGetProductTask = null;
		}
	}

	/**
	 * 通过反射把WebView内部ConfigCallback持有的WindowManager替换为传入值（传null可释放引用）
	 * @param wm
	 */
	public void setConfigCallback(WindowManager wm) {

		// Follows declared field types from WebView through mWebViewCore and mBrowserFrame to the
		// static sConfigCallback, read with get(null). If any field is missing the exception is
		// swallowed, so on WebViews without these fields the call has no effect.
		try {
			Field field = WebView.class.getDeclaredField("mWebViewCore");
			field = field.getType().getDeclaredField("mBrowserFrame");
			field = field.getType().getDeclaredField("sConfigCallback");
			field.setAccessible(true);
			Object configCallback = field.get(null);

			if (null == configCallback) {
				return;
			}

			field = field.getType().getDeclaredField("mWindowManager");
			field.setAccessible(true);
			field.set(configCallback, wm);

		} catch (Exception e) {
		}

	}

	@Override
	protected void onPause() {
		// StatService pause and resume calls are paired around the activity's visible period.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	// Created on the main thread, so replies from every task run there, one at a time.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first so no reply path, including errors, leaves the dialog on screen.
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null;
			try {
				// Replies with no obj leave jsonObject null; the cases that read it rely on the
				// tasks sending JSON.
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				case 62:// 添加成功
					addtask = null;
					ivAdd.setVisibility(View.GONE);
					break;
				case 63: // 超时
					addtask = null;
					Toast.makeText(WebActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 60:// 获取积分列表成功
					integraltask = null;
					Log.i("", "GET_INTEGRALLIST_SUCCESS" + "productid=" + productId);
					break;
				case 61:// 获取积分列表超时
					integraltask = null;
					Toast.makeText(WebActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 124:// 添加商品到店铺，添加成功

					addProductsTask = null;
					addGoodRet = true; // 添加店铺成功
					ivAdd.setVisibility(View.GONE);
					Toast.makeText(WebActivity.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					// Reloads the page under the user's shop id and updates the goods share data.
					ShareReflash();
					break;
				case 125:// 添加商品到店铺，添加失败
					addProductsTask = null;
					Toast.makeText(WebActivity.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;

				case 0: // 添加商品时提示：网络超时
					addProductsTask = null;
					Toast.makeText(WebActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;

				case 118:// 获取促销信息成功
					mPromotionsTask = null;
					salesjson = jsonObject.toString();
					ivShare.setVisibility(View.VISIBLE);
					break;
				case 119:// 获取促销信息失败
					mPromotionsTask = null;
					stopAllTask();
					break;
				case 120:// 获取资讯成功
					handlerGetInformationSuccess(jsonObject);
					break;
				case 121:// 获取资讯失败
					mGetInformationTask = null;
					stopAllTask();
					break;
				case 122:// 获取货架商品信息成功
					handleGetProductInfo(jsonObject);
					break;
				case 123:// 获取货架商品出错/错误
					mGetProductTask = null;
					stopAllTask();
					break;
				case 155:
					stopAllTask();
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(WebActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}

		// Stores the article title as info and the first image's "offersImages" as img for the
		// news share; an empty "Images" array keeps the image from the Intent.
		private void handlerGetInformationSuccess(JSONObject jsonObject) throws JSONException {
			android.util.Log.e("handlerGetInformationSuccess", "jsonObject：     " + jsonObject);
			mGetInformationTask = null;
			info = jsonObject.getString("title");
			JSONArray array = jsonObject.getJSONArray("Images");
			if (array.length() > 0) {
				img = array.getJSONObject(0).getString("offersImages");
			}
			ivShare.setVisibility(View.VISIBLE);
		}

		// Loads the product's "previewUrl". A "flage" of 0 enables adding to the shop; any other
		// value allows sharing at once, unless tagPreference hides the share button. The whole
		// reply becomes goodjson, which onShare and ShareReflash later read.
		private void handleGetProductInfo(JSONObject jsonObject) throws JSONException {
			mGetProductTask = null;
			url = jsonObject.getString("previewUrl");
			loadUrl(url);
			webview.invalidate();
			int flag = jsonObject.getInt("flage");// flage
													// =0；未加入到店铺，加入按钮可用
			if (flag == 0) {// 未加入店铺
				addGood = true;
				ll_close.setVisibility(View.VISIBLE);
				ivAdd.setVisibility(View.VISIBLE);
			} else {
				// 已加入到店铺，则不显示“+”按钮，直接分享商品
				TAG_GOODS = true;
				if (!tagPreference) {
					ivShare.setVisibility(View.VISIBLE);
				} else {
					ivShare.setVisibility(View.GONE);
				}
			}
			goodjson = jsonObject.toString();
			JSONObject jo = new JSONObject();
			jo.put("id", jsonObject.getString("storeid"));
		}
	};
}
