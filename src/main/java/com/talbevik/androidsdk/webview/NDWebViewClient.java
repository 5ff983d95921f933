/*
 * Extends the Cordova web view client to rewrite navigations, handle load errors and follow page
 * titles for the hosting screen. Each link the page follows is intercepted: the URL is decoded and
 * re-escaped, and stored tokens or a cache size may be appended depending on its path. The result
 * is loaded into the Cordova web view passed to the constructor. On load errors a bundled local
 * error page is shown instead. When a page finishes, its title is copied into the supplied
 * TextView.
 */
package com.talbevik.androidsdk.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.talbevik.androidsdk.NDApiOptions;
import com.talbevik.androidsdk.utils.LogUtils;
import com.talbevik.androidsdk.utils.SystemUtils;
import com.talbevik.talbevik.ui.web.WebViewTempAty;
import com.talbevik.talbevik.ui.widget.NDToast;
import com.talbevik.talbevik.utils.DataCleanManager;
import com.talbevik.talbevik.utils.NDSharedPref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class NDWebViewClient extends CordovaWebViewClient {
    private CordovaWebView webView;
    private NDApiOptions optiosns;
    /**
     * Set only from the constructor; read only in the connect-error branch of onReceivedError.
     */
    private boolean isErr = false;
    private Context context;
    public static boolean isurl=false;
    /**
     * Webview 标题
     */
    private TextView titleTv;
    private String atyType;


    /**
     * Stores the context used for the cache size and for finishing the activity, the web view to
     * load into, and the TextView that shows the page title.
     */
    public NDWebViewClient(CordovaInterface cordova, Context context, CordovaWebView webView,TextView titleTv,String atyType,boolean isErr) {
        super(cordova);
        Log.i("ceshi","NDWebViewClient");
        this.context=context;
        this.webView=webView;
        this.titleTv = titleTv;
        this.atyType = atyType;
        this.isErr=isErr;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("ceshi", "encode before:" + url);
        LogUtils.d("1111111111111111",url.endsWith("wap_web/"));
        String urlen;
        try {
            // URLDecoder.decode throws IllegalArgumentException on a malformed escape such as
            // "%zz". In that case the raw URL is escaped instead. Either way, braces and single
            // quotes are replaced with percent-escapes before loading.
            urlen=URLDecoder.decode(url).replace("{", "%7B%0A").replace("'", "%22").replace("}", "%0A%7D");
        } catch (IllegalArgumentException e) {
            urlen=url.replace("{", "%7B%0A").replace("'", "%22").replace("}", "%0A%7D");
        }

        //给添加参数（只给本应用首页所在的主机）
        if (url.indexOf("nChannelCode=1001") != -1 && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(NDSharedPref.getMainUrl()).getHost())) {
            try {
                urlen+="&userAccessToken=" + URLEncoder.encode(NDSharedPref.getRefertoken(), "UTF-8") + "&cmToken=" + URLEncoder.encode(NDSharedPref.getLoginToken(), "UTF-8")
                     +"&location=" + URLEncoder.encode(NDSharedPref.getCity(), "UTF-8");
                LogUtils.i("刷新了地址?", url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else if(url.indexOf("service/wapqueryBackParam.xhtml?")!=-1){
            try {
                urlen+="&userAccessToken="+URLEncoder.encode(NDSharedPref.getRefertoken(), "UTF-8");
                LogUtils.i("支付成功后的地址", url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else if(url.indexOf("wap_web/payPageNotice")!=-1){
            try {
                urlen+="&userAccessToken="+URLEncoder.encode(NDSharedPref.getRefertoken(), "UTF-8");
                LogUtils.i("支付成功后的地址wap_web/payPageNotice", url);
                NDToast.showToast("支付成功后的地址wap_web/payPageNotice===="+url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else if(url.indexOf("toSetting")!=-1){
            try {
                // "?size=" is appended even if urlen already has a query. For example,
                // "…/toSetting?x=1" becomes "…/toSetting?x=1?size=…".
                urlen+="?size="+DataCleanManager.getTotalCacheSize(context);
                LogUtils.i("带有缓存的url", urlen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else  if(url.indexOf("loginCenter")!=-1){
            try {
                urlen+="?size="+DataCleanManager.getTotalCacheSize(context);
                LogUtils.i("带有缓存的url", urlen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The rewritten URL goes to the Cordova web view field, not to the view argument.
        // Returning true below stops the WebView from also loading the original URL.
        webView.loadUrl(urlen);
        Activity act = null;
        try {
            // If the context is not an Activity, the ClassCastException is caught and act stays
            // null. The instanceof test below then fails, so nothing is finished.
            act = (Activity) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A WebViewTempAty whose static isclick flag is false is closed after the new URL has been
        // handed off.
        if(act instanceof WebViewTempAty&&WebViewTempAty.isclick==false){
            Log.i("ceshi","WebViewMainFragment is finished");
            act.finish();
        }
        return true;
    }

    /**
     * Each line gets a trailing newline, including the last one. An IOException ends reading and
     * returns only the text read so far. The stream is left open for the caller to close.
     */
    public String convertToString(InputStream inputStream) {
        StringBuffer string = new StringBuffer();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                string.append(line + "\n");
            }
        } catch (IOException e) {
        }
        return string.toString();
    }



    /**
     * Empty override, so the superclass's page-start handling is not run.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
       Log.i("ceshi","errorCode:"+errorCode+","+description+","+failingUrl);
        //没有网络
        if (!SystemUtils.isNetworkAvailable()) {
            LogUtils.e("webView", "CordovaWebView error");
            NDToast.showToast("网络链接异常请检查网络");
            webView.loadUrl("file:///android_asset/netWorkErrorHtml.html");
        } else {
            //断开连接
            if (errorCode == -6) {
                // -6 is WebViewClient.ERROR_CONNECT. For this code the error is only logged and no
                // page is loaded.
                LogUtils.e("webView", "CordovaWebView error");
                if(!isErr){
                }
            } else if (errorCode == -1) {
                // -1 (ERROR_UNKNOWN) and -2 (ERROR_HOST_LOOKUP) show the network error page, while
                // every other code shows the service error page.
                webView.loadUrl("file:///android_asset/netWorkErrorHtml.html");
            } else if (errorCode == -2) {
                webView.loadUrl("file:///android_asset/netWorkErrorHtml.html");
            } else {
                webView.loadUrl("file:///android_asset/serviceEerrorHtml.html");
            }
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Log.i("ceshi", "title");
        // The title is read from the Cordova web view field, and a null title leaves the TextView
        // unchanged.
        String title = webView.getTitle();
        Log.i("ceshi", "title:" + title);
        setActivityTitle(title);
        if (url != null && url.indexOf("toSetting") != -1) {
            // Calls the page's own getVersion JavaScript function on settings pages, passing the
            // app version as a single-quoted string literal.
            webView.loadUrl("javascript:getVersion('" + SystemUtils.getVersion() + "')");
        }
        // Turns automatic image loading back on after every finished page if it is off.
        if (!webView.getSettings().getLoadsImagesAutomatically()) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }

    }


    /**
     * 设置活动头部显示
     *
     * @param title 页面标题
     */
    protected void setActivityTitle(CharSequence title) {
        if (title != null) {
                // titleTv must be non-null, because no check guards it here.
                titleTv.setText(title);


        }
    }

}
