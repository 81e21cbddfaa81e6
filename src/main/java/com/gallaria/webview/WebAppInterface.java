package com.gallaria.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

class WebAppInterface {
    Context mContext;

    WebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void WebViewCall(String message){
        CISWebView.Instance.SendJSCallback(message);
    }
}
