/*
 * Connects the framework's API dispatcher to per-SDK analytics handlers. RegisterProtocol stores a
 * handler under a protocol name in a shared static map, and registers one shared instance as the
 * dispatcher's receiver for that name in the Analytics category. Incoming one-way messages reach
 * processMessage and synchronous calls reach processMessageCall. Each switches on the method name,
 * reads typed properties from the message, and forwards them to the handler looked up by the
 * message's Protocol field. The static Send_ and Ret_ helpers build outbound messages under the
 * fixed PROTOCOL name.
 */
package com.gallaria.cisframework.protocol;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

public final class AnalyticsProtocol implements CISApiDispatcher.CISApiProtocol {

    /**
     * Protocol name stamped on every message built by Send_SDKInitResult and Ret_GetSDKIdRet,
     * whatever name the handlers were registered under.
     */
    public static String PROTOCOL = "com.gallaria.analytics";

    //singleton instance
    private static AnalyticsProtocol instance;

    /**
     * Keyed by the protocol name given to RegisterProtocol and read back with a message's Protocol
     * field; registering a second handler under the same name replaces the first in the map.
     */
    protected static HashMap<String, AnalyticsProtocol.IAnalyticsProtocol> SDKProtocolDict = new HashMap<>();


    /**
     * Created on first use; every registration hands the dispatcher this same object, so one
     * instance serves all registered protocol names.
     */
    private static AnalyticsProtocol GetInstance() {
        if (instance == null) {
            instance = new AnalyticsProtocol();
        }

        return instance;
    }

    public AnalyticsProtocol() {
    }

    /*Don't use CISApplication.Log*/
    public void Log(String msg) {
        Log.d("CISAnalytics", msg);
    }


    public static void RegisterProtocol(String protocolName, IAnalyticsProtocol protocol) {
        // The map entry is written before the dispatcher learns the name, so a message routed to
        // this receiver for that name can already find its handler.
        SDKProtocolDict.put(protocolName, protocol);

        CISApplication.Log("CIS", "Analytics regist:" + protocol);

        CISApiDispatcher.RegistReceiver(protocolName, GetInstance(),
                new Defines.ProtocolCategory[]{Defines.ProtocolCategory.Analytics});

    }

    /********Apis for Core*******/
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        // Builds a one-way message with method SDKInitResult under PROTOCOL and hands it to the
        // dispatcher.
        CISApiMessage __msg = CISApiMessage.create(PROTOCOL, "SDKInitResult");

        // sdkId and extra are added only when non-null, so a receiver sees the key missing rather
        // than a null value; success is always present.
        if (sdkId != null) {
            __msg.putProperty("sdkId", sdkId);
        }
        __msg.putProperty("success", success);

        if (extra != null) {
            __msg.putProperty("extra", extra);
        }


        CISApiDispatcher.SendMessage(__msg);

    }

    /**
     * Reply for a handler's Receive_GetSDKId to return through processMessageCall; the method name
     * is the fixed string ret and id is left out when null.
     */
    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiMessage __msg = CISApiMessage.create(PROTOCOL, "ret");

        if (id != null) {
            __msg.putProperty("id", id);
        }

        return __msg;
    }



    /********End For Core********/

    public interface IAnalyticsProtocol {
        /**
         * Each method matches one case in processMessage, except Receive_GetSDKId, the only one
         * that returns a value, which is reached through processMessageCall.
         */
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);

        CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

        void Receive_LogEvent(String name, HashMap data);

        void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data);

        void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data);

        void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap data);

        void Receive_LogUserData(String userId, String gender, int age, String version);

        void Receive_RegisterAccount(String userId);

        void Receive_StartSession(String userId);

        void Receive_EndSession(String userId);

        void Receive_RegistSuperProperty(HashMap data);

        void Receive_UnregisterSuperProperty(String[] keys);
    }

    /**
     * Property keys read in each case must match those the sender put on the message; the handler
     * is chosen by __msg.Protocol, not by the method name.
     */
    @Override
    public void processMessage(final String method, final CISApiMessage __msg) {
        try {
            switch (method) {
                case "SDKInit_Analytics":
                    HashMap SDKInit_data = __msg.getProperty("data", HashMap.class);
                    // Category travels as an int and is turned back into the enum with
                    // fromInteger; the same happens for eventType in LogSpecialEvent.
                    Defines.ProtocolCategory SDKInit_category = Defines.ProtocolCategory.fromInteger(__msg.getPropertyInt("category"));

                    SDKProtocolDict.get(__msg.Protocol).Receive_SDKInit(SDKInit_data, SDKInit_category);

                    break;
                case "LogEvent":
                    String LogEvent_name = __msg.getPropertyString("name");
                    HashMap LogEvent_data = __msg.getProperty("data", HashMap.class);

                    SDKProtocolDict.get(__msg.Protocol).Receive_LogEvent(LogEvent_name,LogEvent_data);

                    break;
                case "LogTransection":
                    String LogTransection_item = __msg.getPropertyString("item");
                    String LogTransection_transId = __msg.getPropertyString("transId");
                    String LogTransection_sku = __msg.getPropertyString("sku");
                    double LogTransection_price = __msg.getPropertyDouble("price");
                    String LogTransection_currencyCode = __msg.getPropertyString("currencyCode");
                    HashMap LogTransection_data = __msg.getProperty("data", HashMap.class);

                    SDKProtocolDict.get(__msg.Protocol).Receive_LogTransection(LogTransection_item,LogTransection_transId,LogTransection_sku,LogTransection_price,LogTransection_currencyCode,LogTransection_data);

                    break;
                case "LogException":
                    String LogException_desc = __msg.getPropertyString("desc");
                    boolean LogException_isFatal = __msg.getPropertyBool("isFatal");
                    String LogException_exceptType = __msg.getPropertyString("exceptType");
                    String LogException_stackTrace = __msg.getPropertyString("stackTrace");
                    HashMap LogException_data = __msg.getProperty("data", HashMap.class);

                    SDKProtocolDict.get(__msg.Protocol).Receive_LogException(LogException_desc,LogException_isFatal,LogException_exceptType,LogException_stackTrace,LogException_data);

                    break;
                case "LogSpecialEvent":
                    Defines.AnalyticsSpecialEvent LogSpecialEvent_eventType = Defines.AnalyticsSpecialEvent.fromInteger(__msg.getPropertyInt("eventType"));
                    HashMap LogSpecialEvent_data = __msg.getProperty("data", HashMap.class);

                    SDKProtocolDict.get(__msg.Protocol).Receive_LogSpecialEvent(LogSpecialEvent_eventType,LogSpecialEvent_data);

                    break;
                case "LogUserData":
                    String LogUserData_userId = __msg.getPropertyString("userId");
                    String LogUserData_gender = __msg.getPropertyString("gender");
                    int LogUserData_age = __msg.getPropertyInt("age");
                    String LogUserData_version = __msg.getPropertyString("version");

                    SDKProtocolDict.get(__msg.Protocol).Receive_LogUserData(LogUserData_userId,LogUserData_gender,LogUserData_age,LogUserData_version);

                    break;
                case "RegisterAccount":
                    String RegisterAccount_userId = __msg.getPropertyString("userId");


                    SDKProtocolDict.get(__msg.Protocol).Receive_RegisterAccount(RegisterAccount_userId);

                    break;
                case "StartSession":
                    String StartSession_userId = __msg.getPropertyString("userId");


                    SDKProtocolDict.get(__msg.Protocol).Receive_StartSession(StartSession_userId);

                    break;
                case "EndSession":
                    String EndSession_userId = __msg.getPropertyString("userId");


                    SDKProtocolDict.get(__msg.Protocol).Receive_EndSession(EndSession_userId);

                    break;
                case "RegistSuperProperty":
                    HashMap RegistSuperProperty_data = __msg.getProperty("data", HashMap.class);

                    SDKProtocolDict.get(__msg.Protocol).Receive_RegistSuperProperty(RegistSuperProperty_data);

                    break;
                case "UnregisterSuperProperty":
                    // keys must have been stored as a String array for this typed read to yield
                    // it.
                    String[] UnregisterSuperProperty_keys = __msg.getProperty("keys", String[].class);

                    SDKProtocolDict.get(__msg.Protocol).Receive_UnregisterSuperProperty(UnregisterSuperProperty_keys);

                    break;

            }

            // Runs after the switch for every method, whether or not a case matched; its boolean
            // result is ignored.
            Dispatch_Message(method, __msg);


        } catch (Exception e) {
            // Any exception from reading properties or from a handler is logged under the
            // message's protocol name and printed, then swallowed, so the dispatcher never sees
            // it.
            Log.e(__msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
    }

    /**
     * Extra dispatch step after each processMessage; here it does nothing and returns false.
     */
    public boolean Dispatch_Message(String method, final CISApiMessage __msg) {
        return false;
    }

    /**
     * Only GetSDKId is answered directly, by returning whatever message the handler builds, for
     * example one from Ret_GetSDKIdRet.
     */
    @Override
    public CISApiMessage processMessageCall(String method, final CISApiMessage __msg) {
        try {
            switch (method) {
                case "GetSDKId":
                    Defines.ProtocolCategory GetSDKId_category = Defines.ProtocolCategory.fromInteger(__msg.getPropertyInt("category"));

                    return SDKProtocolDict.get(__msg.Protocol).Receive_GetSDKId(GetSDKId_category);
            }

            // Methods not matched above fall through to Dispatch_MessageCall, which returns null
            // here, so an unknown call method yields null.
            return Dispatch_MessageCall(method, __msg);
        } catch (Exception e) {
            Log.e(__msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
        // Reached only after a caught exception, so a failed call also returns null to the caller.
        return null;
    }

    /**
     * Fallback for call methods with no case in processMessageCall.
     */
    public CISApiMessage Dispatch_MessageCall(String method, final CISApiMessage __msg) {
        return null;
    }
}
