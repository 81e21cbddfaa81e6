/*
 * Hosts one full-screen WebView that loads the URL passed in the "CISURL" intent extra, exposes a
 * JavaScript bridge named "CIS", and mirrors page titles into a toolbar. The static fields
 * Instance, IsShow and m_url are shared across launches: OpenURL starts the screen, onNewIntent
 * reloads an existing one, Show reopens the last loaded URL, and Close finishes whichever instance
 * is current. Back walks the WebView history first and closes only when the "KeepOpen" config
 * entry is not "True". File-chooser results come back through onActivityResult to the chrome
 * client, and onDestroy drops the bridge and sends a close notice through SupplyProtocol.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.util.HashMap;

public class CISWebViewActivity extends AppCompatActivity implements View.OnCreateContextMenuListener {
    /**
     * Set in onCreate and read by the static Close; a newer instance overwrites it, and onDestroy
     * clears it only if it still points to itself.
     */
    public static CISWebViewActivity Instance = null;

    private final static String TAG = "CISWebViewActivity";
    private WebView m_webview;
    private CISWebChromeClient m_chromeClient;
    /**
     * Becomes true once onCreate or onNewIntent runs and false only in Close, so a screen
     * destroyed by the system leaves it true.
     */
    public static boolean IsShow = false;
    /**
     * Static so that Show can reopen the last URL after this activity is gone; it keeps the
     * previous value when an intent carries no URL.
     */
    private static String m_url;
    TextView mTitleTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Instance = this;
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setContentView(R.layout.activity_cistoolbar_view);
        }else{
            setContentView(R.layout.activity_cistoolbar_view_below_10);
        }
        m_webview = findViewById(R.id.webview);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.getSettings().setDomStorageEnabled(true);
        m_webview.getSettings().setAllowContentAccess(true);
        m_webview.getSettings().setAllowFileAccess(true);
        m_webview.getSettings().setTextZoom(100);
        // A suffix is appended to the stock user agent so pages can tell they run inside this
        // screen.
        String userAgent = m_webview.getSettings().getUserAgentString();
        m_webview.getSettings().setUserAgentString(  userAgent + " Coconut");

        m_webview.setWebViewClient( new CISWebViewClient(new CISWebViewClient.WebviewLifeHandler() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        }));
        // Removing first means at most one bridge object is registered under the name "CIS".
        m_webview.removeJavascriptInterface("CIS");
        m_webview.addJavascriptInterface(new WebAppInterface(this), "CIS");

        // The null check covers titles that arrive before SetUpToolbar assigns mTitleTextView.
        m_chromeClient = new CISWebChromeClient(this){
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if(mTitleTextView != null)
                    mTitleTextView.setText(title);
            }
        };
        m_webview.setWebChromeClient(m_chromeClient);

        m_webview.setOnCreateContextMenuListener(this);

        // ADJUST_RESIZE shrinks the window for the soft keyboard so focused page inputs stay
        // visible.
        getWindow().setSoftInputMode(  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        String url = getIntent().getStringExtra("CISURL");
        CISApplication.LogD("CISWebView", "activity onCreate url:" + url);
        // The toolbar text starts as the raw URL until onReceivedTitle replaces it with the page
        // title.
        SetUpToolbar("",url);

        CISApplication.Log(TAG, "CISWebViewActivity webview version:" +  m_webview.getSettings().getUserAgentString() );

        // With no URL the WebView stays blank, but IsShow is still set below.
        if (url != null) {
            CISApplication.LogD("CISWebView", "webView load url:" + url);
            m_url = url;
            m_webview.loadUrl(url);
        }
        IsShow = true;
    }

    @Override
    public void onBackPressed() {
        if(m_webview == null) {
            return;
        }
        else if (m_webview.canGoBack()) {
            m_webview.goBack();
        } else {
            boolean isBackClose = true;
            // Only the exact string "True" keeps the screen open: {"KeepOpen":"True"} makes back
            // at the first page do nothing, while "true", any other value or a missing key closes
            // it.
            if (CISWebView.Instance.Config.containsKey("KeepOpen")) {
                isBackClose = !CISWebView.Instance.Config.get("KeepOpen").equals("True") ;
            }
            if(isBackClose) {
                Close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code used by the chrome client's file chooser
        if (requestCode == CISWebChromeClient.FILE_CHOOSER_REQUEST) {
            Uri result = null;

            // A cancelled pick or an intent with no data leaves results null, and that null is
            // still forwarded to the chrome client.
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }

            Uri[] results = null;
            if (result != null) {
                results = new Uri[]{result};
            }

            m_chromeClient.uploadFileResult(results);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bridge is removed before destroy so the page can no longer reach WebAppInterface.
        m_webview.removeJavascriptInterface("CIS");
        m_webview.destroy();
        // A page opened over this one has already taken Instance.
        if (Instance == this) Instance = null;
        // The close notice goes out with an empty map on every destroy, whether it came from
        // Close, the back button or the system.
        SupplyProtocol.Send_WebView_OnClose(new HashMap<>());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newurl = intent.getStringExtra("CISURL");
        CISApplication.LogD("CISWebView", "activity newIntent url:" + newurl);
        // Intents without a URL are ignored; otherwise the existing WebView navigates in place
        // instead of building a new screen.
        if (newurl != null && m_webview != null) {
            m_webview.loadUrl(newurl);
            CISApplication.LogD("CISWebView", "webView load url:" + newurl);
            m_url = newurl;
            IsShow = true;
        }
    }

    public static void OpenURL(Activity context, String url) {
        Intent intent = new Intent(context, CISWebViewActivity.class);
        intent.putExtra("CISURL", url);
        context.startActivity(intent);
    }

    /**
     * If nothing was loaded yet, m_url is null and the new screen opens blank.
     */
    public static void Show(Activity context) {
        OpenURL(context, m_url);
    }
    /**
     * A no-op when no instance is alive; otherwise it also clears CISWebView's WebviewConfig.
     */
    public static void Close(){
        if(Instance != null)
        {
            Instance.finish();
            IsShow = false;
            CISWebView.Instance.WebviewConfig = null;
        }
    }

    //设置Toolbar
    public void SetUpToolbar(String title, String titleText){
        Toolbar toolbar = (Toolbar) findViewById(R.id.ciswebview_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(title);
        mTitleTextView = findViewById(R.id.toolbar_title);
        mTitleTextView.setText(titleText);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On Android 10 and later in day mode the navigation icon is tinted black; in night mode
        // or on older versions it keeps its default tint.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Application application = getApplication();
            int flags = application.getResources().getConfiguration().uiMode;
            if ((flags & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                toolbar.getNavigationIcon().setTint(Color.BLACK);
            }
        }

        // The toolbar arrow closes the whole screen at once, unlike the back button, which steps
        // through history first.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Close();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        CISApplication.Log(TAG, "hit test result = " + m_webview.getHitTestResult().getType());
        // menu.add with only a string resource gives the item the ID Menu.NONE, which is the ID
        // that onContextItemSelected checks for.
        if(m_webview.getHitTestResult().getType() == WebView.HitTestResult.IMAGE_TYPE){
            menu.add(R.string.menu_item_save_image);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.NONE) {
            // requestImageRef fills the message data with "url" and "src" for the touched image;
            // url wins, and src is used only when url is empty, e.g. url "" and src "a.png" saves
            // "a.png".
            Message message = new Message();
            message.setTarget(new Handler());
            m_webview.requestImageRef(message);
            String url = message.getData().getString("url");
            String src = message.getData().getString("src");
            CISApplication.Log(TAG, "url = " + url);
            CISApplication.Log(TAG, "src = " + src);
            if (url == null || url.isEmpty()){
                if(src == null || src.isEmpty()){
                    CISApplication.LogE(TAG, "image url and src are both null");
                    return super.onContextItemSelected(item);
                }
                url = src;
            }
            CISWebView.Instance.TrySaveImage(url);
        }
        return super.onContextItemSelected(item);
    }
}
