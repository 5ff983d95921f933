/*
 * Hosts a Cordova web view that shows a page whose URL and title arrive in the launching Intent,
 * under a title bar of buttons. initView parses the Cordova config, wires the web and chrome
 * clients, then either loads the URL through initWebView or, for type 1023, only shows the loading
 * dialog. Back presses go through onSysBackClick, which closes the screen for certain account
 * pages or steps back in web history. A photo result is loaded, rotated, Base64-encoded and
 * uploaded in an AsyncTask, and the returned image data reaches the page's setImgUrl JavaScript
 * function as JSON.
 */
package com.talbevik.talbevik.ui.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talbevik.R;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.androidsdk.utils.SystemUtils;
import com.talbevik.androidsdk.webview.NDWebChromeClient;
import com.talbevik.androidsdk.webview.NDWebViewClient;
import com.talbevik.androidsdk.webview.WebView4JSFuaction;
import com.talbevik.talbevik.AtyMgr;
import com.talbevik.talbevik.model.photo.GetPhotoBean;
import com.talbevik.talbevik.model.photo.PhotoBean;
import com.talbevik.talbevik.module.service.photo.PhotoService;
import com.talbevik.talbevik.ui.base.NewBaseAty;
import com.talbevik.talbevik.ui.widget.LoadingDialog;
import com.talbevik.talbevik.ui.widget.NDToast;
import com.talbevik.talbevik.utils.Base64;
import com.talbevik.talbevik.utils.BitmapUtil;
import com.talbevik.talbevik.utils.DataCleanManager;
import com.talbevik.talbevik.utils.NDSharedPref;
import com.talbevik.talbevik.utils.SoftKeyboardUtil;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * The activity is its own CordovaInterface. Several of the listener and Cordova callbacks below
 * have empty bodies.
 */
public class WebViewTempAty extends NewBaseAty implements View.OnClickListener, CordovaInterface, View.OnTouchListener, SoftKeyboardUtil.OnSoftKeyboardChangeListener
        , AdapterView.OnItemClickListener {

    public static final int SCANNIN_GREQUEST_CODE = 1;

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
    //声明一个WebView对象
    @Bind(R.id.tutorialView)
    CordovaWebView webView;
    @Bind(R.id.webview_layout)
    RelativeLayout webviewLayout;

    private String title = null;
    private String temptitle = null;
    private String url = new String();
    /**
     * Nothing in this class sets ais to false, so the left button takes the finish branch in
     * onClick.
     */
    private boolean ais = true;
    /**
     * Handed to Cordova through getThreadPool. A cached pool creates threads on demand and reuses
     * idle ones.
     */
    protected final ExecutorService threadPool = Executors.newCachedThreadPool();
    private CordovaInterface cordova;
    private NDWebViewClient webClient;
    private LoadingDialog loading;
    private WebViewTempAty aty;
    private List<String> mdata = new ArrayList<>();
    private boolean isdata = false;
    private int recorddata = 0;
    /**
     * Still false when initView passes it to NDWebViewClient. A boolean is passed by value, so
     * setting it to true afterwards does not reach the client.
     */
    private boolean iserr = false;
    private GetPhotoBean uploadphoto;
    private Bitmap bitmap;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before ButterKnife.bind, and bind before initView, because
        // initView reads the bound views.
        super.onCreate(savedInstanceState);
        AtyMgr.getAppManager().addActivity(this);
        setContentView(R.layout.aty_webview);
        ButterKnife.bind(this);
        initView();

    }

    @Override
    protected void initView() {
        SoftKeyboardUtil.observeSoftKeyboard(this, this);
        // Reads the Cordova config. Its plugin entries, whitelists and preferences feed
        // webView.init below.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        cordova = this;
        webClient = new NDWebViewClient(cordova, this, webView, tvTitle, null,iserr);
        NDWebChromeClient webChromeClient = new NDWebChromeClient(cordova, this, webView, webviewLayout);
        webView.init(cordova, webClient, webChromeClient, parser.getPluginEntries(), parser.getInternalWhitelist(), parser.getExternalWhitelist(), parser.getPreferences());
        webView.setOnTouchListener(this);
        iserr = true;
        btnRightshare.setVisibility(View.GONE);
        btnLeft.setVisibility(View.VISIBLE);
        imgRight.setVisibility(View.GONE);

        Intent urlIntent = getIntent();
        try {
            // If the extra is empty, the title falls back to the activity's own title. The final
            // text is saved in title so that onSysBackClick can restore it. Any exception here is
            // printed, and title can then stay null.
            temptitle = urlIntent.getStringExtra("temptitile");
            tvTitle.setText(temptitle);
            LogUtils.d("接收到的标题", temptitle);
            if (SystemUtils.isEmpty(temptitle)) {
                tvTitle.setText(getTitle());
            }
            title = tvTitle.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The type defaults to 0 when the extra is absent. Only 1023 skips loading and shows the
        // dialog, and nothing in this class loads a page in that case.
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
        // Lets the Cordova web view release its resources when the activity goes away.
        webView.handleDestroy();
        iserr = false;
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView(String url) {


        // A null or empty URL closes the activity without loading anything.
        if (SystemUtils.isEmpty(url)) {
            finish();
        } else {

            webView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // consume long clicks so the web view shows no context menu
                    return true;
                }
            });

            // Pages can call the WebView4JSFuaction object from JavaScript under the name
            // webViewFuaction.
            webView.addJavascriptInterface(new WebView4JSFuaction(this, this, webView, titles, url), "webViewFuaction");
            WebSettings webSettings = webView.getSettings();
            // The wide viewport together with overview mode lays the page out at full width and
            // shows it zoomed out to fit the screen.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setSaveFormData(false);
            webSettings.setJavaScriptEnabled(true);

            Map<String, String> headers = new HashMap<>();
            // Headers passed to loadUrl apply only to this first request, not to links the page
            // follows later.
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2 DooneBrowser");
            //判断把缓存传递给js
            if (url.indexOf("toSetting") != -1 || url.indexOf("loginCenter") != -1) {
                try {
                    url += ("?size=" + DataCleanManager.getTotalCacheSize(this));
                    LogUtils.i("设置的地址", url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtils.i("URL", url);
            webView.loadUrl(url, headers);
        }
    }

    /**
     * Matches on the url field, which is the URL from the Intent and not the page currently shown.
     * The listed pages close the screen even when web history exists. Other pages step back while
     * history remains and close once it runs out. The result is always true, and callers ignore
     * it.
     */
    private boolean onSysBackClick() {
        if (url.indexOf("wap_web/toMyOrder") != -1) {
            finish();
        } else if (url.indexOf("wap_web/toSetting") != -1) {
            finish();
        } else if (url.indexOf("wap_web/userAddress") != -1) {
            finish();
        } else if (url.indexOf("wap_web/myCoupon") != -1) {
            finish();

        } else if (url.indexOf("wap_web/toMyCollection") != -1) {
            finish();
        } else if (url.indexOf("wap_web/myAward") != -1) {
            finish();
        } else if (url.indexOf("wap_web/userBase") != -1) {
            finish();

        } else if (webView.canGoBack()) {
            // Restores the title saved in initView before the previous page is shown.
            setTitle(title);
            webView.goBack();
        } else {
            finish();
        }

        return true;

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Acts only on the first ACTION_DOWN, so a held key that generates repeats steps back
        // once. The event is still passed on to super afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            onSysBackClick();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Both Cordova activity-result hooks do nothing, so plugins cannot start activities or receive
     * results through this interface.
     */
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
        // Every message is ignored and reported as unhandled with null.
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Sets the static isclick flag when a finger lifts. Nothing here resets it, and because it is
     * static it is shared by every instance. Returning false lets the web view still handle the
     * touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP: {
                isclick = true;
                break;
            }


        }
        return false;
    }

    public static boolean isclick = false;

    @Override
    public void onSoftKeyBoardChange(int softKeybardHeight, boolean visible) {
        Log.i("ceshi", "height:" + softKeybardHeight);
        Log.i("ceshi", "visible:" + visible);
    }

    @Override
    @OnClick({R.id.btn_left, R.id.btn_right, R.id.btn_rightshare})
    public void onClick(View view) {
        // Clicks come only from the three ids bound above. The binder attaches no listener to
        // img_right, and btn_right does nothing here.
        switch (view.getId()) {
            case R.id.btn_left:

                if (ais) {
                    LogUtils.d("is",ais);
                    finish();
                } else {
                    onSysBackClick();
                }
                break;
            case R.id.img_right:
                finish();
                break;
            case R.id.btn_right:
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returns false for every key, reporting it as not handled.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-null result Intent is treated as a photo result, whatever the request or result
        // code. The path is read from its "photo_path" extra.
        super.onActivityResult(requestCode, resultCode, data);
        //照相返回
        if (data != null && !"".equals(data)) {
            String path = data.getExtras().getString("photo_path");
            LogUtils.i("test", "path==" + path);
            changepic(path);
        }
    }


    public void changepic(String path) {

        // The image loads asynchronously, and the work below runs in the completion callback.
        ImageLoader.getInstance().loadImage("file://" + path, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                super.onLoadingComplete(imageUri, view, loadedImage);
                // The EXIF orientation is read from the path stored in NDSharedPref, not from the
                // path that was just loaded.
                bitmap = SystemUtils.rotate(loadedImage,
                        SystemUtils.getExifOrientation(NDSharedPref.getMypicpath()));
                LogUtils.d("bitmap", bitmap);
                File f = new File("file://" + path);
                String filiname = f.getName();
                LogUtils.i("文件名", filiname + ",bype=" + BitmapUtil.Bitmap2Bytes(bitmap));
                byte[] bype = BitmapUtil.Bitmap2Bytes(bitmap);
                getphoto(Base64.encode(bype), filiname);
            }

        });
    }

    /**
     * The bitmap parameter holds the Base64 text and shadows the Bitmap field. onPreExecute shows
     * the dialog on the UI thread, doInBackground uploads off the main thread, and onPostExecute
     * hides the dialog before handing the result to the page.
     */
    private void getphoto(final String bitmap, final String filename) {
        uploadphoto = new GetPhotoBean();
        new AsyncTask<Void, Void, PhotoBean>() {
            @Override
            protected void onPostExecute(PhotoBean relst) {
                super.onPostExecute(relst);
                dismissLoading();
                try {
                    // If the response has no message, this line throws. The catch prints the
                    // exception, no JavaScript call is made, and the toast below still runs.
                    if (relst.getMessage().toString() != null) {
                        uploadphoto.setImagurl(relst.getMessage().getImgUrl());
                        uploadphoto.setAttchID(relst.getMessage().getAttchID());
                        uploadphoto.setId(NDSharedPref.getid());

                        //获取照片的id和地址
                        gson = new Gson();
                        // The JSON combines the returned image URL and attachment id with the user
                        // id from NDSharedPref.
                        String ULphoto = gson.toJson(uploadphoto);
                        relst.getMessage().getImgUrl();
                        // The JSON goes inside single quotes as the argument to the page's
                        // setImgUrl function.
                        webView.loadUrl("javascript:setImgUrl('" + ULphoto + "')");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Shows the server's return message whether or not the image data reached the
                // page.
                NDToast.showToast(relst.getRetMsg());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected PhotoBean doInBackground(Void... params) {
                return PhotoService.getStartSet(bitmap, filename);
            }
        }.execute();
    }

}
