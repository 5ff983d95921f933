/*
 * Hosts a Cordova web view that shows a page whose address and title arrive in the launching
 * Intent, framed by a title bar, a network-error overlay and an upgrade prompt. onCreate binds the
 * views and calls initView, which strips old bridge objects on early API levels, starts the
 * background version check in InitTask, initialises Cordova from the parsed config and then loads
 * the page through initWebView. Pages call native code through the webViewFuaction JavaScript
 * interface, and native code answers by loading javascript: URLs, as after a photo upload or a
 * result code 11. The static iserr flag is set after web view setup and cleared in onResume and
 * onDestroy.
 */
package com.talbevik.talbevik.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;

import com.talbevik.R;
import com.talbevik.androidsdk.network.Downloader;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.androidsdk.utils.SystemUtils;
import com.talbevik.androidsdk.webview.NDWebChromeClient;
import com.talbevik.androidsdk.webview.NDWebViewClient;
import com.talbevik.androidsdk.webview.WebView4JSFuaction;
import com.talbevik.talbevik.AppMgr;
import com.talbevik.talbevik.AtyMgr;
import com.talbevik.talbevik.Constact;
import com.talbevik.talbevik.model.VersionInfo;
import com.talbevik.talbevik.model.photo.GetPhotoBean;
import com.talbevik.talbevik.model.photo.PhotoBean;
import com.talbevik.talbevik.module.service.UpdateService;
import com.talbevik.talbevik.module.service.photo.PhotoService;
import com.talbevik.talbevik.ui.base.NewBaseAty;
import com.talbevik.talbevik.ui.widget.NDToast;
import com.talbevik.talbevik.ui.widget.NoticeDialog;
import com.talbevik.talbevik.utils.Base64;
import com.talbevik.talbevik.utils.BitmapUtil;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.talbevik.talbevik.utils.SoftKeyboardUtil;
import com.talbevik.talbevik.utils.Utils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class MainWebAty extends NewBaseAty implements View.OnClickListener, CordovaInterface, View.OnTouchListener,
        SoftKeyboardUtil.OnSoftKeyboardChangeListener {

    public static final int SCANNIN_GREQUEST_CODE = 1;
    private static MainWebAty aty = null;
    @Bind(R.id.btn_left)
    Button btnLeft;

    @Bind(R.id.btn_right)
    Button btnRight;

    @Bind(R.id.btn_rightshare)
    Button btnRightshare;

    @Bind(R.id.img_right)
    ImageView imgRight;

    @Bind(R.id.tv_title)
    TextView tvTitle;

    @Bind(R.id.locate)
    ImageView locate;

    @Bind(R.id.title)
    RelativeLayout titles;

    /**
     * Must be initialised by webView.init in initView before any URL is loaded into it.
     */
    @Bind(R.id.tutorialView)
    CordovaWebView webView;

    @Bind(R.id.webview_layout)
    RelativeLayout webviewLayout;
    /**
     * Static flag handed to NDWebViewClient when it is constructed; initView sets it true just
     * afterwards, while onResume and onDestroy reset it to false.
     */
    public static boolean iserr = false;
    /**
     * 有新版本
     */
    public final static int FOUND_NEW_VERSION = 101;
    /**
     * Result codes of InitTask: FOUND_NEW_VERSION makes onPostExecute return at once, and
     * INIT_FINISH means no upgrade was offered.
     */
    private static final int INIT_FINISH = 102;
    /**
     * 发现新版本时的进度码
     */
    public final static int DOWNLOAD_NEW_VERSION = 1;
    /**
     * While false, a found upgrade opens the notice dialog; when true the dialog is skipped.
     */
    public static Boolean isloadfinish = false;
    private CordovaInterface cordova;
    private NDWebViewClient webClient;
    /**
     * Returns the instance recorded by onCreate; if no onCreate has run yet it creates and keeps a
     * plain object with no views bound.
     */
    public static MainWebAty getInstance() {
        if (aty == null) {
            aty = new MainWebAty();
        }
        return aty;
    }

    private String title = null;
    private String temptitle = null;
    private String url = new String();
    /**
     * Chooses what the left title button does: true finishes this screen, false goes through the
     * double-press exit in onSysBackClick.
     */
    private boolean ais = true;
    /***
     * 升级
     */
    private NoticeDialog warnDialog;
    @Bind(R.id.errnet)
    RelativeLayout ErrNet;
    /**
     * Handed to Cordova through getThreadPool, so plugins run their background work on this cached
     * pool.
     */
    protected final ExecutorService threadPool = Executors.newCachedThreadPool();
    private String atytype = "atytype";

    private Bitmap bitmap;
    private Gson gson;
    private GetPhotoBean uploadphoto;

    /**
     * True while the upgrade dialog is on screen; both dialog buttons reset it when they dismiss
     * it.
     */
    public Boolean isdialogshow = false;

    public String mPageName = "MainWebAty";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // aty is recorded here so getInstance returns the running instance rather than building a
        // new one.
        AtyMgr.getAppManager().addActivity(this);
        aty = this;
        setContentView(R.layout.aty_webview);
        // Binding has to come before initView, which reads webView, tvTitle, btnLeft and the other
        // bound fields.
        ButterKnife.bind(this);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens so page inputs stay
        // visible, and STATE_HIDDEN keeps the keyboard closed on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initView();
        initUmengProbe();
    }

    private void showerrNetWarn() {
        // The overlay stays until onNetChange reports a value other than -1; tapping it opens the
        // system settings through onClick.
        ErrNet.setVisibility(View.VISIBLE);

    }

    /**
     * Starts Umeng analytics in debug mode with automatic activity timing turned off, because
     * onResume and onPause report this screen themselves under mPageName.
     */
    public void initUmengProbe() {
        //开启调试模式
        MobclickAgent.setDebugMode(true);

        //关闭默认的Activity时长统计
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.UMAnalyticsConfig config =
                new MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY", "官方",
                        MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.startWithConfigure(config);

        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    @Override
    protected void initView() {
        // Build.VERSION.SDK holds the API level as a string and is parsed below; on levels under
        // 19 the web view's built-in bridge objects searchBoxJavaBridge_, accessibilityTraversal
        // and accessibility are removed from what page scripts can call.
        String ver = Build.VERSION.SDK;
        LogUtils.i("系统版本", Utils.getAppInfo(this));
        if (Integer.valueOf(ver) < 19) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibilityTraversal");
            webView.removeJavascriptInterface("accessibility");
        }
        // The upgrade check starts here and runs in the background alongside the web view setup
        // below.
        InitTask();
        SoftKeyboardUtil.observeSoftKeyboard(this, this);
        // Cordova's config supplies the plugin entries, whitelists and preferences that
        // webView.init needs, and init must run before initWebView loads a URL.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        LogUtils.i("main", "main");

        cordova = this;
        webClient = new NDWebViewClient(cordova, this, webView, tvTitle, atytype, iserr);
        NDWebChromeClient webChromeClient = new NDWebChromeClient(cordova, this, webView, webviewLayout);
        webView.init(cordova, webClient, webChromeClient, parser.getPluginEntries(), parser.getInternalWhitelist(),
                parser.getExternalWhitelist(), parser.getPreferences());
        // Assigned after NDWebViewClient was built, so the client holds the value iserr had before
        // this line.
        iserr = true;
        webView.setOnTouchListener(this);
        btnRightshare.setVisibility(View.GONE);
        btnLeft.setVisibility(View.VISIBLE);
        imgRight.setVisibility(View.GONE);
        Intent urlIntent = getIntent();
        try {
            // The extra key is read as temptitile; when that title is missing or empty the
            // activity's own title is shown instead.
            temptitle = urlIntent.getStringExtra("temptitile");
            tvTitle.setText(temptitle);
            LogUtils.d("接收到的标题", temptitle);
            if (SystemUtils.isEmpty(temptitle)) {
                tvTitle.setText(getTitle());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Type 1023 only shows the loading indicator and loads no page; any other value, including
        // the default 0, loads tempUrl.
        int type = urlIntent.getIntExtra("临时类型", 0);
        url = urlIntent.getStringExtra("tempUrl");
        LogUtils.d("接受到的url", url);
        if (type == 1023) {
            showLoading();
        } else {
            initWebView(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i("onDestroy", "");
        // Cordova is told to tear down its web view before iserr is cleared for the next instance.
        webView.handleDestroy();
        iserr = false;
    }

    public void initWebView(String url) {
        // A missing or empty URL closes the screen instead of leaving a blank page.
        if (SystemUtils.isEmpty(url)) {
            finish();
        } else {
            // Returning true consumes every long press, so the web view's default long-press
            // handling does not start.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // Wide viewport plus overview mode fit the page to the screen width, zoom is off, and
            // JavaScript must be on for the bridge added below.
            final WebSettings webSettings = webView.getSettings();
            webSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
            webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
            webSettings.setSupportZoom(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setSaveFormData(false);
            webSettings.setJavaScriptEnabled(true);// 设置支持Javascript
            // These headers go only with the first load; the User-Agent is a fixed desktop browser
            // string.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2 DooneBrowser");
            // URLs containing nChannelCode=1001 get the stored tokens and city appended as UTF-8
            // encoded query parameters; without a refer token the result ends like
            // &userAccessToken=&cmToken=<encoded login token>&location=<encoded city>.
            if (url.indexOf("nChannelCode=1001") != -1) {

                try {
                    if (NDSharedPref.getRefertoken() != null) {
                        url = url + "&userAccessToken=" + URLEncoder.encode(NDSharedPref.getRefertoken(), "UTF-8") + "&cmToken=" + URLEncoder.encode(NDSharedPref.getLoginToken(), "UTF-8")
                                + "&location=" + URLEncoder.encode(NDSharedPref.getCity(), "UTF-8");
                    } else {
                        url = url + "&userAccessToken=&cmToken=" + URLEncoder.encode(NDSharedPref.getLoginToken(), "UTF-8") + "&location=" + URLEncoder.encode(NDSharedPref.getCity(), "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // 日志中不输出令牌参数
            LogUtils.i("首页地址", url.split("&userAccessToken=")[0]);
            // The bridge is built with the final URL, token parameters included, and is exposed to
            // page scripts under the name webViewFuaction.
            WebView4JSFuaction webFuaction = new WebView4JSFuaction(this, this, webView, titles, url);
            webView.addJavascriptInterface(webFuaction, "webViewFuaction");
            webView.loadUrl(url, headers);

        }
    }

    private boolean onSysBackClick() {
        // exitBy2Click decides whether this press exits; returning true tells dispatchKeyEvent the
        // event was consumed.
        AppMgr.getInstance().exitBy2Click();
        return true;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first BACK press-down (repeat count 0) is intercepted; key-ups, auto-repeats
        // and other keys go to the default dispatch, where onKeyDown below reports them unhandled.
        return (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0 ? onSysBackClick() : super.dispatchKeyEvent(event));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPush and Umeng are started here and stopped in onPause, so each pair brackets the time
        // this screen is visible.
        iserr = false;
        JPushInterface.onResume(this);
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);     //统计时长
    }

    @Override
    protected void onPause() {
        // Page end is reported before super.onPause so Umeng can pair it with the onPageStart from
        // onResume for the same mPageName.
        JPushInterface.onPause(this);
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final String[] path = new String[1];
        switch (requestCode) {
            // Request code 10 carries a photo whose file path is in the photo_path extra;
            // changepic decodes it and uploads it.
            case 10:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    path[0] = bundle.getString("photo_path");
                    LogUtils.i("test", "path==" + path[0]);
                    changepic(path[0]);
                }

                break;
            default:
                break;
        }
        int result = 0;
        // Checked regardless of the request code: any RESULT_OK goes to the Umeng share SDK, and
        // result code 11 calls the page's registerFunc with '0'.
        switch (resultCode) {
            case RESULT_OK:
                UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
                Log.d("result", "onActivityResult");
                break;
            case 11:
                result = 0;
                webView.loadUrl("javascript:registerFunc('" + result + "')");
                break;
            default:
                break;
        }
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * Cordova plugins get their background executor through this method.
     */
    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onSoftKeyBoardChange(int softKeybardHeight, boolean visible) {
        Log.i("ceshi", "height:" + softKeybardHeight);
        Log.i("ceshi", "visible:" + visible);
    }

    @Override
    @OnClick({ R.id.btn_left, R.id.btn_right, R.id.btn_rightshare, R.id.errnet})
    public void onClick(View v) {
        // Receives the clicks routed by the view binder; the error overlay opens system settings,
        // while btn_right and btn_rightshare fall to default and do nothing.
        switch (v.getId()) {
            case R.id.errnet:
                Intent intent = new Intent("android.settings.SETTINGS");
                startActivity(intent);
                break;
            case R.id.btn_left:
                // With ais true the left button only closes this screen; otherwise it behaves like
                // the BACK key.
                if (ais) {
                    LogUtils.d("is", ais);
                    finish();
                } else {
                    onSysBackClick();
                }

                break;

            case R.id.img_right:
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void changepic(final String path) {
        ImageLoader.getInstance().loadImage("file://" + path, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                // Rotation comes from the EXIF orientation of the path stored in
                // NDSharedPref.getMypicpath(), not of the path argument.
                bitmap = SystemUtils.rotate(loadedImage, SystemUtils.getExifOrientation(NDSharedPref.getMypicpath()));


                LogUtils.d("bitmap", bitmap);
                // getName keeps only the text after the last slash, so the upload file name is the
                // photo's own name despite the prefix.
                File imgFile = new File("file://" + path);
                LogUtils.i("图片大小", SystemUtils.Bitmap2Bytes(bitmap).length / 1024);
                String filiname = imgFile.getName();
                LogUtils.i("文件名", filiname + ",bype=" + BitmapUtil.Bitmap2Bytes(bitmap));
                // The rotated bitmap is turned into bytes by SystemUtils.Bitmap2Bytes and
                // Base64-encoded, so the upload carries it as a string.
                byte[] bype = SystemUtils.Bitmap2Bytes(bitmap);
                getphoto(Base64.encode(bype), filiname);
            }
        });

    }

    /**
     * Uploads the encoded image on a background thread with PhotoService.getStartSet, then hands
     * the result to the page on the UI thread.
     */
    private void getphoto(final String bitmap, final String filename) {
        uploadphoto = new GetPhotoBean();
        new AsyncTask<Void, Void, PhotoBean>() {
            @Override
            protected void onPostExecute(PhotoBean relst) {
                super.onPostExecute(relst);
                dismissLoading();
                try {
                    // A missing message throws here and is caught, skipping the page callback
                    // while the toast below still shows; otherwise the image URL, attachment id
                    // and stored user id go to the page as JSON through setImgUrl.
                    if (relst.getMessage().toString() != null) {
                        uploadphoto.setImagurl(relst.getMessage().getImgUrl());
                        uploadphoto.setAttchID(relst.getMessage().getAttchID());
                        uploadphoto.setId(NDSharedPref.getid());
                        gson = new Gson();
                        String ULphoto = gson.toJson(uploadphoto);
                        relst.getMessage().getImgUrl();
                        webView.loadUrl("javascript:setImgUrl('" + ULphoto + "')");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NDToast.showToast(relst.getRetMsg());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading indicator covers the whole upload and is dismissed first thing in
                // onPostExecute.
                showLoading();
            }

            @Override
            protected PhotoBean doInBackground(Void... params) {
                return PhotoService.getStartSet(bitmap, filename);

            }
        }.execute();
    }


/***
 * 软件更新下载
 */

    public void InitTask() {
        // Checks the server version on a background thread and, when an upgrade applies, shows the
        // upgrade dialog on the UI thread through publishProgress.
        new AsyncTask<Void, Integer, Integer>() {


            VersionInfo returnVersionInfo;
            String url;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // The start time lets the no-upgrade path below be padded to a minimum duration.
                long startTimeMills = System.currentTimeMillis();
                returnVersionInfo = UpdateService.getApkVersion();
                // With no version info the task ends at once, skipping the padding delay.
                if (returnVersionInfo == null) {
                    return INIT_FINISH;
                } else if ((returnVersionInfo != null) && (returnVersionInfo.getMessage() != null) && (returnVersionInfo.getMessage().getSUMMARY() != null)
                        && ((returnVersionInfo.getMessage().getVERSIONID() > SystemUtils.getVersionCode())
                        || ((returnVersionInfo.getMessage().getMIN_VERSIONID() == SystemUtils.getVersionCode())
                        && (SystemUtils.getVersionCode() != returnVersionInfo.getMessage().getVERSIONID())))) {
                    // Reached when message and summary exist and either the server VERSIONID
                    // exceeds the local code, or the local code equals MIN_VERSIONID while
                    // differing from VERSIONID; local 5 with VERSIONID 6 qualifies, local 5 with
                    // VERSIONID 5 does not.
                    LogUtils.d("下载这一步?", "");
                    url = returnVersionInfo.getMessage().getURL();
                    // The dialog has to be built on the UI thread, so the background step only
                    // signals it through publishProgress.
                    publishProgress(DOWNLOAD_NEW_VERSION);
                    return FOUND_NEW_VERSION;
                }
                try {
                    // Pads the no-upgrade path to at least one second: a check that took 300 ms
                    // sleeps 700 ms more, and one over a second does not sleep.
                    long offset = System.currentTimeMillis() - startTimeMills;
                    if (offset < 1000) {
                        Thread.sleep(1000 - offset);
                    }
                } catch (Exception e) {
                }
                return INIT_FINISH;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int type = values[0] == null ? 0 : values[0];
                switch (type) {
                    case DOWNLOAD_NEW_VERSION: //发现新版本
                        // 将文本中的 "\n" 转义序列替换为换行
                        String summary = returnVersionInfo.getMessage().getSUMMARY().replaceAll("\\\\n", "\n");
                        LogUtils.d("下载", !isloadfinish);
                        // The dialog is shown only while isloadfinish is false, and it cannot be
                        // cancelled, so the user has to pick one of its two buttons.
                        if (!isloadfinish) {
                            // First button: below MIN_VERSIONID the upgrade is mandatory, so
                            // declining closes this screen and exits the app; at or above it the
                            // dialog just closes.
                            warnDialog = new NoticeDialog(MainWebAty.this, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    warnDialog.dismiss();
                                    isdialogshow = false;
                                    if (SystemUtils.getVersionCode() < returnVersionInfo.getMessage().getMIN_VERSIONID()) {
                                        finish();
                                        AtyMgr.getAppManager().AppExit(MainWebAty.this);
                                    } else {
                                        try {
                                            if (isloadfinish.booleanValue()) {
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }, new View.OnClickListener() {
                                // Second button: downloads the package from the server URL into
                                // Constact.DIR_UPDATE_PATH with a download notification, whatever
                                // the local version.
                                @Override
                                public void onClick(View v) {
                                    warnDialog.dismiss();
                                    isdialogshow = false;
                                    String path = Constact.DIR_UPDATE_PATH + "chanyunzhidian.apk";
                                    Downloader.getInstance(MainWebAty.this).startDownloadInNotifyMode(url, Constact.DIR_UPDATE_PATH + "chanyunzhidian.apk", 10021, 1);
                                    LogUtils.d("本地版本号", SystemUtils.getVersionCode());
                                    LogUtils.d("获取版本号", returnVersionInfo.getMessage().getMIN_VERSIONID());
                                    if (SystemUtils.getVersionCode() >= returnVersionInfo.getMessage().getMIN_VERSIONID()) {
                                        try {
                                            if (isloadfinish.booleanValue()) {
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            });
                            warnDialog.setMessage(summary).setDialogTitle(R.string.app_name_upgrade_notes).show();
                            isdialogshow = true;
                            warnDialog.setCancelable(false);
                        }
                        break;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    // A found version leaves the rest to the dialog opened from onProgressUpdate.
                    if (result.intValue() == FOUND_NEW_VERSION) {
                        return;
                    }
                } catch (Exception e) {
                }
                try {
                    if (isloadfinish.booleanValue()) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.execute();
    }

    @Override
    public void onNetChange(int netModile) {
        super.onNetChange(netModile);
        LogUtils.i("网络监测", netModile);
        // A value of -1 shows the error overlay; any other value hides it again.
        if (netModile == -1) {
            showerrNetWarn();
        } else {
            ErrNet.setVisibility(View.GONE);
        }
    }
}
