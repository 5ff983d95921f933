// Stand-in for Apache Cordova 3.x: base of the app's WebViewClient; the page events keep WebViewClient's default handling.
package org.apache.cordova;

import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {
    protected final CordovaInterface cordova;

    public CordovaWebViewClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }
}
