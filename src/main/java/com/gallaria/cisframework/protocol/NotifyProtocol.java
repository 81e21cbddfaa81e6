/*
 * Routes push-notification messages from CISApiDispatcher to the SDK registered under the
 * message's protocol name, and builds the messages those SDKs send back. RegisterProtocol stores
 * an SDK in the static SDKProtocolDict and registers the one shared NotifyProtocol instance for
 * that name in the Notify category. processMessage handles messages that need no reply by calling
 * the matching Receive_ method, then passes every message on to Dispatch_Message for the optional
 * INotifyAttributionProtocol. processMessageCall handles calls that return a reply message and
 * falls back to Dispatch_MessageCall. SDKs answer through the static Send_ and Ret_ helpers, all
 * stamped with PROTOCOL.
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
 * Single receiver shared by every push SDK registered through RegisterProtocol; it picks the SDK
 * from SDKProtocolDict by __msg.Protocol on each message. Incoming properties: SDKInit_Notify
 * {data, category}, NotifyAddTags/NotifyDeleteTags {tags: [..]}, the Accounts and UserAttrs
 * methods {accounts|attrs: {key: value}}, NotifySetBadge {badge}, FetchCacheMsg {extra}, the
 * calls GetSDKId {category} and NotifyGetToken {}.
 */
public final class NotifyProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Every Send_ and Ret_ message below is created under this protocol name, not under the name
     * the SDK was registered with.
     */
    public static String PROTOCOL = "com.gallaria.notify";
    /**
     * Created lazily by GetInstance; every registered protocol name maps to this same object, so
     * the SDK is chosen from SDKProtocolDict on each message and not by receiver object.
     */
    private static NotifyProtocol instance = null;
    /**
     * Private, so RegisterProtocol is the only caller: the first registration builds the instance
     * and later registrations reuse it.
     */
    private static NotifyProtocol GetInstance() {
        if(instance == null) {
            instance = new NotifyProtocol();
        }
        return instance;
    }

    public void Log(String msg) {
        Log.d("CISNotify", msg);
    }

    /**
     * Keyed by the name given to RegisterProtocol, which is the value incoming messages carry in
     * __msg.Protocol; registering the same name again replaces the earlier SDK.
     */
    protected static HashMap<String, INotifyProtocol> SDKProtocolDict = new HashMap<String, INotifyProtocol>();

    //推送SDK需实现的基础协议
    public interface INotifyProtocol {
        /**
         * Called for SDKInit_Notify with the message's raw data map and the category decoded by
         * Defines.ProtocolCategory.fromInteger.
         */
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);
        void Receive_NotifyAddTags(ArrayList<String> tags);
        void Receive_NotifyDeleteTags(ArrayList<String> tags);
        /** Answered later with Send_OnNotifyGetTags. */
        void Receive_NotifyGetTags();
        void Receive_NotifySetAccounts(HashMap accounts);
        void Receive_NotifyAddAccounts(HashMap accounts);
        void Receive_NotifyDelAccounts(HashMap accounts);
        void Receive_NotifyClearAccounts(HashMap accounts);
        void Receive_NotifySetUserAttrs(HashMap attrs);
        void Receive_NotifyAddUserAttrs(HashMap attrs);
        void Receive_NotifyDelUserAttrs(HashMap attrs);
        void Receive_NotifySetBadge(int badge);
        /**
         * Call methods hand back the reply message directly; Ret_GetSDKIdRet and
         * Ret_NotifyGetTokenRet build replies of this shape, and processMessageCall returns
         * whatever these give back.
         */
        CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
        CISApiDispatcher.CISApiMessage Receive_NotifyGetToken();
    }

    /// 注册协议
    public static void RegisterProtocol(String protocolName, INotifyProtocol protocol) {
        // The SDK is stored before the receiver is registered, so a routed message finds it.
        SDKProtocolDict.put(protocolName, protocol);
        CISApplication.Log("CIS", "Notify regist:" + protocol);
        // The dispatcher is given the shared NotifyProtocol tagged with the Notify category, not
        // the SDK itself.
        CISApiDispatcher.RegistReceiver(protocolName, NotifyProtocol.GetInstance(),
                new Defines.ProtocolCategory[]{Defines.ProtocolCategory.Notify});
    }

    /**
     * Path for messages with no return value; calls that return a reply go through
     * processMessageCall.
     */
    @Override
    public void processMessage(String method, CISApiDispatcher.CISApiMessage __msg) {
        // An unregistered protocol throws on the null lookup, and the catch only logs it.
        try {
            // Looked up before the switch; for a method outside the switch, such as FetchCacheMsg,
            // a null SDK does not throw here, and Dispatch_Message returns false instead.
            INotifyProtocol sdk = SDKProtocolDict.get(__msg.Protocol);
            switch (method) {
                case "SDKInit_Notify":
                    {
                        HashMap data = __msg.getProperty("data", HashMap.class);
                        // The category arrives as an integer and is turned into the enum here;
                        // whatever fromInteger gives for an unknown code is passed to the SDK
                        // unchecked.
                        Defines.ProtocolCategory category = Defines.ProtocolCategory.fromInteger(__msg.getPropertyInt("category"));
                        sdk.Receive_SDKInit(data, category);
                        break;
                    }
                case "NotifyAddTags":
                    // Both tag methods read the same "tags" list through the tags helper.
                    sdk.Receive_NotifyAddTags(tags(__msg));
                    break;
                case "NotifyDeleteTags":
                    sdk.Receive_NotifyDeleteTags(tags(__msg));
                    break;
                case "NotifyGetTags":
                    sdk.Receive_NotifyGetTags();
                    break;
                case "NotifySetAccounts":
                    sdk.Receive_NotifySetAccounts(__msg.getProperty("accounts", HashMap.class));
                    break;
                case "NotifyAddAccounts":
                    sdk.Receive_NotifyAddAccounts(__msg.getProperty("accounts", HashMap.class));
                    break;
                case "NotifyDelAccounts":
                    sdk.Receive_NotifyDelAccounts(__msg.getProperty("accounts", HashMap.class));
                    break;
                case "NotifyClearAccounts":
                    // NotifyClearAccounts still passes an accounts map, read exactly like the set,
                    // add and delete cases.
                    sdk.Receive_NotifyClearAccounts(__msg.getProperty("accounts", HashMap.class));
                    break;
                case "NotifySetUserAttrs":
                    sdk.Receive_NotifySetUserAttrs(__msg.getProperty("attrs", HashMap.class));
                    break;
                case "NotifyAddUserAttrs":
                    sdk.Receive_NotifyAddUserAttrs(__msg.getProperty("attrs", HashMap.class));
                    break;
                case "NotifyDelUserAttrs":
                    sdk.Receive_NotifyDelUserAttrs(__msg.getProperty("attrs", HashMap.class));
                    break;
                case "NotifySetBadge":
                    sdk.Receive_NotifySetBadge(__msg.getPropertyInt("badge"));
                    break;
                // Unknown methods fall through without error so the optional interfaces in
                // Dispatch_Message can still see them.
                default: break;
            }
            // Runs for every method, including those already handled above, and its boolean result
            // is ignored.
            this.Dispatch_Message(method, __msg);
        } catch (Exception e) {
            // The message's protocol name is the log tag, so a failure shows under the name the
            // SDK was registered with.
            Log.e(__msg.Protocol, "ProcessMsg - "+method+"\n " + e);
            e.printStackTrace();
        }
    }

    /**
     * The TypeToken keeps the String element type of the generic list, which a raw ArrayList.class
     * could not express.
     */
    private static ArrayList<String> tags(CISApiDispatcher.CISApiMessage __msg) {
        return __msg.getProperty("tags", new TypeToken<ArrayList<String>>(){}.getType());
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage __msg) {
        // Exceptions, including an unregistered protocol, end up as a null reply.
        try {
            switch (method) {
                case "GetSDKId":
                    {
                        // Same integer-to-enum conversion as in SDKInit_Notify.
                        Defines.ProtocolCategory category = Defines.ProtocolCategory.fromInteger(__msg.getPropertyInt("category"));
                        return SDKProtocolDict.get(__msg.Protocol).Receive_GetSDKId(category);
                    }
                case "NotifyGetToken":
                    return SDKProtocolDict.get(__msg.Protocol).Receive_NotifyGetToken();
                default: break;
            }
            // Methods other than the two above go to Dispatch_MessageCall, which here always
            // returns null.
            return this.Dispatch_MessageCall(method, __msg);
        } catch (Exception e) {
            Log.e(__msg.Protocol, "ProcessMsg - "+method+"\n " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tries each optional interface the SDK implements; true only if one kept the message.
     */
    public boolean Dispatch_Message(String method, CISApiDispatcher.CISApiMessage __msg) {
        INotifyProtocol sdk = SDKProtocolDict.get(__msg.Protocol);
        // Without an SDK under this name, no optional interface is tried.
        if(sdk == null) {
            return false;
        }
        // The attribution helper returns false even after it handles FetchCacheMsg, so this method
        // returns false in every case.
        if(NotifyProtocol.Dispatch_INotifyAttributionProtocol(sdk, __msg)) {
            return true;
        }
        return false;
    }

    /**
     * The optional interfaces have no calls, so this answers null.
     */
    public CISApiDispatcher.CISApiMessage Dispatch_MessageCall(String method, CISApiDispatcher.CISApiMessage __msg) {
        return null;
    }

    ///
    /// 点击缓存: FetchCacheMsg
    public interface INotifyAttributionProtocol extends INotifyProtocol {
        /** Delivers a notice tapped before init with Send_OnNotifyReceivedClick. */
        void Receive_FetchCacheMsg(HashMap extra);
    }

    private static boolean Dispatch_INotifyAttributionProtocol(INotifyProtocol sdk, CISApiDispatcher.CISApiMessage __msg) {
        // An SDK that implements only INotifyProtocol never receives FetchCacheMsg.
        if(!(sdk instanceof INotifyAttributionProtocol)) return false;
        INotifyAttributionProtocol otherSdk = (INotifyAttributionProtocol)sdk;
        // Switches on __msg.Method, not on the method argument that processMessage received.
        switch(__msg.Method) {
            case "FetchCacheMsg":
                {
                    HashMap extra = __msg.getProperty("extra", HashMap.class);
                    otherSdk.Receive_FetchCacheMsg(extra);
                    return false;
                }
        }
        return false;
    }

    ///
    /// SDK 初始化回调
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        // A null sdkId or extra is left out of the message; success is always present.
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

    /**
     * The result of a tag or account request; method names it without the "Notify" prefix, e.g.
     * "AddTags" or "SetAccounts".
     */
    public static void Send_OnNotifyReturnMessage(String method, APIResult result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnNotifyReturnMessage");
        msg.putProperty("method", method);
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_OnNotifyGetTags(APIResult<ArrayList<String>> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnNotifyGetTags");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    /// 收到的推送
    public static class NotifyMessage {
        /**
         * The SDK fills these fields and wraps the object in APIResult for Send_OnNotifyReceived
         * and Send_OnNotifyReceivedClick.
         */
        public String title;
        public String content;
        /** The notice's extra fields as a JSON object in text, or null. */
        public String customContent;
    }

    /**
     * Carries the same NotifyMessage payload as Send_OnNotifyReceivedClick; the two differ only in
     * the method name the receiver sees.
     */
    public static void Send_OnNotifyReceived(APIResult<NotifyMessage> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnNotifyReceived");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_OnNotifyReceivedClick(APIResult<NotifyMessage> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnNotifyReceivedClick");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    ///
    /// 获取SDKId
    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
        // Reply messages use the fixed method name "ret"; a null id leaves the "id" property out
        // rather than storing null.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if(id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }

    /**
     * Same shape as Ret_GetSDKIdRet, with the value under "token" and left out when null.
     */
    public static CISApiDispatcher.CISApiMessage Ret_NotifyGetTokenRet(String token) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if(token != null) {
            msg.putProperty("token", token);
        }
        return msg;
    }

    public enum NotificationSDKEnum {
        UMengNotificationSDKInfo(1),
        ;
        private final int value;

        public int getValue(){ return value; }

        private NotificationSDKEnum(int value) {
            this.value = value;
        }

        /**
         * Maps 1 to the only constant and returns null for any other code, e.g. 0 or 2, so callers
         * must check the result.
         */
        public static NotificationSDKEnum fromInteger(int i) {
            switch (i) {
                case 1: return UMengNotificationSDKInfo;
            }
            return null;
        }
    }

    // 推送错误码
    public enum CISNotifyRetCode {
        OperateFailed(1),
        ;
        private final int value;

        public int getValue(){ return value; }

        private CISNotifyRetCode(int value) {
            this.value = value;
        }

        /**
         * fromInteger(1) gives OperateFailed; every other code gives null.
         */
        public static CISNotifyRetCode fromInteger(int i) {
            switch (i) {
                case 1: return OperateFailed;
            }
            return null;
        }
    }
}
