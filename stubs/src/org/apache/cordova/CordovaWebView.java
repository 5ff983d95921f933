// Stand-in for Apache Cordova 3.x: a WebView that takes the clients, plugins, whitelists and preferences given to init; loadUrl(String) loads a page only when the internal whitelist allows it.
package org.apache.cordova;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.util.List;

public class CordovaWebView extends WebView {
    private static final String TAG = "CordovaWebView";
    private CordovaInterface cordova;
    private List<PluginEntry> pluginEntries;
    private Whitelist internalWhitelist;
    private Whitelist externalWhitelist;
    private CordovaPreferences preferences;

    public CordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void init(CordovaInterface cordova, CordovaWebViewClient webViewClient, CordovaChromeClient webChromeClient,
            List<PluginEntry> pluginEntries, Whitelist internalWhitelist, Whitelist externalWhitelist,
            CordovaPreferences preferences) {
        this.cordova = cordova;
        // Entries are only kept; Cordova's init hands them to a plugin manager.
        this.pluginEntries = pluginEntries;
        this.internalWhitelist = internalWhitelist;
        this.externalWhitelist = externalWhitelist;
        this.preferences = preferences;
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
    }

    @Override
    public void loadUrl(String url) {
        if (url.startsWith("javascript:") || url.startsWith("file://") || url.startsWith("about:")
                || internalWhitelist == null || internalWhitelist.isUrlWhiteListed(url)) {
            super.loadUrl(url);
        } else {
            Log.w(TAG, "Not in the whitelist of config.xml: " + url);
        }
    }

    public void handleDestroy() {
        // Only the page is blanked; Cordova also fires the page's destroy event and tells the
        // plugins.
        loadUrl("about:blank");
    }
}
