/*
 * Routes login messages between CISApiDispatcher and pluggable login SDK implementations, and
 * builds the messages those SDKs send back. SDKs sit in a static map keyed by protocol name.
 * Registering one also hooks a single shared LoginProtocol into the dispatcher, and that instance
 * picks the SDK by each message's Protocol field. processMessage serves one-way messages and
 * processMessageCall serves calls that need a reply; both handle core methods, then pass the
 * message down a fixed chain of optional extension interfaces. Send_ methods push events out
 * through CISApiDispatcher.SendMessage; Ret_ methods build replies for SDK call handlers to
 * return. An SDK must be registered before its messages arrive.
 */
package com.gallaria.cisframework.protocol;

import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Acts as the dispatcher-facing receiver for every registered login SDK name. It holds no per-SDK
 * state itself and resolves the target SDK from the static map on each message.
 */
public final class LoginProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Protocol name stamped on every outgoing message created by the Send_ and Ret_ builders
     * below, as opposed to the per-SDK names used for incoming routing.
     */
    public static String PROTOCOL = "com.gallaria.login";
    /**
     * Created lazily on the first registration; every later RegisterProtocol call passes this same
     * object to the dispatcher.
     */
    private static LoginProtocol instance = null;
    private static LoginProtocol GetInstance() {
        if(instance == null) {
            instance = new LoginProtocol();
        }
        return instance;
    }

    /**
     * Writes a debug line under the fixed tag CISLogin, unlike the catch blocks below, which log
     * errors under the message's protocol name.
     */
    public void Log(String msg) {
        Log.d("CISLogin", msg);
    }

//登录SDK
    protected static HashMap<String, ILoginProtocol> SDKProtocolDict = new HashMap<String, ILoginProtocol>();
    
    //登录SDK需实现的基础协议
    public interface ILoginProtocol {
        /// 初始化
        /// param data 公共配置
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);
        /// 登录请求
        /// param extra SDK拓展配置
        void Receive_LoginRequest(HashMap extra);
        
        /// 注销
        void Receive_Logout();
        /**
         * Returns the reply message directly; Ret_GetSDKIdRet builds one with the id under the key
         * "id".
         */
        CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
    }

    /// 注册协议
    public static void RegisterProtocol(String protocolName, ILoginProtocol protocol) {
        // A second registration under the same name replaces the earlier SDK in the map, so later
        // messages for that name reach only the newest one.
        SDKProtocolDict.put(protocolName, protocol);
        CISApplication.Log("CIS", "Login regist:" + protocol);
        // The dispatcher is told to deliver messages for this name to the shared instance, tagged
        // with the single Login category.
        CISApiDispatcher.RegistReceiver(protocolName, LoginProtocol.GetInstance(),
                new Defines.ProtocolCategory[]{Defines.ProtocolCategory.Login});
    }
    

    ///
    /// Manager类消息 接收协议
    @Override
    public void processMessage(String method, CISApiDispatcher.CISApiMessage __msg) {
        // Any exception, including the NullPointerException raised when no SDK is registered under
        // __msg.Protocol, is caught and logged here, so failures never reach the dispatcher.
        try {
            switch (method) {
                case "SDKInit_Login":
                    {
                        // Read as a raw HashMap, so keys and values carry no generic type checks.
                        HashMap data  = __msg.getProperty("data", HashMap.class);
                        // The category travels as an integer property and is turned back into the
                        // enum before reaching the SDK.
                        Defines.ProtocolCategory category  = Defines.ProtocolCategory.fromInteger(__msg.getPropertyInt("category"));
                        // No null check on the lookup: an unregistered protocol name throws here
                        // and ends up in the catch block.
                        SDKProtocolDict.get(__msg.Protocol).Receive_SDKInit(data, category);
                        break;
                    }
                case "LoginRequest":
                    {
                        HashMap extra  = __msg.getProperty("extra", HashMap.class);
                        SDKProtocolDict.get(__msg.Protocol).Receive_LoginRequest(extra);
                        break;
                    }
                case "Logout":
                    {
                        SDKProtocolDict.get(__msg.Protocol).Receive_Logout();
                        break;
                    }
                // Unknown method names skip the core handlers and go straight to the extension
                // chain below.
                default: break;
            }
            // Runs for every method, the three core ones included, so an extension handler may
            // also see a core message; the boolean it returns is ignored.
            this.Dispatch_Message(method, __msg);
        } catch (Exception e) {
            Log.e(__msg.Protocol, "ProcessMsg - "+method+"\n " + e);
            e.printStackTrace();
        }
    }
    
    ///
    /// Manager类消息 调用类接收协议
    // 获取SDKId
    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage __msg) {
        // Returns the SDK's reply, or null when the SDK is missing, no handler matches the method,
        // or any step throws.
        try {
            switch (method)
            {
                case "GetSDKId":
                    {
                        Defines.ProtocolCategory category  = Defines.ProtocolCategory.fromInteger(__msg.getPropertyInt("category"));
                        // Returns at once, so a GetSDKId call never reaches the extension chain.
                        return SDKProtocolDict.get(__msg.Protocol).Receive_GetSDKId(category);
                    }
                default: break;
            }
            // Any other method is offered to the optional extensions, whose first non-null reply
            // becomes the answer.
            return this.Dispatch_MessageCall(method, __msg);
        } catch (Exception e) {
            Log.e(__msg.Protocol, "ProcessMsg - "+method+"\n " + e);
            e.printStackTrace();
            // A failed call yields null, the same result as an unhandled method, so the caller
            // cannot tell the two apart.
            return null;
        }
        
    }
    
    ///
    /// SDK 初始化回调
    public static void Send_SDKInitResult(String sdkId,boolean success,HashMap extra) {
        // Both sdkId and extra are optional and are left out of the message when null, while
        // success is always present.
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
    /// 登录请求结果
    public static  class CISLoginUserData {
        /// 用户ID
        public String userid;
        /// 用于唯一认证的Token
        public String token;
        /// 用于游戏显示的用户名
        public String username;
        /**
         * Like the other fields here, ptype, provider and email are plain strings filled in by the
         * SDK and carried to the receiver unchanged.
         */
        public String ptype;
        public String provider;
        public String email;
        /// 额外字段
        public HashMap extra;
    }
    public static void Send_LoginRequestResult(APIResult<CISLoginUserData> data) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "LoginRequestResult");
        // Unlike the other Send_ methods, data is put without a null check.
        msg.putProperty("data", data);
        CISApiDispatcher.SendMessage(msg);
    }
    
    ///
    /// 获取SDKId
    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
        // Every Ret_ builder uses the method name "ret"; the replies differ only in their property
        // key, here "id".
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if(id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }
    

    /**
     * Offers the message to each optional extension in a fixed order: config, login, real-name,
     * event, auto-login. Every helper returns false even after it handles a method, so every
     * extension the SDK implements is tried and the result is false in all cases. The helpers
     * switch on __msg.Method, not on the method argument.
     */
    public boolean Dispatch_Message(String method, CISApiDispatcher.CISApiMessage __msg) {
        ILoginProtocol sdk = SDKProtocolDict.get(__msg.Protocol);
        if(sdk == null) {
            return false;

        }
        if(LoginProtocol.Dispatch_ISDKConfigProtocol(sdk, __msg)) {
            return true;

        }
        if(LoginProtocol.Dispatch_ILoginExtProtocol(sdk, __msg)) {
            return true;

        }
        if(LoginProtocol.Dispatch_IRealNameExtProtocol(sdk, __msg)) {
            return true;

        }
        if(LoginProtocol.Dispatch_ISDKEventExtProtocol(sdk, __msg)) {
            return true;

        }
        if(LoginProtocol.Dispatch_IAutoLoginExtProtocol(sdk, __msg)) {
            return true;

        }
        return false;
        

    }
    /**
     * Tries the same five extensions in the same order and returns the first non-null reply.
     * Example: with GetAutoLoginUserData and an SDK implementing ILoginExtProtocol and
     * IAutoLoginExtProtocol, the config helper returns null on its type check, the login helper
     * finds no matching case, the real-name and event helpers fail their type checks, and the
     * auto-login helper supplies the reply.
     */
    public CISApiDispatcher.CISApiMessage Dispatch_MessageCall(String method, CISApiDispatcher.CISApiMessage __msg) {
        ILoginProtocol sdk = SDKProtocolDict.get(__msg.Protocol);
        if(sdk == null) {
            return null;

        }
        CISApiDispatcher.CISApiMessage msg1= LoginProtocol.DispatchCall_ISDKConfigProtocol(sdk, __msg);
        if(msg1 != null) {
            return msg1;

        }
        CISApiDispatcher.CISApiMessage msg2= LoginProtocol.DispatchCall_ILoginExtProtocol(sdk, __msg);
        if(msg2 != null) {
            return msg2;

        }
        CISApiDispatcher.CISApiMessage msg3= LoginProtocol.DispatchCall_IRealNameExtProtocol(sdk, __msg);
        if(msg3 != null) {
            return msg3;

        }
        CISApiDispatcher.CISApiMessage msg4= LoginProtocol.DispatchCall_ISDKEventExtProtocol(sdk, __msg);
        if(msg4 != null) {
            return msg4;

        }
        CISApiDispatcher.CISApiMessage msg5= LoginProtocol.DispatchCall_IAutoLoginExtProtocol(sdk, __msg);
        if(msg5 != null) {
            return msg5;

        }
        return null;
        

    }
    
    ///
    /// SetSDKConfig / GetSDKConfig
    public interface ISDKConfigProtocol extends ILoginProtocol {
        /// 设置SDK配置
        void Receive_SetSDKConfig(HashMap<String,String> config);
        /// 获取SDK配置
        CISApiDispatcher.CISApiMessage Receive_GetSDKConfig(String key);
    }
    /**
     * A null value leaves the "value" key out of the reply.
     */
    public static CISApiDispatcher.CISApiMessage Ret_GetSDKConfigRet(String value) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if(value != null) {
            msg.putProperty("value", value);
        }
        return msg;
    }
    
    ///
    /// SDK部分选填Message接收
    private static boolean Dispatch_ISDKConfigProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        // The instanceof test lets an SDK opt in to this extension simply by implementing the
        // interface; any other SDK is skipped.
        if(!(sdk  instanceof ISDKConfigProtocol)) return false;
        ISDKConfigProtocol otherSdk = (ISDKConfigProtocol)sdk;
        switch(__msg.Method) {
            case "SetSDKConfig":
                {
                    // The TypeToken keeps the String,String type arguments that a plain
                    // HashMap.class would drop.
                    HashMap<String,String> config = __msg.getProperty("config", new TypeToken<HashMap<String,String>>(){}.getType());
                    otherSdk.Receive_SetSDKConfig(config);
                    // Returns false although the message was handled, so the dispatch chain keeps
                    // going.
                    return false;
                    
                }
        }
        return false;
        
    }

    private static CISApiDispatcher.CISApiMessage DispatchCall_ISDKConfigProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        // Call-side handlers return null to mean "not mine", which tells Dispatch_MessageCall to
        // try the next extension.
        if(!(sdk  instanceof ISDKConfigProtocol)) return null;
        ISDKConfigProtocol otherSdk = (ISDKConfigProtocol)sdk;
        switch(__msg.Method) {
            case "GetSDKConfig":
                {
                    // The key comes in as a string property, and the SDK's own reply is passed
                    // back as is.
                    String key  = __msg.getPropertyString("key");
                    return otherSdk.Receive_GetSDKConfig(key);
                    
                }
        }
        return null;
        
    }
    
    ///
    /// GetLoginUserData
    public interface ILoginExtProtocol extends ILoginProtocol {
        /**
         * Invoked for the NotifyUserAgreed message, which carries no payload.
         */
        void Receive_NotifyUserAgreed();
        /// 上报用户信息
        void Receive_ReportUserInfo(HashMap info);
        /// 获取用户信息
        CISApiDispatcher.CISApiMessage Receive_GetLoginUserData(HashMap data);
    }
    /**
     * Wraps the result object under "data" in a "ret" reply for Receive_GetLoginUserData to
     * return.
     */
    public static CISApiDispatcher.CISApiMessage Ret_GetLoginUserDataRet(APIResult<CISLoginUserData> data) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("data", data);
        return msg;
    }
    
    ///
    /// SDK部分选填Message接收
    private static boolean Dispatch_ILoginExtProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ILoginExtProtocol)) return false;
        ILoginExtProtocol otherSdk = (ILoginExtProtocol)sdk;
        switch(__msg.Method) {
            case "NotifyUserAgreed":
                {
                    otherSdk.Receive_NotifyUserAgreed();
                    return false;
                    
                }
            case "ReportUserInfo":
                {
                    // The info map is passed through untyped, exactly as the message carries it.
                    HashMap info  = __msg.getProperty("info",HashMap.class);
                    otherSdk.Receive_ReportUserInfo(info);
                    return false;
                    
                }
        }
        return false;
        
    }

    private static CISApiDispatcher.CISApiMessage DispatchCall_ILoginExtProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ILoginExtProtocol)) return null;
        ILoginExtProtocol otherSdk = (ILoginExtProtocol)sdk;
        switch(__msg.Method) {
            case "GetLoginUserData":
                {
                    // The request's data map goes to the SDK, whose return value becomes the
                    // call's reply.
                    HashMap data  = __msg.getProperty("data",HashMap.class);
                    return otherSdk.Receive_GetLoginUserData(data);
                    
                }
        }
        return null;
        
    }
    
    ///
    /// GetRealNameUserInfo
    public static class RealNameUserInfo {
        /**
         * Carried inside an APIResult by Send_GetRealNameUserInfoResult.
         */
        public String userid;
        public boolean isVerified;
        public boolean isAdult;
        public int age;
        public int playerDuration;
        public HashMap extra;
    }
    /**
     * All three methods return nothing, so their outcomes can only travel back through the Send_
     * methods, for example Send_GetRealNameUserInfoResult or Send_RequestRealNameVerifyRet.
     */
    public interface IRealNameExtProtocol extends ILoginProtocol {
        /// 获取实名信息
        void Receive_GetRealNameUserInfo();
        /// 申请进行实名验证
        void Receive_RequestRealNameVerify();
        /// 主动进行防沉迷校验
        void Receive_AntiAddictionConfirm(HashMap data);
        
    }
    /**
     * The result is put under "result" without a null check.
     */
    public static void Send_GetRealNameUserInfoResult(APIResult<RealNameUserInfo> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "GetRealNameUserInfoResult");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }
    

    /**
     * Each constant's value matches its declaration position, from 0 to 3.
     */
    public enum CISAntiAddictionMsgType {

        Tips(0),

        Exit(1),

        Unknown(2),

        Success(3),
        ;
        private final int value;

        public int getValue(){ return value; }

        private CISAntiAddictionMsgType(int value) {
            this.value = value;
        }

        /**
         * Maps only 0 to 3; any other number, for example 4 or -1, gives null.
         */
        public static CISAntiAddictionMsgType fromInteger(int i) {
            switch (i) {
                case 0: return Tips;
                case 1: return Exit;
                case 2: return Unknown;
                case 3: return Success;
            }
            return null;
        }
    }
    public static  class CISAntiAddictionMsg {
        public CISAntiAddictionMsgType type;
        public String title;
        public String content;
        /**
         * Names the login SDK the message came from, using LoginSDKEnum below.
         */
        public LoginSDKEnum sdk;
        public HashMap extra;
    }
    /**
     * A null msg still sends an AntiAddictionMessage, just without the "msg" key.
     */
    public static void Send_AntiAddictionMessage(CISAntiAddictionMsg msg) {
        CISApiDispatcher.CISApiMessage apiMessage = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "AntiAddictionMessage");
        if(msg != null) {
            apiMessage.putProperty("msg", msg);
        }
        CISApiDispatcher.SendMessage(apiMessage);
    }
    /**
     * Takes a raw APIResult, so any payload type can be sent; a null result leaves the key out.
     */
    public static void Send_RequestRealNameVerifyRet(APIResult result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "RequestRealNameVerifyRet");
        if(result != null) {
            msg.putProperty("result", result);
        }
        CISApiDispatcher.SendMessage(msg);
    }
    
    ///
    /// SDK部分选填Message接收
    private static boolean Dispatch_IRealNameExtProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        // Each handled case returns false, so the chain goes on to the event and auto-login
        // extensions.
        if(!(sdk  instanceof IRealNameExtProtocol)) return false;
        IRealNameExtProtocol otherSdk = (IRealNameExtProtocol)sdk;
        switch(__msg.Method) {
            case "AntiAddictionConfirm":
                {
                    HashMap data  = __msg.getProperty("data",HashMap.class);
                    otherSdk.Receive_AntiAddictionConfirm(data);
                    return false;
                    
                }
            case "GetRealNameUserInfo":
                {
                    otherSdk.Receive_GetRealNameUserInfo();
                    return false;
                    
                }
            case "RequestRealNameVerify":
                {
                    otherSdk.Receive_RequestRealNameVerify();
                    return false;
                    
                }
        }
        return false;
        
    }

    private static CISApiDispatcher.CISApiMessage DispatchCall_IRealNameExtProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        // The switch has no cases, so this extension never answers a call and Dispatch_MessageCall
        // moves on.
        if(!(sdk  instanceof IRealNameExtProtocol)) return null;
        IRealNameExtProtocol otherSdk = (IRealNameExtProtocol)sdk;
        switch(__msg.Method) {
        }
        return null;
        
    }
    
    ///
    /// 退出登录回调
    public static void Send_SDKEventLogout(HashMap sdkextra) {
        // Sends a logout event with no user data; the SDK's extra map is included only when
        // non-null.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKEventLogout");
        if(sdkextra != null) {
            msg.putProperty("sdkextra", sdkextra);
        }
        CISApiDispatcher.SendMessage(msg);
    }
    
    ///
    /// 切换登录回调
    public static void Send_SDKEventSwitch(CISLoginUserData data,HashMap sdkextra) {
        // Either argument may be null, and a null argument is simply left out of the
        // switch-account event.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKEventSwitch");
        if(data != null) {
            msg.putProperty("data", data);
        }
        if(sdkextra != null) {
            msg.putProperty("sdkextra", sdkextra);
        }
        CISApiDispatcher.SendMessage(msg);
    }
    
    ///
    /// SDK部分选填Message接收
    private static boolean Dispatch_ISDKEventExtProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        // ISDKEventExtProtocol declares no methods, so neither event helper handles any incoming
        // message; its events only go out through the Send_SDKEvent methods.
        if(!(sdk  instanceof ISDKEventExtProtocol)) return false;
        ISDKEventExtProtocol otherSdk = (ISDKEventExtProtocol)sdk;
        switch(__msg.Method) {
        }
        return false;
        
    }

    private static CISApiDispatcher.CISApiMessage DispatchCall_ISDKEventExtProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof ISDKEventExtProtocol)) return null;
        ISDKEventExtProtocol otherSdk = (ISDKEventExtProtocol)sdk;
        switch(__msg.Method) {
        }
        return null;
        
    }

    /**
     * A marker interface with no methods of its own.
     */
    public interface ISDKEventExtProtocol extends ILoginProtocol {}
    
    ///
    /// GetAutoLoginUserData
    /// extra: 自动登录参数
    public interface IAutoLoginExtProtocol extends ILoginProtocol {
        /**
         * Returns the reply directly, usually one built by Ret_GetAutoLoginUserDataRet.
         */
        CISApiDispatcher.CISApiMessage Receive_GetAutoLoginUserData(HashMap extra);
    }
    /**
     * Like the other login-data replies, the result is stored under "data" with no null check.
     */
    public static CISApiDispatcher.CISApiMessage Ret_GetAutoLoginUserDataRet(APIResult<CISLoginUserData> data) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("data", data);
        return msg;
    }
    
    ///
    /// SDK部分选填Message接收
    private static boolean Dispatch_IAutoLoginExtProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        // Has no one-way cases: auto-login is served only as a call through the helper below.
        if(!(sdk  instanceof IAutoLoginExtProtocol)) return false;
        IAutoLoginExtProtocol otherSdk = (IAutoLoginExtProtocol)sdk;
        switch(__msg.Method) {
        }
        return false;
        
    }

    private static CISApiDispatcher.CISApiMessage DispatchCall_IAutoLoginExtProtocol(ILoginProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        if(!(sdk  instanceof IAutoLoginExtProtocol)) return null;
        IAutoLoginExtProtocol otherSdk = (IAutoLoginExtProtocol)sdk;
        switch(__msg.Method) {
            case "GetAutoLoginUserData":
                {
                    // The auto-login parameters arrive as an untyped map under "extra".
                    HashMap extra  = __msg.getProperty("extra",HashMap.class);
                    return otherSdk.Receive_GetAutoLoginUserData(extra);
                    
                }
        }
        return null;
        
    }
    
    
    /**
     * Each constant's value equals its declaration position, from 0 through 32, and fromInteger
     * inverts that mapping.
     */
    public enum LoginSDKEnum {
        DummyLoginSDKInfo(0),
        HuaWeiLoginSDKInfo(1),
        DouYuLoginSDKInfo(2),
        WeChatLoginSDKInfo(3),
        YiJieLoginSDKInfo(4),
        SMSLoginSDKInfo(5),
        MsdkLoginSDKInfo(6),
        DeviceLoginSDKInfo(7),
        FacebookLoginSDKInfo(8),
        YsdkLoginSDKInfo(9),
        OppoOLLoginSDKInfo(10),
        XiaoMiLoginSDKInfo(11),
        UCOLLoginSDKInfo(12),
        BilibiliLoginSDKInfo(13),
        MeiZuOLLoginSDKInfo(14),
        M4399OLLoginSDKInfo(15),
        VivoOLLoginSDKInfo(16),
        ToutiaoLoginSDKInfo(17),
        GoogleLoginSDKInfo(18),
        GuoPanLoginSDKInfo(19),
        WeGameLoginSDKInfo(20),
        SteamLoginSDKInfo(21),
        AppleLoginSDKInfo(22),
        UsernameLoginSDKInfo(23),
        QQLoginSDKInfo(24),
        TapTapLoginSDKInfo(25),
        RocketCNLoginSDKInfo(26),
        KwaiLoginSDKInfo(27),
        TwitterLoginSDKInfo(28),
        TapTapSDKLoginSDKInfo(29),
        HonorLoginSDKInfo(30),
        HarmonyLoginSDKInfo(31),
        HykbLoginSDKInfo(32),
        ;
        private final int value;

        public int getValue(){ return value; }

        private LoginSDKEnum(int value) {
            this.value = value;
        }

        /**
         * A number outside 0 to 32, such as 33 or -1, gives null rather than an exception.
         */
        public static LoginSDKEnum fromInteger(int i) {
            switch (i) {
                case 0: return DummyLoginSDKInfo;
                case 1: return HuaWeiLoginSDKInfo;
                case 2: return DouYuLoginSDKInfo;
                case 3: return WeChatLoginSDKInfo;
                case 4: return YiJieLoginSDKInfo;
                case 5: return SMSLoginSDKInfo;
                case 6: return MsdkLoginSDKInfo;
                case 7: return DeviceLoginSDKInfo;
                case 8: return FacebookLoginSDKInfo;
                case 9: return YsdkLoginSDKInfo;
                case 10: return OppoOLLoginSDKInfo;
                case 11: return XiaoMiLoginSDKInfo;
                case 12: return UCOLLoginSDKInfo;
                case 13: return BilibiliLoginSDKInfo;
                case 14: return MeiZuOLLoginSDKInfo;
                case 15: return M4399OLLoginSDKInfo;
                case 16: return VivoOLLoginSDKInfo;
                case 17: return ToutiaoLoginSDKInfo;
                case 18: return GoogleLoginSDKInfo;
                case 19: return GuoPanLoginSDKInfo;
                case 20: return WeGameLoginSDKInfo;
                case 21: return SteamLoginSDKInfo;
                case 22: return AppleLoginSDKInfo;
                case 23: return UsernameLoginSDKInfo;
                case 24: return QQLoginSDKInfo;
                case 25: return TapTapLoginSDKInfo;
                case 26: return RocketCNLoginSDKInfo;
                case 27: return KwaiLoginSDKInfo;
                case 28: return TwitterLoginSDKInfo;
                case 29: return TapTapSDKLoginSDKInfo;
                case 30: return HonorLoginSDKInfo;
                case 31: return HarmonyLoginSDKInfo;
                case 32: return HykbLoginSDKInfo;
            }
            return null;
        }
    }
    // 登录错误码
    public enum CISLoginRetCode {
        /**
         * The values are not contiguous, so they cannot be derived from declaration order the way
         * the other enums' values can.
         */
        Success(0),
        /// SDK 各种错误码 mapping:
        /// GOOGLE SERVICE NOT AVAILABLE: 8401
        /// GOOGLE_TIME_ERROR: 8402
        /// GOOGLE USER CANCEL  : 84011
        /// SDK_APP_NOT_INSTALLED:84013
        /// SDK_INVALID_VER=84014
        SDK_AUTH_FAILED(8401),
        SDK_LOCAL_TIME_MODIFIED(8402),
        SDK_USER_CANCEL(84011),
        SDK_APP_NOT_INSTALLED(84013),
        SDK_INVALID_VER(84014),
        ;
        private final int value;

        public int getValue(){ return value; }

        private CISLoginRetCode(int value) {
            this.value = value;
        }

        /**
         * Only these six exact codes map to constants; a nearby number such as 84012 gives null.
         */
        public static CISLoginRetCode fromInteger(int i) {
            switch (i) {
                case 0: return Success;
                case 8401: return SDK_AUTH_FAILED;
                case 8402: return SDK_LOCAL_TIME_MODIFIED;
                case 84011: return SDK_USER_CANCEL;
                case 84013: return SDK_APP_NOT_INSTALLED;
                case 84014: return SDK_INVALID_VER;
            }
            return null;
        }
    }
}
