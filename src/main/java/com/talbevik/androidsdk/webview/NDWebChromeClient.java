/*
 * Adds a thin horizontal progress bar to the web page's layout the first time loading progress is
 * reported, updates it on each later report and hides it when progress reaches 100.
 */
package com.talbevik.androidsdk.webview;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

//在网页区域顶部显示加载进度
public class NDWebChromeClient extends CordovaChromeClient {
    private Context context;
    private RelativeLayout webviewLayout;
    private ProgressBar progressBar;

    public NDWebChromeClient(CordovaInterface cordova, Context context, CordovaWebView webView, RelativeLayout webviewLayout) {
        super(cordova, webView);
        this.context = context;
        this.webviewLayout = webviewLayout;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Created on the first progress callback and then reused for every later page load.
        if (progressBar == null) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            // Full width and 3 dp high, with no layout rules, so RelativeLayout places it at the
            // top.
            webviewLayout.addView(progressBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) (3 * context.getResources().getDisplayMetrics().density)));
        }
        progressBar.setProgress(newProgress);
        // Shown again when a new load reports progress under 100.
        progressBar.setVisibility(newProgress < 100 ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }
}
