/*
 * Hosts a WebView in a fragment that sits inside a FrameLayout laid over the activity's content.
 * Show with resize false creates that frame under a generated id and adds the fragment to it. Show
 * with resize true moves and sizes the existing frame, shows the hidden fragment, rebinds the
 * bridge and loads the URL if it changed; hide and Remove undo this. The shared
 * CISWebView.Instance config decides whether the loading bar and close button appear. Lifecycle
 * callbacks call page functions such as CISOnResume and CISOnPause, and add or remove the "CIS"
 * JavaScript bridge.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentCallbacks2;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.protocol.SupplyProtocol;
import com.gallaria.screenUtils.NotchTools;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Objects;

public class CISWebViewFragment extends Fragment {


    /**
     * Integer.MIN_VALUE means no frame exists; hide, Remove and a resize Show return early on it,
     * and Remove sets it back.
     */
    private int m_viewId = Integer.MIN_VALUE;
    /**
     * Set true by Show and false by hide and Remove; onDestroyView leaves it unchanged.
     */
    public boolean IsShow = false;
    private WebView m_webview = null;
    private CISWebChromeClient m_chromeclient;
    private String TAG = "CISWebViewFragement";

    private View m_view = null;
    private ProgressBar m_progressBar;
    private ImageButton closeButton;
    /**
     * URL last loaded; a resize Show compares against it so the same page is not reloaded.
     */
    private String m_curUrl = null;
    /**
     * Kept so a color chosen in Show before the view exists is applied later in onViewCreated.
     */
    private int m_bgColor = Color.WHITE;

    /**
     * For the framework, which rebuilds an added fragment when it recreates the activity; after
     * the process was killed, no page config is set, so the rebuilt page shows no loading bar and
     * no close button.
     */
    public CISWebViewFragment() {
        this(null);
    }

    /**
     * chromeClient may be null, as the no-arg constructor passes; the WebView then runs without a
     * chrome client.
     */
    public CISWebViewFragment(CISWebChromeClient chromeClient) {
        CISApplication.Log("CISWebViewFragement","CISWebViewFragment");
        this.m_chromeclient = chromeClient;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CISApplication.LogD(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.cis_fragment_view, container, false);

        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // loading bar
        setLoadingBar(view);

        // Initialize WebView
        m_webview = view.findViewById(R.id.webview);
        m_webview.setWebChromeClient(this.m_chromeclient);


        // Every new view starts with an empty cache and back stack, so Back does nothing until the
        // page navigates.
        m_webview.clearCache(true);
        m_webview.clearHistory();

        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.getSettings().setDomStorageEnabled(true);
        m_webview.getSettings().setAllowContentAccess(true);
        m_webview.getSettings().setLoadsImagesAutomatically(true);
        m_webview.getSettings().setLoadWithOverviewMode(true);
        m_webview.getSettings().setUseWideViewPort(true);
        m_webview.getSettings().setAllowFileAccess(true);

        m_webview.getSettings().setTextZoom(100);
        m_webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The WebView stays transparent so the root view's m_bgColor shows through behind the
        // page.
        m_webview.setBackgroundColor(Color.TRANSPARENT);
        // With showLoading the page stays hidden until onPageFinished below makes it visible and
        // hides the progress bar.
        if (CISWebView.Instance.WebviewConfig != null && CISWebView.Instance.WebviewConfig.showLoading){
            m_webview.setVisibility(View.INVISIBLE);
        }
        else {
            m_webview.setVisibility(View.VISIBLE);
        }

        Drawable originalBackground = m_webview.getBackground();
        if (originalBackground != null) {
            originalBackground.setAlpha(0);
        }

        // The token is appended to the platform agent string, e.g. "...Mobile Safari/537.36
        // Coconut", so the server or page scripts can recognise this host.
        String oldUserAgent = m_webview.getSettings().getUserAgentString();
        String version = "Coconut";
        String newUserAgent = oldUserAgent + " " + version;
        m_webview.getSettings().setUserAgentString(newUserAgent);

        m_webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Runs on every page finish whatever the config, so the WebView always becomes visible
        // once a page loads.
        m_webview.setWebViewClient(new CISWebViewClient(new CISWebViewClient.WebviewLifeHandler() {
            @Override
            public void onPageFinished(WebView view, String url) {
                m_webview.setVisibility(View.VISIBLE);
                m_progressBar.setVisibility(View.INVISIBLE);
            }
        }));

        // Registered before the loadUrl below; per the WebView contract, added and removed
        // interfaces take effect from the next page load.
        registerWebInterface();

        m_webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on an image or image link hands its URL to TrySaveImage and
                // consumes the event; any other target returns false and gets default handling.
                WebView.HitTestResult result = m_webview.getHitTestResult();

                switch (result.getType()) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        String imageUrl = result.getExtra();
                        CISWebView.Instance.TrySaveImage(imageUrl);
                        return true;
                    default:
                        return false;
                }
            }
        });

        CISApplication.Log(TAG,"CISWebViewFragment webview version:" + m_webview.getSettings().getUserAgentString());


        // Arguments come from OpenURL; without them this view loads nothing until a resize Show
        // supplies a different URL.
        Bundle args = getArguments();
        if (args != null) {
            // get url to load
            m_curUrl = args.getString("CISURL");
            m_webview.loadUrl(m_curUrl);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        CISApplication.LogD(TAG, "onViewCreated");
        // The button lookup needs this view; m_view is saved so a later non-resize Show can
        // recolor it directly.
        refreshCloseBtn(view);
        m_view = view;
        view.setBackgroundColor(m_bgColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_webview != null) {
            CISApplication.LogD(TAG, "onResume");

            // Rebinds the bridge that onPause removed; isAdded and getActivity guard the
            // getContext call inside.
            if (isAdded() && getActivity() != null) {
                registerWebInterface();
            }
            // The page is told first, then WebView.onResume resumes its processing; onPause below
            // uses the reverse order.
            m_webview.evaluateJavascript("CISOnResume()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    CISApplication.LogD(TAG, "onResume onReceiveValue:" + value);
                }
            });
            m_webview.onResume();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (m_webview != null) {
            // UI_HIDDEN only says the UI went to the background, so only real memory-pressure
            // levels reach the page's CISOnTrimMemory.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                return;
            }

            CISApplication.LogD(TAG, "onTrimMemory");
            m_webview.evaluateJavascript("CISOnTrimMemory()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    CISApplication.LogD(TAG, "onTrimMemory onReceiveValue:" + value);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_webview != null) {
            CISApplication.LogD(TAG,"onPause");
            unregisterWebInterface();
            m_webview.evaluateJavascript("CISOnPause()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    CISApplication.LogD(TAG, "onPause onReceiveValue:" + value);
                }
            });
            m_webview.onPause();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Portrait maps to 1, landscape to 2, anything else to 0; rotating to landscape evaluates
        // "CISScreenStatus(2)" and the page's return value goes to SendJSCallback.
        int screenStatus = 0;
        switch (orientation) {
            case android.content.res.Configuration.ORIENTATION_PORTRAIT:
                screenStatus = 1;
                break;
            case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
                screenStatus = 2;
                break;
            default:
                screenStatus = 0;
                break;
        }

        m_webview.evaluateJavascript("CISScreenStatus(" + screenStatus + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                CISApplication.LogD(TAG, "CallJS onReceiveValue:" + value);
                CISWebView.Instance.SendJSCallback(value);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Asks the page to clean up, removes the bridge, destroys the WebView, clears fields, then
        // reports closure with an empty map.
        m_webview.evaluateJavascript("CISOnDestroy()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                CISApplication.LogD(TAG, "CISOnDestroy onReceiveValue:" + value);
            }
        });
        CISApplication.LogD(TAG, "onDestroyView");
        unregisterWebInterface();
        if (m_webview != null) {
            m_webview.destroy();
        }
        closeButton = null;
        m_webview = null;
        // The chrome client is cleared too, so a view created again by this same instance gets
        // none.
        m_chromeclient = null;
        m_progressBar = null;

        SupplyProtocol.Send_WebView_OnClose(new HashMap<>());
    }

    /**
     * The bar is visible only when showLoading is set; then the asset custom_webview_loading.png
     * replaces the spinner drawable, and if it cannot be opened the default spinner stays.
     */
    private void setLoadingBar(View view) {
        m_progressBar = view.findViewById(R.id.progress_bar);
        if (CISWebView.Instance.WebviewConfig != null && CISWebView.Instance.WebviewConfig.showLoading){
            m_progressBar.setVisibility(View.VISIBLE);
        }
        else {
            m_progressBar.setVisibility(View.INVISIBLE);
        }

        if (CISWebView.Instance.WebviewConfig != null && CISWebView.Instance.WebviewConfig.showLoading){
            try {
                AssetManager assetManager = CISApplication.getApplication().getAssets();
                InputStream inputStream = assetManager.open("custom_webview_loading.png");
                Drawable customDrawable = Drawable.createFromStream(inputStream, null);
                inputStream.close();

                m_progressBar.setIndeterminateDrawable(customDrawable);
            } catch (IOException e) {
                CISApplication.LogD(TAG, "Failed to load custom_webview_loading.png");
            }
        }

    }

    /**
     * JSONObject.quote turns the payload into a JS string literal, so {"a":1} becomes
     * CISCallJS("{\"a\":1}"); CISCallJS receives a string, and quotes or line breaks cannot end
     * the literal early. The JSON-encoded result is forwarded to SendJSCallback.
     */
    public void CallJS(String json) {
        if (m_webview != null) {
            CISApplication.LogD(TAG,"CallJS:" + json);
            // pass the payload as a properly escaped JS string literal
            m_webview.evaluateJavascript("CISCallJS(" + JSONObject.quote(json) + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    CISApplication.LogD(TAG, "CallJS onReceiveValue:" + value);
                    CISWebView.Instance.SendJSCallback(value);
                }
            });
        }
    }

    /**
     * Does nothing when there is no history to return to.
     */
    public void Back(){
        if (m_webview != null && m_webview.canGoBack())
        {
            m_webview.goBack();
        }
    }

    /**
     * resize true reuses the frame made by an earlier non-resize Show and needs a non-null config;
     * resize false builds a new frame and adds this fragment.
     */
    public void Show(Activity activity, SupplyProtocol.WebViewFrameConfig config, String url,  boolean resize){
        CISApplication.LogD(TAG,"show hidden fragement:" + resize + " " + "m_viewId:" + m_viewId);
        IsShow = true;
        if (resize) {
            if (m_viewId == Integer.MIN_VALUE) {
                return;
            }

            FragmentManager manager = activity.getFragmentManager();// 获取Fragment管理器
            FragmentTransaction transaction = manager.beginTransaction();
            FrameLayout targetFrame = activity.findViewById(this.m_viewId);

            CISApplication.LogD(TAG, "config w:" + config.width + " h:" + config.height);
            // Params start at screen size and are then overwritten with the config size; the int
            // casts drop any fraction, e.g. 360.7 becomes 360.
            int w = Resources.getSystem().getDisplayMetrics().widthPixels;
            int h = Resources.getSystem().getDisplayMetrics().heightPixels;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            CISApplication.LogD(TAG, "config reset size -> x:" + config.x + " y:" + config.y + " w:" + config.width + " h:" + config.height);
            targetFrame.setX(config.x);
            targetFrame.setY(config.y);
            params.width = (int) config.width;
            params.height = (int) config.height;
            targetFrame.setLayoutParams(params);
            CISApplication.LogD(TAG, "show Hidden fragment");
            // The fragment is looked up by the frame id it was added under; the bridge is rebound
            // because hide removed it.
            transaction.show(manager.findFragmentById(this.m_viewId)).commit();
            registerWebInterface();

            // Passing null only updates the close button's visibility, since the button was found
            // when the view was created.
            refreshCloseBtn(null);

            // Objects.equals also handles a null m_curUrl; showing the same URL keeps the current
            // page state.
            if (! Objects.equals(m_curUrl, url)) {
                m_webview.loadUrl(url);
                m_curUrl = url;
            }
        }
        else {
            // Each non-resize call creates a fresh id and frame.
            m_viewId = View.generateViewId();
            CISApplication.LogD(TAG, "viewID" + m_viewId);

            FrameLayout layout = new FrameLayout(activity);
            int w = Resources.getSystem().getDisplayMetrics().widthPixels;
            int h = Resources.getSystem().getDisplayMetrics().heightPixels;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            // With a null or invalid config the frame stays full-screen at the origin and
            // m_bgColor keeps its previous value.
            if (config != null) {
                if (CISWebView.Instance.IsFrameConfigValid(config)) {
                    layout.setX(config.x);
                    layout.setY(config.y);
                    params.width = (int) config.width;
                    params.height = (int) config.height;

                    int color = Color.WHITE; // Default color in case of errors or null input
                    // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; an empty or
                    // unparsable string yields white.
                    if (config.bgColor != null && !config.bgColor.isEmpty()) {
                        try {
                            color = Color.parseColor(config.bgColor);
                        } catch (Exception e) {
                            CISApplication.LogE(TAG, "Failed to parse color: " + config.bgColor);
                            color = Color.WHITE; // Default color if parsing fails
                        }
                    }
                    m_bgColor = color;
                    // A null m_view means the view is not created yet, and onViewCreated applies
                    // m_bgColor then.
                    if (m_view != null)
                        m_view.setBackgroundColor(color);
                }
            }

            layout.setId(this.m_viewId);
            layout.setLayoutParams(params);

            // The frame goes on top of the existing content, and the fragment is attached into it
            // by id; commit only schedules the transaction.
            activity.addContentView(layout, params);
            FragmentManager manager = activity.getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            CISApplication.LogD(TAG, "fragment is not in layout, added");
            transaction.add(this.m_viewId, this).commit();
        }
    }


    /**
     * Arguments are set after Show commits, which works because the add runs later and
     * onCreateView then reads CISURL from them.
     */
    public void OpenURL(Activity activity, SupplyProtocol.WebViewFrameConfig config, String url){

        Show(activity,config,url,false);

        // transmit url
        Bundle args = new Bundle();
        args.putString("CISURL", url);
        this.setArguments(args);
    }

    /**
     * Only hides the fragment; the frame, page and m_viewId remain, so a resize Show can bring it
     * back.
     */
    public void hide(Activity activity){
        CISApplication.Log(TAG,"hide");
        if (m_viewId == Integer.MIN_VALUE) {
            return ;
        }
        unregisterWebInterface();
        IsShow = false;
        FragmentManager manager = activity.getFragmentManager();// 获取Fragment管理器
        manager.beginTransaction().hide(manager.findFragmentById(this.m_viewId)).commit();
    }

    /**
     * Removing the fragment leads to onDestroyView once the transaction runs; the frame is
     * detached here directly, and resetting m_viewId makes a later resize Show return early.
     */
    public void Remove(Activity activity) {
        CISApplication.Log(TAG, "remove");
        if (m_viewId == Integer.MIN_VALUE) {
            return;
        }
        unregisterWebInterface();
        IsShow = false;
        FragmentManager manager = activity.getFragmentManager();// 获取Fragment管理器
        manager.beginTransaction().remove(manager.findFragmentById(this.m_viewId)).commit();
        // The frame that Show added to the content goes with it.
        View frame = activity.findViewById(this.m_viewId);
        ((ViewGroup) frame.getParent()).removeView(frame);
        m_viewId = Integer.MIN_VALUE;
    }

    /**
     * Any earlier "CIS" object is removed before a new one bound to the current context is added.
     */
    private void registerWebInterface() {
        if (m_webview == null) return;

        m_webview.removeJavascriptInterface("CIS");
        m_webview.addJavascriptInterface(new WebAppInterface(getContext()), "CIS");
    }

    private void unregisterWebInterface() {
        if (m_webview == null) return;
        m_webview.removeJavascriptInterface("CIS");
    }

    /**
     * The button is looked up and wired only on the first call that passes a view; a null-view
     * call before that has no button to update.
     */
    private void refreshCloseBtn(View view) {
        if (closeButton == null && view != null) {
            closeButton = view.findViewById(R.id.close_button);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            // Top margin is notch height plus 10 px, keeping the button below a display cutout.
            layoutParams.setMargins(layoutParams.leftMargin,
                    NotchTools.getFullScreenTools().getNotchHeight(this.getActivity().getWindow())+10,
                    layoutParams.rightMargin,
                    layoutParams.bottomMargin);
            closeButton.setLayoutParams(layoutParams);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping routes the close request through CISWebView rather than removing the
                    // fragment here.
                    CISWebView.Instance.Receive_WebView_Close();
                }
            });
            int[] location = new int[2];
            closeButton.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            int width = closeButton.getWidth();
            int height = closeButton.getHeight();
            // Reports the button's screen position and size to CISWebView.
            CISWebView.Instance.SetStatusBtnPos(x, y, width, height);
        }

        // Shown only when the config marks an H5 app; otherwise GONE, so it takes no layout space.
        if (CISWebView.Instance.WebviewConfig != null && CISWebView.Instance.WebviewConfig.isH5App)
            closeButton.setVisibility(View.VISIBLE);
        else
            closeButton.setVisibility(View.GONE);
    }
}
