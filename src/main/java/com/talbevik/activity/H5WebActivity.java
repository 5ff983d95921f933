package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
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

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.util.Contents;
import com.talbevik.util.HttpUtil;
import com.talbevik.util.Log;
import com.talbevik.util.SharedPreferencesHelper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * H5 Activity
 * 
 */
@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled" })
public class H5WebActivity extends FragmentActivity implements View.OnClickListener {
	protected static final String TAG = "H5";
	WebView webview;
	private String url;
	private TextView tvTopTitle = null;
	private LinearLayout ll_close = null;
	SharedPreferencesHelper sharedPreferencesHelper = null;
	// Holds the value read from shared preferences when a payment result page appears: 0 reports
	// to ConfirmOrderActivity, 2 reports to MyBuyFragment, and any other value reports to neither.
	private int hebaoErrCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);

		// Receives the application's WindowManager here and null again in onDestroy.
		setConfigCallback((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		initTopBar();

		url = getIntent().getStringExtra("url");
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);

		html5Config();
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "url = " + url);
				// Payment result pages are matched by URL substring. The success page passes 1 to
				// runHebaoPayCallBack, and the failure and "/ptw/index" pages pass 0. Both callees
				// are reached through static instance fields, so the stored code must name the
				// screen that started the payment.
				if(url.contains("/paysuccees/succeed")){
					// 支付结果通过共享文件中的订单类型回调
					hebaoErrCode = sharedPreferencesHelper.getIntegerValue("hebaoErrCode");
					if(hebaoErrCode == 0){
						ConfirmOrderActivity.instance.runHebaoPayCallBack(1);
					}else if(hebaoErrCode == 2){
						MyBuyFragment.instance.runHebaoPayCallBack(1);
					}
					// Resetting to 1 means a later result page reports to neither screen until a
					// new payment stores 0 or 2 again.
					sharedPreferencesHelper.putIntegerValue("hebaoErrCode", 1);
					finish();
				}else if(url.contains("/payfailurer/failed/")){
					Log.i(TAG, "failed = 0");
					hebaoErrCode = sharedPreferencesHelper.getIntegerValue("hebaoErrCode");
					if(hebaoErrCode == 0){
						Log.i(TAG, "failed = 1");
						ConfirmOrderActivity.instance.runHebaoPayCallBack(0);
					}else if(hebaoErrCode == 2){
						Log.i(TAG, "failed = 2");
						MyBuyFragment.instance.runHebaoPayCallBack(0);
					}
					sharedPreferencesHelper.putIntegerValue("hebaoErrCode", 1);
					finish();
				}else if(url.contains("/ptw/index")){
					Log.i(TAG, "ptw = 0");
					hebaoErrCode = sharedPreferencesHelper.getIntegerValue("hebaoErrCode");
					if(hebaoErrCode == 0){
						Log.i(TAG, "ptw = 1");
						ConfirmOrderActivity.instance.runHebaoPayCallBack(0);
					}else if(hebaoErrCode == 2){
						Log.i(TAG, "ptw = 2");
						MyBuyFragment.instance.runHebaoPayCallBack(0);
					}
					sharedPreferencesHelper.putIntegerValue("hebaoErrCode", 1);
					finish();
				}
				
				// Custom-scheme links open only when some installed activity resolves them;
				// otherwise nothing happens. Returning true keeps the WebView from navigating on
				// its own, so every load goes through loadUrl.
				if (url.startsWith("ynmcc://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					PackageManager pm = H5WebActivity.this.getPackageManager();
					ComponentName cn = intent.resolveActivity(pm);
					// 判断跳转路径系统是否响应
					if (cn != null) {
						startActivity(intent);
					}
				} else {
					loadUrl(url);
				}

				return true;
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			/**
			 * 更新缓存实现html5缓存支持
			 */
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Each time the cache fills, the quota becomes twice the space requested.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}

		});

		webview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The app does not save downloads. The URL is offered to any activity that can
				// view it and dropped if none can.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		});
		String cookie = HttpUtil.getCookie();
		Log.i("cookie", "cookie length " + (cookie == null ? 0 : cookie.length()));
		CookieSyncManager.createInstance(H5WebActivity.this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Session cookies are cleared, the stored cookie string is set on Contents.URL_HTTP, and
		// the store is synced before the first load so that load sends it.
		if (cookie != null && !cookie.equals("")) {
			
			cookieManager.removeSessionCookie();
			int end = cookie.indexOf(';');
			String session = end < 0 ? cookie : cookie.substring(0, end);
			Log.i("cookie", "cookieString length " + session.length());
			cookieManager.setCookie(Contents.URL_HTTP, cookie);
			CookieSyncManager.getInstance().sync();
		}
		loadUrl(url);
		webview.invalidate();
	}

	private void html5Config() {
		WebSettings webseting = webview.getSettings();
		webseting.setDomStorageEnabled(true);
		// The app cache is capped at 8 MiB (1024 * 1024 * 8 bytes).
		webseting.setAppCacheMaxSize(1024 * 1024 * 8);
		// 获取cache文件夹
		String appCacheDir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		// 设置缓存存放路径
		webseting.setAppCachePath(appCacheDir);
		// 设置浏览器支持文件系统权限
		webseting.setAllowFileAccess(true);
		// 设置H5应用缓存模式是否打开
		webseting.setAppCacheEnabled(true);
		// 设置页面的默认缓存模式
		webseting.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	private void loadUrl(String url) {
		Log.i("", "=====url: " + url);
		webview.loadUrl(url);
	}

	private void initTopBar() {
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		String title = getIntent().getStringExtra("web_title");
		if (title != null) {
			tvTopTitle.setText(title);
		} else {
			tvTopTitle.setText(getString(R.string.app_name));
		}

		ll_close = (LinearLayout) findViewById(R.id.ll_close);
		ll_close.setOnClickListener(this);
		ll_close.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		// The WebView is torn down before super.onDestroy, and the WindowManager set by reflection
		// is cleared afterwards.
		webview.removeAllViews();
		webview.removeAllViewsInLayout();
		webview.destroyDrawingCache();
		webview.destroy();
		webview = null;
		getResources().flushLayoutCache();
		System.gc();
		setConfigCallback(null);
		super.onDestroy();
	}

	// 联网校验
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
		super.onBackPressed();

	}

	// Walks the private field chain mWebViewCore, mBrowserFrame, sConfigCallback by reflection and
	// sets that callback's mWindowManager. If any field is missing or the static callback is null,
	// the method does nothing and any exception is swallowed.
	public void setConfigCallback(WindowManager windowManager) {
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
			field.set(configCallback, windowManager);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_close:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		// StatService timing is paired with the activity's own pause and resume.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

}
