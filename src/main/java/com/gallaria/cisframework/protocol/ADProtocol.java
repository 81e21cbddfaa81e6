/*
 * Bridges the engine's ad protocol to any number of ad SDKs through one shared receiver.
 * RegisterProtocol stores an SDK under its protocol name and registers the singleton for that
 * name. The dispatcher then delivers messages by name, and processMessage or processMessageCall
 * looks the same name up in SDKProtocolDict to pick the SDK. SDKs answer calls with the Ret_
 * builders and report events with the Send_ methods, which go out through
 * CISApiDispatcher.SendMessage.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.module.CISModuleAD;

import java.util.HashMap;

/**
 * Single receiver shared by every ad SDK registered through RegisterProtocol. Each incoming
 * message is routed by its msg.Protocol to the IADProtocol registered under that name.
 */
public final class ADProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Every Send_ and Ret_ message below is created under this protocol name, not under the name
     * the SDK was registered with.
     */
    public static String PROTOCOL = "com.gallaria.ad";
    /**
     * Maps a protocol name to its SDK. A second registration under the same name replaces the
     * first, while the dispatcher still lists this receiver once.
     */
    private static HashMap<String, IADProtocol> SDKProtocolDict = new HashMap<String, IADProtocol>();
    private static ADProtocol instance;

    /**
     * Creates the receiver on first use, so every protocol name maps to the same object and
     * RegistReceiver's duplicate check keeps it once per name.
     */
    private static ADProtocol GetInstance() {
        if (instance == null) {
            instance = new ADProtocol();
        }
        return instance;
    }

    /**
     * The step of an ad that a result reports.
     */
    public enum CISAdResultPhase {
        Load(0),
        Show(1),
        Finish(2),
        ;

        private final int value;

        /**
         * The dispatcher's Gson writes the phase as this code, so Show travels as 1, not "Show".
         */
        public int getValue() {
            return value;
        }

        CISAdResultPhase(final int newValue) {
            value = newValue;
        }

        /**
         * Returns null for any n outside 0..2.
         */
        public static CISAdResultPhase fromInteger(int n) {
            CISAdResultPhase type = null;
            switch (n) {
                case 0:
                    type = Load;
                    break;
                case 1:
                    type = Show;
                    break;
                case 2:
                    type = Finish;
                    break;
            }
            return type;
        }
    }

    /**
     * What a load, show or finish result tells of the ad: the step, the placement and the SDK.
     */
    public static class CISAdResultData {
        public CISAdResultPhase phase;
        public String pid;
        public String network;
        public String protocol;
        public String provider;
        public String sdkid;
    }

    public interface IADProtocol {
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);
        void Receive_InitPlacements(String[] placements);
        void Receive_LoadVideoAd(String placementId);

        /**
         * These three calls return the reply message, usually built with the Ret_ helpers. On a
         * null return, the dispatcher tries the next receiver or logs that there was no reply.
         */
        CISApiDispatcher.CISApiMessage Receive_ShowVideoAd(String placementId);
        CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
        CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(String placementId);
    }

    /**
     * The SDK is stored before the receiver is registered, so a message routed by the dispatcher
     * finds it in the map.
     */
    public static void RegisterProtocol(String protocolName, IADProtocol protocol) {
        SDKProtocolDict.put(protocolName, protocol);
        CISApplication.Log("CIS", "AD regist:" + protocol);
        // The category array marks every registered name as AD, which CISProtocolVerify reports
        // back to the engine.
        CISApiDispatcher.RegistReceiver(protocolName, GetInstance(), new Defines.ProtocolCategory[]{Defines.ProtocolCategory.AD});
    }

    @Override
    public void processMessage(String method, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (method) {
                case "SDKInit_AD":
                    // Gson reads the untyped map with its default object mapping, so a number such
                    // as 30 arrives as the Double 30.0 and a nested object arrives as another map.
                    HashMap data = msg.getProperty("data", HashMap.class);
                    Defines.ProtocolCategory category = Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    // A protocol with no SDK in the map gives null here. The NullPointerException
                    // that follows is caught below and logged, so the message is dropped.
                    SDKProtocolDict.get(msg.Protocol).Receive_SDKInit(data, category);
                    break;
                case "InitPlacements":
                    // A missing placements property yields null, which is passed on to the SDK
                    // unchanged.
                    String[] placements = msg.getProperty("placements", String[].class);
                    SDKProtocolDict.get(msg.Protocol).Receive_InitPlacements(placements);
                    break;
                case "LoadVideoAd":
                    SDKProtocolDict.get(msg.Protocol).Receive_LoadVideoAd(msg.getPropertyString("placementId"));
                    break;
            }
        }
        catch (Exception ex) {
            // Logged with the message's protocol name as the tag, so each SDK's failures appear
            // under its own name.
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + ex);
            ex.printStackTrace();
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (method) {
                case "ShowVideoAd":
                    return SDKProtocolDict.get(msg.Protocol).Receive_ShowVideoAd(msg.getPropertyString("placementId"));
                case "GetSDKId":
                    Defines.ProtocolCategory category = Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSDKId(category);
                case "IsVideoAdReady":
                    return SDKProtocolDict.get(msg.Protocol).Receive_IsVideoAdReady(msg.getPropertyString("placementId"));
            }
        }
        catch (Exception ex) {
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + ex);
            ex.printStackTrace();
        }
        // Reached for an unknown method or after a caught exception; the dispatcher then tries the
        // next receiver for the protocol or logs that nobody answered.
        return null;
    }

    /**
     * A null sdkId or extra is left out of the message; success is always sent.
     */
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKInitResult");
        if (sdkId != null)
            msg.putProperty("sdkId", sdkId);
        msg.putProperty("success", success);
        if (extra != null)
            msg.putProperty("extra", extra);
        // SendMessage offers the message first to internal receivers of com.gallaria.ad, then to
        // the engine.
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_OnVideoAdLoad(APIResult<CISAdResultData> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnVideoAdLoad");
        // The whole APIResult becomes the property: success, then data with its phase as a number,
        // then error. Gson leaves out any field that is null.
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_OnVideoAdShow(CISAdResultData data) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnVideoAdShow");
        msg.putProperty("data", data);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_OnVideoAdFinish(APIResult<CISAdResultData> result) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnVideoAdFinish");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    public static CISApiDispatcher.CISApiMessage Ret_ShowVideoAdRet(APIResult<CISModuleAD.CISAdShowReqData> result) {
        // The MessageId that create assigns is replaced with the request's in CISAPIProtocol_Call
        // before the reply goes out.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }

    /**
     * A null id leaves the property out.
     */
    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String sdkId) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (sdkId != null)
            msg.putProperty("id", sdkId);
        return msg;
    }

    public static CISApiDispatcher.CISApiMessage Ret_IsVideoAdReadyRet(boolean ready) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("ready", ready);
        return msg;
    }
}
