/*
 * Bridges framework protocol messages to an in-app web view, shown either as a full
 * CISWebViewActivity or as a resizable CISWebViewFragment over the current activity. onCreate
 * registers the object under its protocol name and as a native receiver, and sets the static
 * Instance. onActivityCreated must run before any Receive_ call, because those calls use the
 * stored activity and chrome client. UI work is posted to the activity's UI thread, and the open,
 * show, hide and rotation handlers share m_modeFragment, WebviewConfig and the frame ratios. The
 * class also keeps per-page context JSON and cached web sources, and saves images by writing a
 * temp file and sending an image-save request whose reply shows a toast.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.SDKCoreProtocol;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CISWebView extends CISCustomSDK implements SupplyProtocol.ISupplyProtocol, SupplyProtocol.ISupplyWebViewProtocol, SupplyProtocol.ISDKConfigProtocol, CISApiDispatcher.IInternalReceiver {
    /**
     * Name under which this object registers with SupplyProtocol; it also tags replies to
     * GetSDKConfig.
     */
    private static final String PROTOCOL = "com.gallaria.webview";
    /**
     * Set in onCreate; TrySaveImage routes saves through it rather than through this.
     */
    public static CISWebView Instance;

    public static final String TAG = "CISWebView";

    public static final String KEY_URL = "CISURL";

    /**
     * Frame of the currently opened page. It is reset at each open and set again only for http(s)
     * URLs, so a null value makes rotation handling a no-op.
     */
    public SupplyProtocol.WebViewFrameConfig WebviewConfig = null;
    /**
     * SDK settings pushed by Receive_SetSDKConfig. Because this is a Hashtable, null or empty
     * values are removed rather than stored.
     */
    public Hashtable<String, String> Config = new Hashtable<>();
    public Hashtable<String, String> CISContextJson = new Hashtable<>();
    //webview缓存
    public Map<String, byte[]> WebViewCache = new HashMap<>();
    /**
     * Entry names found under the cis_web_src assets folder at startup; the list stays empty if
     * listing the assets fails.
     */
    public List<String> WebViewAssets = new ArrayList<>();
    //webview chrome
    private CISWebChromeClient m_chromeClient;

    private static void Log(String msg) {
        CISApplication.LogD(TAG, msg);
    }

    @Override
    public void onCreate(Application app) {
        // Runs before any WebView is created, since Android accepts a data directory suffix only
        // before the process first uses WebView.
        SetWebviewPrefix();
        Log("register");
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
        // Registering as a native receiver on the supply channel is what lets processMessage
        // receive Image_SaveImageRet replies.
        CISApiDispatcher.RegistNativeReceiver("com.gallaria.supply", this);
        Instance = this;
        // 记录下当前应用中所有的前置html
        try {
            String[] assetList = app.getAssets().list("cis_web_src");
            WebViewAssets.addAll(Arrays.asList(assetList));

        } catch (IOException e) {
            CISApplication.LogD(TAG, "CISWebView onCreate error:" + e.toString());
        }
    }

    /**
     * On Android P and later, gives each process its own WebView data directory by appending the
     * process name and pid as a suffix; earlier versions are left untouched.
     */
    private void SetWebviewPrefix() {
        try {
            // 每个进程使用独立的WebView数据目录
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final int pid = android.os.Process.myPid();
                final String processName = Application.getProcessName() + "-" + pid;
                if (null != processName) {
                    Log("WebView SetDataDirectorySuffix:" + processName);
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Error e) {
            //兼容性处理
        }
    }

    /**
     * Screen size in pixels. It is refreshed from the display's real size and reassigned by
     * orientation in onConfigurationChanged.
     */
    private int m_width;
    private int m_height;
    /**
     * Frame position and size as fractions of the screen, set by SetFrameRatio and reapplied after
     * rotation.
     */
    private float xr, yr, wr, hr;

    /**
     * Activity received in onActivityCreated. Every UI post and dialog goes through it, so it must
     * be set before any protocol call arrives.
     */
    private Activity m_activity;

    /**
     * Single fragment instance, created lazily by getWebViewFragment and dropped after Remove so
     * that the next open builds a fresh one.
     */
    private CISWebViewFragment webviewFragment = null;
    /**
     * True when the last open with a config asked for fragment mode. Hide and show act only in
     * this mode, and close uses it to choose between fragment and activity.
     */
    private boolean m_modeFragment = false;

    /**
     * Status button frame reported to pages by GetStatusBtnPos; it stays null until
     * SetStatusBtnPos is called.
     */
    private SupplyProtocol.WebViewFrameConfig m_statusBtnConfig;

    /**
     * Creates the fragment on first use and hands it the chrome client made in onActivityCreated.
     */
    private CISWebViewFragment getWebViewFragment() {
        if (webviewFragment == null) {
            CISApplication.LogD(TAG, "getWebViewDialog is null");
            webviewFragment = new CISWebViewFragment(m_chromeClient);
        }
        CISApplication.LogD(TAG, "getWebViewFragment" + webviewFragment);
        return webviewFragment;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        this.m_activity = activity;
        refreshScreenSize();
        // The chrome client is rebuilt for each created activity; onActivityResult passes file
        // chooser results back through it.
        m_chromeClient = new CISWebChromeClient(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 文件选择结果
        if (requestCode == CISWebChromeClient.FILE_CHOOSER_REQUEST) {
            // Stays null when the chooser is cancelled or returns no data, so the chrome client
            // then receives null; otherwise it gets a one-element array.
            Uri[] results = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                Uri dataUri = data.getData();
                if (dataUri != null) {
                    results = new Uri[]{dataUri};
                }
            }
            m_chromeClient.uploadFileResult(results);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Shows the web activity again after the host resumes, if it was marked as showing.
        if (CISWebViewActivity.IsShow) {
            CISWebViewActivity.Show(activity);
        }
    }

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {
        // Only supply-category init is handled; other categories get no reply from this class.
        if (category == Defines.ProtocolCategory.Supply) {
            Log("SDKInit");
            m_activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Remote WebView debugging follows the framework's SDK debug flag.
                    WebView.setWebContentsDebuggingEnabled(CISApplication.getSDKDbg());
                }
            });
            // The success result is sent right away, without waiting for the posted task to run.
            SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.WebViewSupplementarySDKInfo.name(), true, null);
        }
    }

    @Override
    public void Receive_WebView_CacheSrc(ArrayList<String> params) {
        for (String param : params) {
            // Each name is resolved under cis_web_src in the app's external files directory; names
            // with no matching file are skipped without error.
            File file = new File(CISApplication.getApplication().getExternalFilesDir(null) + "/cis_web_src/" + param);
            CISApplication.LogD(TAG, "Receive_WebView_CacheSrc:" + file.getPath());
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    // The whole file is read into one buffer sized from its length and stored
                    // under the given name.
                    byte[] data = new byte[(int) file.length()];
                    fis.read(data);
                    WebViewCache.put(param, data);
                    fis.close();
                    CISApplication.LogD(TAG, "Receive_WebView_CacheSrc success:" + file.getPath());
                } catch (IOException e) {
                    CISApplication.LogD(TAG, "Receive_WebView_CacheSrc error:" + e.toString());
                }
            }
        }

    }

    @Override
    public void Receive_WebView_ReleaseCacheSrc() {
        // Drops every cached entry, whether it came from files or from Base64 bytes.
        WebViewCache.clear();
    }

    @Override
    public void Receive_WebView_CacheBytes(HashMap<String, String> params) {
        for (String param : params.keySet()) {
            CISApplication.LogD(TAG, "Receive_WebView_CacheBytes:" + param);
            // Values are Base64 text; the decoded bytes replace any entry already stored under the
            // same key.
            byte[] decodedBytes = Base64.decode(params.get(param), Base64.DEFAULT);
            WebViewCache.put(param, decodedBytes);
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.WebViewSupplementarySDKInfo.name());
    }

    @Override
    public void Receive_WebView_Open(final String url, HashMap params, final SupplyProtocol.WebViewFrameConfig config) {
        // Cleared before the posted open, so a non-http URL leaves no frame config and rotation is
        // ignored until the next web open.
        WebviewConfig = null;
        if (config != null) {
            if (config.contextJson != null && !config.contextJson.isEmpty()) {
                Uri httpsUri = Uri.parse(url.replace("/index.html", ""));
                String indexHtmlDir = httpsUri.getScheme() + "://" + httpsUri.getHost() + httpsUri.getPath();
                CISApplication.LogD(TAG, "Receive_WebView_Open:" + indexHtmlDir + " jsData:" + config.contextJson);
                this.CISContextJson.put(indexHtmlDir, config.contextJson);
            }
            // The mode changes only when a config is given; a null config keeps the previous mode.
            this.m_modeFragment = config.isFragment;
        }
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CISApplication.LogD(TAG, "openWebView:" + url);
                //开启webview对应弹窗，方式为activity或者fragment
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    WebviewConfig = config;
                    if (m_modeFragment) {
                        //如果有之前的弹窗，关闭
                        if (webviewFragment != null) {
                            // An existing fragment is removed and forgotten, so getWebViewFragment
                            // builds a new one for this URL.
                            webviewFragment.Remove(m_activity);
                            webviewFragment = null;
                        }
                        // Ratios are taken from the new frame so that later rotations can rescale
                        // it.
                        SetFrameRatio(config);
                        //打开webview
                        getWebViewFragment().OpenURL(m_activity, config, url);
                    } else {
                        // Activity mode closes any open web activity before opening the new URL.
                        CISWebViewActivity.Close();
                        CISWebViewActivity.OpenURL(m_activity, url);
                    }
                } else if (CISApplication.nativeImpl.CanOpenURL(url)) {
                    // Other schemes go to the native opener when it reports support; otherwise the
                    // request is ignored.
                    CISApplication.nativeImpl.OpenURL(url, false);
                }
            }
        });
    }

    @Override
    public void Receive_WebView_Hide() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding has no effect in activity mode.
                if (m_modeFragment) {
                    getWebViewFragment().hide(m_activity);
                }
            }
        });
    }

    @Override
    public void Receive_WebView_Close() {
        m_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The fragment reference is cleared after removal so that a later open creates a
                // new fragment.
                if (m_modeFragment) {
                    getWebViewFragment().Remove(m_activity);
                    webviewFragment = null;
                } else {
                    CISWebViewActivity.Close();
                }
            }
        });
    }

    @Override
    public void Receive_WebView_Show(final String url, final SupplyProtocol.WebViewFrameConfig config) {
        m_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log("show");
                // Show applies only to a fragment that is already open: both the stored and the
                // new config must be fragment frames, otherwise the call is ignored.
                if (m_modeFragment) {
                    if (WebviewConfig != null) {
                        if (WebviewConfig.isFragment && config.isFragment) {
                            WebviewConfig = config;
                            SetFrameRatio(WebviewConfig);
                            getWebViewFragment().Show(m_activity, config, url, true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void Receive_WebView_CallJS(final String params) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JS is delivered only to a visible fragment; calls in activity mode or while the
                // fragment is hidden are dropped.
                if (webviewFragment != null && webviewFragment.IsShow) {
                    webviewFragment.CallJS(params);
                }
            }
        });
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_WebView_IsSupported() {
        return SupplyProtocol.Ret_WebView_IsSupportedRet(true);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_WebView_GetScreenSize() {
        // The size is re-read on each call, so it reflects the current rotation.
        refreshScreenSize();
        return SupplyProtocol.Ret_WebView_GetScreenSizeRet(m_width, m_height);
    }

    @Override
    public void Receive_SetSDKConfig(HashMap<String, String> config) {
        // 更新config列表
        for (Map.Entry<String, String> entry : config.entrySet()
        ) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Null or empty values delete the key, because a Hashtable cannot hold null values.
            if (null == value || value.isEmpty()) {
                this.Config.remove(key);
            } else {
                this.Config.put(key, value);
            }
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKConfig(String key) {
        // Unknown keys return a null value.
        return SDKCoreProtocol.Ret_GetSDKConfigRet(
                Config.containsKey(key) ? Config.get(key) : null,
                PROTOCOL);
    }

    // web页面获取参数的回调
    public String GetCISContentJson(String url) {
        // Strips /index.html from the page URL, then returns the first stored JSON whose directory
        // key contains that text, or null when none does. When several keys match, Hashtable
        // iteration order decides which one is returned.
        String baseUrl = url;
        if (url.contains("/index.html")) {
            baseUrl = url.replace("/index.html", "");
        }
        CISApplication.LogD(TAG, "GetCISContentJson:" + baseUrl);
        //判断是否存在json ， 如果存在跟参数
        for (Map.Entry<String, String> entry : this.CISContextJson.entrySet()
        ) {
            if (entry.getKey().contains(baseUrl)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Stores decoded image bytes as downloaded_<millis>.jpg in the activity's external cache
     * directory, then hands that path to ProtocolCallSaveImage.
     */
    void SaveImageDataToTempFolder(byte[] bytes) {
        // 将byte数组写入到本地文件
        String savePath = m_activity.getExternalCacheDir().getAbsolutePath() + "/downloaded_" + System.currentTimeMillis() + ".jpg";
        CISApplication.Log(TAG, "cached Path: " + savePath);
        saveImageToTempFolder(bytes, savePath);

        ProtocolCallSaveImage(savePath);

    }

    /**
     * Dispatches an Image_SaveImage request to the image module and keeps its id, which marks a
     * save as pending for processMessage.
     */
    void ProtocolCallSaveImage(String imagePath) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create("com.gallaria.image", "Image_SaveImage");
        msg.putProperty("filePath", imagePath);
        saveMsgId = msg.MessageId;
        CISApiDispatcher.CISAPIProtocol_Receive(msg.convertToJson());
    }

    private Long saveMsgId = null;
    /**
     * Write errors are only printed; the caller carries on either way.
     */
    private void saveImageToTempFolder(byte[] bytes, String imagePath) {
        File imageFile = new File(imagePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            fos.write(bytes);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean processMessage(String method, CISApiDispatcher.CISApiMessage msg) {
        // Answers only image save replies; returning false lets other receivers handle any other
        // method.
        if (method.equals("Image_SaveImageRet")) {
            // A toast is shown only while a request is pending; the reply's id is not compared
            // with the stored one.
            if (null != saveMsgId) {
                if (msg.getProperty("result", APIResult.class).success) {
                    android.widget.Toast.makeText(m_activity, R.string.save_image_succeeded, android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    android.widget.Toast.makeText(m_activity, R.string.save_image_failed, android.widget.Toast.LENGTH_SHORT).show();
                }

                // Clearing the id means a repeated reply shows no second toast.
                saveMsgId = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Application application, Configuration newConfig) {
        // There is nothing to rescale when no web frame has been opened.
        if (null == WebviewConfig) {
            return;
        }

        CISApplication.LogD(TAG, "onConfigurationChanged");

        WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);

        // Width takes the larger or smaller side depending on orientation; for any other
        // orientation value the previous size is kept.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            m_width = Math.max(point.x, point.y);
            m_height = Math.min(point.x, point.y);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            m_width = Math.min(point.x, point.y);
            m_height = Math.max(point.x, point.y);

        }

        // Reapplies the stored ratios: with xr 0.25 and a landscape size of 2400x1080, x becomes
        // 600.
        WebviewConfig.x = m_width * xr;
        WebviewConfig.y = m_height * yr;
        WebviewConfig.width = m_width * wr;
        WebviewConfig.height = m_height * hr;

        // Only fragment mode is redrawn; activity mode just keeps the updated config.
        if (m_modeFragment) {
            getWebViewFragment().Show(m_activity, WebviewConfig, null, true);
        }
    }

    @Override
    public void onBackPressed(Activity activity) {
        super.onBackPressed(activity);
        // Back navigation is passed to a visible fragment after the default handling.
        if (m_modeFragment && webviewFragment != null && webviewFragment.IsShow) {
            webviewFragment.Back();
        }
    }

    /**
     * A null config counts as valid. Otherwise the origin must lie within the screen and the size
     * must be positive and no larger than the screen; on 1080x2400, for example, a width of 0 or
     * 1100 fails. HarmonyOS devices skip the check.
     */
    public boolean IsFrameConfigValid(SupplyProtocol.WebViewFrameConfig config) {
        if (config == null) return true;
        refreshScreenSize();
        // 特定系统不限制width/height
        if (isHarmonyOs()) return true;
        return !(config.x < 0 || config.x > m_width ||
                config.y < 0 || config.y > m_height ||
                config.width <= 0 || config.width > m_width ||
                config.height <= 0 || config.height > m_height);

    }

    /**
     * Detects HarmonyOS by calling a Huawei build class through reflection; any failure, such as
     * the class being absent on other devices, yields false.
     */
    private boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Stores the frame as fractions of the screen so onConfigurationChanged can rescale it; for
     * example, an x of 270 on a 1080-wide screen gives xr 0.25.
     */
    public void SetFrameRatio(SupplyProtocol.WebViewFrameConfig config) {
        if (null == config) return;
        refreshScreenSize();
        xr = config.x / m_width;
        yr = config.y / m_height;
        wr = config.width / m_width;
        hr = config.height / m_height;
        CISApplication.LogD(TAG, "xr:" + xr + " yr:" + yr + " wr:" + wr + " hr:" + hr);
    }

    // 回调数据至js
    public void SendJSCallback(String callback) {
        // Callbacks are forwarded only while the web activity or a visible fragment is showing.
        if (!CISWebViewActivity.IsShow) {
            if (!(null != webviewFragment && webviewFragment.IsShow)) {
                return;
            }
        }
        SupplyProtocol.Send_WebView_JSCall(callback);
    }

    /**
     * Reads the full display size in pixels, including system bars, in the current rotation.
     */
    private void refreshScreenSize() {
        WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        m_width = point.x;
        m_height = point.y;
    }

    /**
     * Shows an error or quit notice depending on isError, then hides a fragment; exceptions are
     * logged rather than thrown.
     */
    public void OnWebQuit(boolean isError) {
        try {
            int resId = (isError ? R.string.webview_error : R.string.webview_quit);
            CISApplication.LogD(TAG, "OnHttpsError:" + (WebviewConfig != null && WebviewConfig.isH5App));
            new AlertDialog.Builder(m_activity).
                    setTitle(R.string.webview_tip).setMessage(resId).
                    show();
            Receive_WebView_Hide();
        } catch (Exception e) {
            CISApplication.LogE(TAG, e);
        }
    }

    /**
     * Only the last reported position is kept.
     */
    public void SetStatusBtnPos(int x, int y, int width, int height) {
        m_statusBtnConfig = new SupplyProtocol.WebViewFrameConfig();
        m_statusBtnConfig.x = x;
        m_statusBtnConfig.y = y;
        m_statusBtnConfig.width = width;
        m_statusBtnConfig.height = height;
    }

    /**
     * Builds the JSON by hand; before any SetStatusBtnPos call it returns {}.
     */
    public String GetStatusBtnPos() {
        if (null != m_statusBtnConfig) {
            return "{\"x\":" + m_statusBtnConfig.x + ",\"y\":" + m_statusBtnConfig.y + ",\"width\":" + m_statusBtnConfig.width + ",\"height\":" + m_statusBtnConfig.height + "}";
        } else
            return "{}";
    }

    /**
     * Accepts http(s) URLs, which are downloaded off the UI thread, and data:image URLs, which are
     * decoded inline; any other string is logged and ignored.
     */
    public void TrySaveImage(String imageUrl){
        if (imageUrl.startsWith("https://") || imageUrl.startsWith("http://")) {
            // 启动一个新的线程去下载图片
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(imageUrl);
                        // Each download goes to a new timestamped file in the external cache
                        // directory.
                        String savePath = m_activity.getExternalCacheDir().getAbsolutePath() + "/downloaded_" + System.currentTimeMillis() + ".jpg";
                        FileOutputStream fos = new FileOutputStream(savePath);
                        // 通过 InputStream 获取图片数据
                        // fos is closed here too when the download fails midway.
                        try (fos; InputStream inputStream = url.openStream()) {
                            int bytesRead;
                            byte[] buffer = new byte[1024];
                            // Copies in 1 KB chunks until read returns -1 at the end of the
                            // stream.
                            while (-1 != (bytesRead = inputStream.read(buffer))) {
                                fos.write(buffer, 0, bytesRead);
                            }
                        }

                        // The save request is posted back to the UI thread once the file is
                        // complete; if any exception occurs, nothing is sent.
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Instance.ProtocolCallSaveImage(savePath);
                            }
                        });

                    } catch (Exception e) {
                        CISApplication.LogE(TAG, "Get data from " + imageUrl + " failed.", e);
                    }
                }
            }).start();
        }else if (imageUrl.startsWith("data:image")){
            int delimiterIndex = imageUrl.indexOf("base64,");
            // Everything after the marker is the payload, so data:image/png;base64,<data> yields
            // <data>.
            String base64Data = imageUrl.substring(delimiterIndex + 7); // "base64,"的长度为7
            byte[] bytes = DecodeAsBase64Data(base64Data.getBytes(StandardCharsets.UTF_8));
            // Data that cannot be decoded ends the save silently, after DecodeAsBase64Data has
            // logged it.
            if (bytes == null)
                return;
            Instance.SaveImageDataToTempFolder(bytes);
        }else {
            CISApplication.LogE(TAG, "Unknown Data Type");
        }
    }

    /**
     * Uses java.util.Base64 on API 26 and later and the Android Base64 class before that;
     * malformed input returns null.
     */
    public byte[] DecodeAsBase64Data(final byte[] base64Data) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return java.util.Base64.getDecoder().decode(base64Data);
            } else {
                return Base64.decode(base64Data, Base64.DEFAULT);
            }
        } catch (Exception e) {
            CISApplication.LogE(TAG, "DecodeAsBase64Data", e);
            return null;
        }
    }

    // get webview Is open
    public boolean IsAnyWebviewOpen(){
        // True when either the web activity or a visible fragment is showing; a hidden fragment
        // does not count.
        if (CISWebViewActivity.IsShow) {
            return true;
        }
        return (null != webviewFragment && webviewFragment.IsShow);
    }
}
