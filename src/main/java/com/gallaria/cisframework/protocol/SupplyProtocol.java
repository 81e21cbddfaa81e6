/*
 * Routes messages for supplementary SDKs from CISApiDispatcher to the SDK registered under the
 * message's protocol name, and builds the replies and events those SDKs send back.
 * RegisterProtocol puts an SDK into the static SDKProtocolDict and registers the one shared
 * SupplyProtocol instance in the Supply category. processMessage handles SDKInit_Supply itself,
 * then hands every message to Dispatch_Message, which tries each optional interface the SDK
 * implements. processMessageCall handles GetSDKId and otherwise asks Dispatch_MessageCall for the
 * first non-null reply. SDKs answer through the static Send_ helpers, which post new messages, and
 * the Ret_ helpers, which build a "ret" reply to return from a call, all under PROTOCOL.
 */
package com.gallaria.cisframework.protocol;

import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Single receiver shared by every supplementary SDK (screen fit, location, device ids, web view,
 * image) registered through RegisterProtocol; it picks the SDK from SDKProtocolDict by
 * __msg.Protocol on each message.
 */
public final class SupplyProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Every Send_ and Ret_ message below is created under this protocol name, not under the name
     * the SDK was registered with.
     */
    public static String PROTOCOL = "com.gallaria.supply";
    /**
     * Created lazily by GetInstance; every protocol name registered here maps to this same
     * receiver, so the SDK is chosen per message and not per object.
     */
    private static SupplyProtocol instance = null;

    /**
     * Only RegisterProtocol calls it, so the instance exists from the first supplementary SDK
     * registration onward and is reused after that.
     */
    private static SupplyProtocol GetInstance() {
        if(instance == null) {
            instance = new SupplyProtocol();
        }
        return instance;
    }

    /**
     * Uses the fixed tag CISSupply, while failures in processMessage and processMessageCall are
     * logged under the message's protocol name instead.
     */
    public void Log(String msg) {
        Log.d("CISSupply", msg);
    }

//补充SDK
    protected static HashMap<String, ISupplyProtocol> SDKProtocolDict = new HashMap<String, ISupplyProtocol>();

    //补充SDK需实现的基础协议
    public interface ISupplyProtocol {
        /// 初始化
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);
        /**
         * Part of the base interface, so every registered SDK must answer GetSDKId;
         * processMessageCall returns this reply unchanged, and Ret_GetSDKIdRet builds one.
         */
        CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
    }

    /// 注册协议
    public static void RegisterProtocol(String protocolName, ISupplyProtocol protocol) {
        // Stored before RegistReceiver so a message routed to the new name already finds its SDK;
        // registering the same name again replaces the earlier SDK.
        SDKProtocolDict.put(protocolName, protocol);
        CISApplication.Log("CIS", "Supply regist:" + protocol);
        // The dispatcher holds the shared SupplyProtocol tagged with the Supply category, not the
        // SDK object itself.
        CISApiDispatcher.RegistReceiver(protocolName, SupplyProtocol.GetInstance(),
                new Defines.ProtocolCategory[]{Defines.ProtocolCategory.Supply});
    }

    /**
     * Path for messages with no return value; calls that need a reply go through
     * processMessageCall.
     */
    @Override
    public void processMessage(String method, CISApiDispatcher.CISApiMessage __msg) {
        // The try also covers Dispatch_Message, so an exception from any optional Receive_ method
        // is logged here and not passed back to CISApiDispatcher.
        try {
            // Only SDKInit_Supply is handled directly, and the SDK is looked up inside that case,
            // so another method with no registered SDK reaches Dispatch_Message without throwing
            // and simply returns false.
            switch (method) {
                case "SDKInit_Supply":
                    {
                        HashMap data  = __msg.getProperty("data", HashMap.class);
                        // category is read as an integer and converted to the enum; whatever
                        // fromInteger returns for an unknown code goes to the SDK unchecked.
                        Defines.ProtocolCategory category  = Defines.ProtocolCategory.fromInteger(__msg.getPropertyInt("category"));
                        // With no SDK under this name the lookup is null and the call throws
                        // NullPointerException, which the catch below logs and swallows.
                        SDKProtocolDict.get(__msg.Protocol).Receive_SDKInit(data, category);
                        break;
                    }
                default: break;
            }
            // Called for every method, including SDKInit_Supply; its boolean result is ignored, so
            // the sender gets no sign of whether any interface handled the message.
            this.Dispatch_Message(method, __msg);
        } catch (Exception e) {
            // The exception is logged and printed, and nothing is rethrown.
            Log.e(__msg.Protocol, "ProcessMsg - "+method+"\n " + e);
            e.printStackTrace();
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage __msg) {
        try {
            switch (method)
            {
                // Same integer-to-enum conversion as in SDKInit_Supply.
                case "GetSDKId":
                    {
                        Defines.ProtocolCategory category  = Defines.ProtocolCategory.fromInteger(__msg.getPropertyInt("category"));
                        // A missing SDK throws on this null lookup, and the catch below turns that
                        // into a null reply.
                        return SDKProtocolDict.get(__msg.Protocol).Receive_GetSDKId(category);
                    }
                default: break;
            }
            // Any other call goes to the optional interfaces; null from there means no interface
            // recognised the method.
            return this.Dispatch_MessageCall(method, __msg);
        } catch (Exception e) {
            Log.e(__msg.Protocol, "ProcessMsg - "+method+"\n " + e);
            e.printStackTrace();
            // Callers get null both when a call is unknown and when it failed, so the two cases
            // look the same to them.
            return null;
        }
    }

    ///
    /// SDK 初始化回调
    public static void Send_SDKInitResult(String sdkId,boolean success,HashMap extra) {
        // sdkId and extra are left out when null, while success is always written.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKInitResult");
        if(sdkId != null) {
            msg.putProperty("sdkId", sdkId);
        }
        msg.putProperty("success", success);
        if(extra != null) {
            msg.putProperty("extra", extra);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    ///
    /// 获取SDKId
    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
        // Every reply builder in this class uses the fixed method name "ret"; a null id omits the
        // "id" key rather than storing null.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if(id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }

    /**
     * Tries each optional interface the SDK implements, in the order below; each returns false
     * after handling a method, so every later one is still tried.
     */
    public boolean Dispatch_Message(String method, CISApiDispatcher.CISApiMessage __msg) {
        ISupplyProtocol sdk = SDKProtocolDict.get(__msg.Protocol);
        // With no SDK under this name, no optional interface is tried.
        if(sdk == null) {
            return false;
        }
        // Order is config, screen fit, location, web view, image; ISupplyMSAAndroidIdsProtocol has
        // only calls, so it appears in Dispatch_MessageCall and not here.
        if(SupplyProtocol.Dispatch_ISDKConfigProtocol(sdk, __msg)) {
            return true;
        }
        if(SupplyProtocol.Dispatch_ISupplyAndroidScreenFitProtocol(sdk, __msg)) {
            return true;
        }
        if(SupplyProtocol.Dispatch_ISupplyLocationProtocol(sdk, __msg)) {
            return true;
        }
        if(SupplyProtocol.Dispatch_ISupplyWebViewProtocol(sdk, __msg)) {
            return true;
        }
        if(SupplyProtocol.Dispatch_ISupplyImageProtocol(sdk, __msg)) {
            return true;
        }
        return false;
    }

    /**
     * The first non-null reply of the optional interfaces the SDK implements, in the order below.
     */
    public CISApiDispatcher.CISApiMessage Dispatch_MessageCall(String method, CISApiDispatcher.CISApiMessage __msg) {
        // Same lookup as Dispatch_Message; each DispatchCall_ helper returns null when the SDK
        // lacks its interface or the method is not one of that interface's calls.
        ISupplyProtocol sdk = SDKProtocolDict.get(__msg.Protocol);
        if(sdk == null) {
            return null;
        }
        // Order is config, screen fit, location, device ids, web view; ISupplyImageProtocol has no
        // calls, so it is absent. The call names of these five interfaces are all different, so
        // for a given method at most one helper can answer.
        CISApiDispatcher.CISApiMessage msg1= SupplyProtocol.DispatchCall_ISDKConfigProtocol(sdk, __msg);
        if(msg1 != null) {
            return msg1;
        }
        CISApiDispatcher.CISApiMessage msg2= SupplyProtocol.DispatchCall_ISupplyAndroidScreenFitProtocol(sdk, __msg);
        if(msg2 != null) {
            return msg2;
        }
        CISApiDispatcher.CISApiMessage msg3= SupplyProtocol.DispatchCall_ISupplyLocationProtocol(sdk, __msg);
        if(msg3 != null) {
            return msg3;
        }
        CISApiDispatcher.CISApiMessage msg4= SupplyProtocol.DispatchCall_ISupplyMSAAndroidIdsProtocol(sdk, __msg);
        if(msg4 != null) {
            return msg4;
        }
        CISApiDispatcher.CISApiMessage msg5= SupplyProtocol.DispatchCall_ISupplyWebViewProtocol(sdk, __msg);
        if(msg5 != null) {
            return msg5;
        }
        // No interface matched, so processMessageCall returns null as the reply.
        return null;
    }

    ///
    /// SetSDKConfig / GetSDKConfig
    public interface ISDKConfigProtocol extends ISupplyProtocol {
        /// 设置SDK配置
        void Receive_SetSDKConfig(HashMap<String,String> config);
        /// 获取SDK配置
        CISApiDispatcher.CISApiMessage Receive_GetSDKConfig(String key);
    }

    /**
     * Returns false even after SetSDKConfig, so Dispatch_Message keeps trying the later helpers,
     * which do not handle that method.
     */
    private static boolean Dispatch_ISDKConfigProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISDKConfigProtocol)) return false;
        ISDKConfigProtocol otherSdk = (ISDKConfigProtocol)sdk;
        switch(__msg.Method) {
            case "SetSDKConfig":
                {
                    // The TypeToken keeps the String-to-String types so Receive_SetSDKConfig gets
                    // a typed map rather than a raw one.
                    HashMap<String,String> config = __msg.getProperty("config", new TypeToken<HashMap<String,String>>(){}.getType());
                    otherSdk.Receive_SetSDKConfig(config);
                    return false;
                }
        }
        return false;
    }

    private static CISApiDispatcher.CISApiMessage DispatchCall_ISDKConfigProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISDKConfigProtocol)) return null;
        ISDKConfigProtocol otherSdk = (ISDKConfigProtocol)sdk;
        switch(__msg.Method) {
            case "GetSDKConfig":
                {
                    // The SDK's reply can be built with SDKCoreProtocol.Ret_GetSDKConfigRet, which
                    // carries the value and the name of the SDK protocol that supplied it.
                    String key  = __msg.getPropertyString("key");
                    return otherSdk.Receive_GetSDKConfig(key);
                }
        }
        return null;
    }

    ///
    /// 全屏适配
    public interface ISupplyAndroidScreenFitProtocol extends ISupplyProtocol {
        /// 设置是否全屏（使用刘海区域）
        void Receive_ScreenFit_SetFullScreen(boolean bFullScreen);
        /// 是否全屏
        CISApiDispatcher.CISApiMessage Receive_ScreenFit_GetFullScreenState();
        /// 状态栏高度（像素）
        CISApiDispatcher.CISApiMessage Receive_ScreenFit_GetStatusHeight();
        /// 刘海高度（像素）
        CISApiDispatcher.CISApiMessage Receive_ScreenFit_GetNotchHeight();
    }
    /**
     * Reply to ScreenFit_GetFullScreenState, stored under "isFullScreen" and always present.
     */
    public static CISApiDispatcher.CISApiMessage Ret_ScreenFit_GetFullScreenStateRet(boolean isFullScreen) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("isFullScreen", isFullScreen);
        return msg;
    }
    /**
     * The status bar and notch replies both use the "height" key, so a reply's meaning comes only
     * from the call it answers.
     */
    public static CISApiDispatcher.CISApiMessage Ret_ScreenFit_GetStatusHeightRet(int height) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("height", height);
        return msg;
    }
    public static CISApiDispatcher.CISApiMessage Ret_ScreenFit_GetNotchHeightRet(int height) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("height", height);
        return msg;
    }

    private static boolean Dispatch_ISupplyAndroidScreenFitProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISupplyAndroidScreenFitProtocol)) return false;
        ISupplyAndroidScreenFitProtocol otherSdk = (ISupplyAndroidScreenFitProtocol)sdk;
        // ScreenFit_SetFullScreen is the only message; the three getters are calls, handled in the
        // DispatchCall_ helper below.
        switch(__msg.Method) {
            case "ScreenFit_SetFullScreen":
                {
                    boolean bFullScreen  = __msg.getPropertyBool("bFullScreen");
                    otherSdk.Receive_ScreenFit_SetFullScreen(bFullScreen);
                    return false;
                }
        }
        return false;
    }

    private static CISApiDispatcher.CISApiMessage DispatchCall_ISupplyAndroidScreenFitProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISupplyAndroidScreenFitProtocol)) return null;
        ISupplyAndroidScreenFitProtocol otherSdk = (ISupplyAndroidScreenFitProtocol)sdk;
        // Each getter maps one-to-one to a Receive_ method whose reply is returned unchanged.
        switch(__msg.Method) {
            case "ScreenFit_GetFullScreenState":
                return otherSdk.Receive_ScreenFit_GetFullScreenState();
            case "ScreenFit_GetStatusHeight":
                return otherSdk.Receive_ScreenFit_GetStatusHeight();
            case "ScreenFit_GetNotchHeight":
                return otherSdk.Receive_ScreenFit_GetNotchHeight();
        }
        return null;
    }

    ///
    /// 定位（状态码见 Defines.LocationQueryStatus）
    public interface ISupplyLocationProtocol extends ISupplyProtocol {
        /**
         * A call, so the SDK answers at once, e.g. with Ret_Location_InitLocationRet.
         */
        CISApiDispatcher.CISApiMessage Receive_Location_InitLocation();
        /// 结果由 Location_RequestLocationRet 返回
        void Receive_Location_RequestLocation();
        /**
         * Also a call; Ret_Location_GetTelephonyCountryCodeRet builds its reply.
         */
        CISApiDispatcher.CISApiMessage Receive_Location_GetTelephonyCountryCode();
    }
    /**
     * Reply to Location_InitLocation that carries only the success flag.
     */
    public static CISApiDispatcher.CISApiMessage Ret_Location_InitLocationRet(boolean success) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("success", success);
        return msg;
    }
    /**
     * Sent later as a separate message rather than returned, since Location_RequestLocation is a
     * message with no reply. Unlike Send_SDKInitResult, every field is put with no null checks,
     * and status is the Defines.LocationQueryStatus enum itself, not an int.
     */
    public static void Send_Location_RequestLocationRet(Defines.LocationQueryStatus status, String countryCode, String locality, String subLocality, double longitude, double latitude) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "Location_RequestLocationRet");
        msg.putProperty("status", status);
        msg.putProperty("countryCode", countryCode);
        msg.putProperty("locality", locality);
        msg.putProperty("subLocality", subLocality);
        msg.putProperty("longitude", longitude);
        msg.putProperty("latitude", latitude);
        CISApiDispatcher.SendMessage(msg);
    }
    /**
     * Reply to Location_GetTelephonyCountryCode; as in the request reply, countryCode is put even
     * when null.
     */
    public static CISApiDispatcher.CISApiMessage Ret_Location_GetTelephonyCountryCodeRet(Defines.LocationQueryStatus status, String countryCode) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("status", status);
        msg.putProperty("countryCode", countryCode);
        return msg;
    }

    private static boolean Dispatch_ISupplyLocationProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISupplyLocationProtocol)) return false;
        ISupplyLocationProtocol otherSdk = (ISupplyLocationProtocol)sdk;
        // Location_RequestLocation is the only message here; InitLocation and
        // GetTelephonyCountryCode are calls.
        switch(__msg.Method) {
            case "Location_RequestLocation":
                {
                    otherSdk.Receive_Location_RequestLocation();
                    return false;
                }
        }
        return false;
    }

    private static CISApiDispatcher.CISApiMessage DispatchCall_ISupplyLocationProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISupplyLocationProtocol)) return null;
        ISupplyLocationProtocol otherSdk = (ISupplyLocationProtocol)sdk;
        switch(__msg.Method) {
            case "Location_InitLocation":
                return otherSdk.Receive_Location_InitLocation();
            case "Location_GetTelephonyCountryCode":
                return otherSdk.Receive_Location_GetTelephonyCountryCode();
        }
        return null;
    }

    ///
    /// 移动安全联盟设备标识 OAID / VAID / AAID
    public interface ISupplyMSAAndroidIdsProtocol extends ISupplyProtocol {
        CISApiDispatcher.CISApiMessage Receive_GetOAID();
        CISApiDispatcher.CISApiMessage Receive_GetVAID();
        CISApiDispatcher.CISApiMessage Receive_GetAAID();
    }
    /**
     * The three id replies share one shape, an APIResult<String> under "result", and differ only
     * in the call they answer.
     */
    public static CISApiDispatcher.CISApiMessage Ret_GetOAIDRet(APIResult<String> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }
    public static CISApiDispatcher.CISApiMessage Ret_GetVAIDRet(APIResult<String> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }
    public static CISApiDispatcher.CISApiMessage Ret_GetAAIDRet(APIResult<String> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }

    /**
     * This interface has no messages, so Dispatch_Message has no helper for it.
     */
    private static CISApiDispatcher.CISApiMessage DispatchCall_ISupplyMSAAndroidIdsProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISupplyMSAAndroidIdsProtocol)) return null;
        ISupplyMSAAndroidIdsProtocol otherSdk = (ISupplyMSAAndroidIdsProtocol)sdk;
        switch(__msg.Method) {
            case "GetOAID":
                return otherSdk.Receive_GetOAID();
            case "GetVAID":
                return otherSdk.Receive_GetVAID();
            case "GetAAID":
                return otherSdk.Receive_GetAAID();
        }
        return null;
    }

    ///
    /// 网页窗口位置与大小（像素），以及显示方式
    public static class WebViewFrameConfig {
        /**
         * Filled from the "config" property by getProperty in the WebView_Open and WebView_Show
         * cases.
         */
        public float x;
        public float y;
        public float width;
        public float height;
        /// true: 以 Fragment 显示在游戏之上；false: 单独的 Activity
        public boolean isFragment;
        public boolean isH5App;
        public boolean showLoading;
        /// 背景色，如 "#80000000"
        public String bgColor;
        /// 交给页面的上下文 JSON
        public String contextJson;
    }
    public interface ISupplyWebViewProtocol extends ISupplyProtocol {
        void Receive_WebView_Open(String url, HashMap params, WebViewFrameConfig config);
        void Receive_WebView_Show(String url, WebViewFrameConfig config);
        void Receive_WebView_Hide();
        void Receive_WebView_Close();
        void Receive_WebView_CallJS(String params);
        void Receive_WebView_CacheSrc(ArrayList<String> params);
        void Receive_WebView_CacheBytes(HashMap<String,String> params);
        void Receive_WebView_ReleaseCacheSrc();
        CISApiDispatcher.CISApiMessage Receive_WebView_IsSupported();
        CISApiDispatcher.CISApiMessage Receive_WebView_GetScreenSize();
    }
    /**
     * Reply to WebView_IsSupported under the key "supported".
     */
    public static CISApiDispatcher.CISApiMessage Ret_WebView_IsSupportedRet(boolean supported) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("supported", supported);
        return msg;
    }
    /**
     * Reply to WebView_GetScreenSize, with width and height as ints under separate keys.
     */
    public static CISApiDispatcher.CISApiMessage Ret_WebView_GetScreenSizeRet(int width, int height) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("width", width);
        msg.putProperty("height", height);
        return msg;
    }
    /// 页面调用游戏
    public static void Send_WebView_JSCall(String callback) {
        // The callback string is left out when null, so the receiver sees no "callback" key rather
        // than a null value.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "WebView_JSCall");
        if(callback != null) {
            msg.putProperty("callback", callback);
        }
        CISApiDispatcher.SendMessage(msg);
    }
    public static void Send_WebView_OnClose(HashMap extra) {
        // extra is left out when null, as in Send_SDKInitResult.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "WebView_OnClose");
        if(extra != null) {
            msg.putProperty("extra", extra);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    private static boolean Dispatch_ISupplyWebViewProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISupplyWebViewProtocol)) return false;
        ISupplyWebViewProtocol otherSdk = (ISupplyWebViewProtocol)sdk;
        // All eight web view messages return false after being handled, like the other helpers, so
        // Dispatch_Message goes on to try the image helper.
        switch(__msg.Method) {
            case "WebView_Open":
                {
                    // WebView_Open reads url, params and config; WebView_Show below reads the same
                    // url and config but no params.
                    String url  = __msg.getPropertyString("url");
                    HashMap params  = __msg.getProperty("params", HashMap.class);
                    WebViewFrameConfig config  = __msg.getProperty("config", WebViewFrameConfig.class);
                    otherSdk.Receive_WebView_Open(url, params, config);
                    return false;
                }
            case "WebView_Show":
                {
                    String url  = __msg.getPropertyString("url");
                    WebViewFrameConfig config  = __msg.getProperty("config", WebViewFrameConfig.class);
                    otherSdk.Receive_WebView_Show(url, config);
                    return false;
                }
            case "WebView_Hide":
                {
                    otherSdk.Receive_WebView_Hide();
                    return false;
                }
            case "WebView_Close":
                {
                    otherSdk.Receive_WebView_Close();
                    return false;
                }
            case "WebView_CallJS":
                {
                    // CallJS reads "params" as one string, while CacheSrc below reads the same key
                    // as a string list and CacheBytes as a String-to-String map.
                    String params  = __msg.getPropertyString("params");
                    otherSdk.Receive_WebView_CallJS(params);
                    return false;
                }
            case "WebView_CacheSrc":
                {
                    // The TypeToken keeps the String element type of the list.
                    ArrayList<String> params = __msg.getProperty("params", new TypeToken<ArrayList<String>>(){}.getType());
                    otherSdk.Receive_WebView_CacheSrc(params);
                    return false;
                }
            case "WebView_CacheBytes":
                {
                    HashMap<String,String> params = __msg.getProperty("params", new TypeToken<HashMap<String,String>>(){}.getType());
                    otherSdk.Receive_WebView_CacheBytes(params);
                    return false;
                }
            case "WebView_ReleaseCacheSrc":
                {
                    otherSdk.Receive_WebView_ReleaseCacheSrc();
                    return false;
                }
        }
        return false;
    }

    private static CISApiDispatcher.CISApiMessage DispatchCall_ISupplyWebViewProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISupplyWebViewProtocol)) return null;
        ISupplyWebViewProtocol otherSdk = (ISupplyWebViewProtocol)sdk;
        // Only these two web view methods are calls; the open, show, hide, close, script and cache
        // methods are messages handled above.
        switch(__msg.Method) {
            case "WebView_IsSupported":
                return otherSdk.Receive_WebView_IsSupported();
            case "WebView_GetScreenSize":
                return otherSdk.Receive_WebView_GetScreenSize();
        }
        return null;
    }

    ///
    /// 图片：保存到相册、录屏（结果由各 ...Ret 消息返回）
    public interface ISupplyImageProtocol extends ISupplyProtocol {
        void Receive_Image_SaveImage(String filePath);
        /**
         * Screen recording takes size, density, frame rate, rotation, output path and a tips
         * string in that order.
         */
        void Receive_Image_StartScreenRecord(int width, int height, int dpi, int fps, int displayRotation, String path, String tips);
        void Receive_Image_PauseScreenRecord();
        void Receive_Image_ResumeScreenRecord();
        void Receive_Image_StopScreenRecord();
    }
    /**
     * The save and start results carry no typed data, while the stop result carries the
     * recording's file path as a string.
     */
    public static void Send_Image_SaveImageRet(APIResult result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "Image_SaveImageRet");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }
    public static void Send_Image_StartScreenRecordRet(APIResult result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "Image_StartScreenRecordRet");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }
    /// result.data: 录屏文件路径
    public static void Send_Image_StopScreenRecordRet(APIResult<String> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "Image_StopScreenRecordRet");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    private static boolean Dispatch_ISupplyImageProtocol(ISupplyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISupplyImageProtocol)) return false;
        ISupplyImageProtocol otherSdk = (ISupplyImageProtocol)sdk;
        // All five image methods are messages; their results come back later through the
        // Send_Image_ helpers, so this interface has no call helper.
        switch(__msg.Method) {
            case "Image_SaveImage":
                {
                    String filePath  = __msg.getPropertyString("filePath");
                    otherSdk.Receive_Image_SaveImage(filePath);
                    return false;
                }
            case "Image_StartScreenRecord":
                {
                    // The seven properties are read in the same order as the Receive_ method's
                    // parameters.
                    otherSdk.Receive_Image_StartScreenRecord(__msg.getPropertyInt("width"), __msg.getPropertyInt("height"),
                            __msg.getPropertyInt("dpi"), __msg.getPropertyInt("fps"), __msg.getPropertyInt("displayRotation"),
                            __msg.getPropertyString("path"), __msg.getPropertyString("tips"));
                    return false;
                }
            case "Image_PauseScreenRecord":
                {
                    otherSdk.Receive_Image_PauseScreenRecord();
                    return false;
                }
            case "Image_ResumeScreenRecord":
                {
                    otherSdk.Receive_Image_ResumeScreenRecord();
                    return false;
                }
            case "Image_StopScreenRecord":
                {
                    otherSdk.Receive_Image_StopScreenRecord();
                    return false;
                }
        }
        // The image helper is tried last, so its false becomes Dispatch_Message's false.
        return false;
    }

    /**
     * The SDK ids travel by name (Send_SDKInitResult, Ret_GetSDKIdRet); the codes are fixed so
     * that fromInteger stays in step with them.
     */
    public enum SupplementarySDKEnum {
        /**
         * Codes run 0 to 4 in declaration order.
         */
        AndroidScreenFitSupplementarySDKInfo(0),
        LocationSupplementarySDKInfo(1),
        MSAAndroidIdsSDKInfo(2),
        WebViewSupplementarySDKInfo(3),
        ImageSupplementarySDKInfo(4),
        ;
        private final int value;

        public int getValue(){ return value; }

        private SupplementarySDKEnum(int value) {
            this.value = value;
        }

        /**
         * For example, fromInteger(3) gives WebViewSupplementarySDKInfo, while 5 or -1 gives null.
         */
        public static SupplementarySDKEnum fromInteger(int i) {
            switch (i) {
                case 0: return AndroidScreenFitSupplementarySDKInfo;
                case 1: return LocationSupplementarySDKInfo;
                case 2: return MSAAndroidIdsSDKInfo;
                case 3: return WebViewSupplementarySDKInfo;
                case 4: return ImageSupplementarySDKInfo;
            }
            return null;
        }
    }
}
