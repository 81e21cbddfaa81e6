/*
 * Bridge object exposed to page JavaScript; its one annotated method forwards the page's message
 * string to CISWebView.
 */
package com.gallaria.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

class WebAppInterface {
    Context mContext;

    WebAppInterface(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void WebViewCall(String message){
        CISWebView.Instance.SendJSCallback(message);
    }
}
