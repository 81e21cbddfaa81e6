package com.gallaria.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.gallaria.cisframework.CISApplication;

/**
 * Chrome client of the web views: a page's file input asks the activity for a file (request code
 * 4932); the activity's result comes back through uploadFileResult.
 */
public class CISWebChromeClient extends WebChromeClient {
    public static final int FILE_CHOOSER_REQUEST = 4932;

    private final Activity m_activity;
    private ValueCallback<Uri[]> m_filePathCallback;

    public CISWebChromeClient(Activity activity) {
        m_activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Intent intent = fileChooserParams != null ? fileChooserParams.createIntent()
                : new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            m_activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST);
        } catch (ActivityNotFoundException e) {
            CISApplication.LogE("CISWebView", e);
            return false;
        }
        m_filePathCallback = filePathCallback;
        return true;
    }

    /**
     * Hands the picked files (null when nothing was picked) to the page that asked.
     */
    public void uploadFileResult(Uri[] results) {
        if (m_filePathCallback != null) {
            m_filePathCallback.onReceiveValue(results);
            m_filePathCallback = null;
        }
    }
}
