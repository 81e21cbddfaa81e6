/*
 * Bridges one named message protocol to a set of platform handlers. The dispatcher delivers a
 * method name plus a property bag, a switch decodes the expected properties into typed arguments,
 * and a subclass-supplied handler does the work. Replies to calls are built with the Ret_ helpers,
 * which all tag the message with PROTOCOL and the fixed method name "ret". processMessage passes
 * every name to Dispatch_Message after its switch, while processMessageCall passes only names
 * without a case to Dispatch_MessageCall. Any Exception raised while decoding or handling is
 * logged and swallowed, and a failed call returns null. The class declares no instance fields; the
 * static PROTOCOL string is its only shared value.
 */
package com.gallaria.cisframework;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Android side of the "com.gallaria.native.android" protocol. processMessage handles incoming messages
 * that expect no reply, and processMessageCall handles those that return one. Each decodes named
 * properties from the message and forwards them to an abstract Receive_ handler that the subclass
 * implements. Void handlers cannot return anything, so they can only answer through the Send_
 * methods, which push separate messages via CISApiDispatcher.SendMessage.
 */
abstract class CISNativeAndroidProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Every message this class creates uses this value as its protocol name, for both Send_ events
     * and Ret_ replies. It is a non-final static, so reassigning it changes the protocol of all
     * later messages from every instance.
     */
    public static String PROTOCOL = "com.gallaria.native.android";

    /**
     * Debug-level helper under a fixed tag. The error paths in processMessage and
     * processMessageCall do not use it: they log at error level and use the incoming message's own
     * Protocol value as the tag.
     */
    public void Log(String msg) {
        Log.d("CISNativeAndroid", msg);
    }

    //----------------------接收消息的处理接口----------------------
    abstract CISApiDispatcher.CISApiMessage Receive_NativeIsSupport();

    /**
     * Reached from processMessage for "SharedPrefSet". Both arguments come from getPropertyString
     * on the "key" and "value" properties, and no reply is produced.
     */
    abstract void Receive_SharedPrefSet(String key, String value);

    /**
     * Reached from processMessageCall, and the message it returns becomes the call's reply.
     * Ret_SharedPrefGetRet builds one that omits "value" when the looked-up value is null.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_SharedPrefGet(String key);

    /**
     * The value is read with getPropertyBool rather than as a string. The matching read is
     * Receive_SharedPrefGetBool, answered through Ret_SharedPrefGetBoolRet.
     */
    abstract void Receive_SharedPrefSetBool(String key, boolean value);

    abstract CISApiDispatcher.CISApiMessage Receive_SharedPrefGetBool(String key);

    /**
     * Takes only the "key" property; no reply or event follows from the dispatch itself.
     */
    abstract void Receive_SharedPrefRemoveForKey(String key);

    /**
     * options is decoded through a Gson TypeToken into a HashMap<String, String>, because a plain
     * class literal cannot carry the generic key and value types. newTask comes from
     * getPropertyBool.
     */
    abstract void Receive_OpenURL(String url, HashMap<String, String> options, boolean newTask);

    /**
     * permissions is decoded as a String[] and code with getPropertyInt. Send_OnRequestPermission
     * carries an int code alongside permission and result arrays, so a handler can echo the code
     * it was given to tie the outcome to this request.
     */
    abstract void Receive_RequestPermission(String[] permissions, int code);

    /**
     * The seven strings are read by name in parameter order, followed by code. The outcome event
     * is Send_OnRequestPermissionRational, which carries code, permission, an int result and
     * fromSystemSettings.
     */
    abstract void Receive_RequestPermissionRational(String permission, String title, String message1, String message2, String confirmBtnTxt1, String confirmBtnTxt2, String cancelBtnTxt, int code);

    abstract void Receive_ShowToast(String title, String message);

    /**
     * isShort comes from getPropertyBool, whereas Receive_ShowToast takes a title and a message
     * and no flag.
     */
    abstract void Receive_ShowAndroidToast(String message, boolean isShort);

    /**
     * Invoked with no arguments; no property of the incoming message is read for this name.
     */
    abstract void Receive_GetPackageSignature();

    /**
     * info is decoded straight into Defines.CISNativeDeviceInfo from its class literal.
     * Ret_TestTransferClassRet puts the same type back, so this pair round-trips one structured
     * value through the message format.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_TestTransferClass(Defines.CISNativeDeviceInfo info);

    /**
     * Answered as a call through Ret_CanOpenURLRet. Send_CanOpenURLRet also exists; it emits the
     * same boolean as a separate "CanOpenURLRet" event instead of a reply.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_CanOpenURL(String url);

    abstract CISApiDispatcher.CISApiMessage Receive_GetAppTargetSDKVersion();

    abstract CISApiDispatcher.CISApiMessage Receive_GetIsDeviceRooted();

    abstract CISApiDispatcher.CISApiMessage Receive_GetOSVersionRelease();

    /**
     * The reply helper Ret_GetOSVersionSDKRet and the event helper Send_GetOSVersionSDKRet both
     * put an int "version". They differ only in method name and in whether the message is returned
     * or pushed.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_GetOSVersionSDK();

    abstract CISApiDispatcher.CISApiMessage Receive_GetVersionCode();

    abstract CISApiDispatcher.CISApiMessage Receive_GetExternalStorageDirectory();

    abstract CISApiDispatcher.CISApiMessage Receive_GetPrimaryStorageVolumePath();

    /**
     * permissions is decoded as a String[], the same way as for RequestPermission, but here the
     * handler returns the reply. Ret_RevokePermissionsRet wraps a raw APIResult under "value".
     */
    abstract CISApiDispatcher.CISApiMessage Receive_RevokePermissions(String[] permissions);

    /**
     * Dispatched from processMessage with no arguments. An Exception thrown by the handler is
     * caught and logged there; only non-Exception throwables, such as Errors, get past that catch.
     */
    abstract void Receive_StartToCrash();

    abstract CISApiDispatcher.CISApiMessage Receive_ShouldShowRequestPermissionRationale(String permission);

    abstract CISApiDispatcher.CISApiMessage Receive_CheckPermission(String permission);

    /**
     * Takes no arguments. The matching reply, Ret_GetURLQueryRecordsRet, sends a String[] "urls",
     * while single URLs are pushed as events with Send_OnURLQuery.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_GetURLQueryRecords();

    abstract void Receive_OpenAppPreference();

    abstract CISApiDispatcher.CISApiMessage Receive_GetRotationLockStatus();

    abstract CISApiDispatcher.CISApiMessage Receive_GetIsVPNConnected();

    /**
     * The package to look up is read from the "bundleId" property.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_GetIsPackageInstalled(String bundleId);

    abstract CISApiDispatcher.CISApiMessage Receive_GetMemoryInfo();

    abstract CISApiDispatcher.CISApiMessage Receive_GetLocaleInfo();

    abstract CISApiDispatcher.CISApiMessage Receive_GetPasteBoardString();

    /**
     * content is read as a string and isSensitive as a boolean. The reply,
     * Ret_SetPasteBoardStringRet, carries a raw APIResult under "ret" and drops it when null.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_SetPasteBoardString(String content, boolean isSensitive);

    abstract CISApiDispatcher.CISApiMessage Receive_GetDevToolStatus();

    abstract CISApiDispatcher.CISApiMessage Receive_GetBuildUUID();

    abstract CISApiDispatcher.CISApiMessage Receive_GetAllowBackgroundIntent();

    abstract CISApiDispatcher.CISApiMessage Receive_IsSimulator();

    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKDebugValue();

    /**
     * Ret_GetNetworkStatusRet sends status.getValue() rather than the enum itself, as
     * Send_NetworkStatusChange does for change events, so both carry the same encoded form.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_GetNetworkStatus();

    abstract CISApiDispatcher.CISApiMessage Receive_GetAndroidID();

    abstract CISApiDispatcher.CISApiMessage Receive_GetRawAndroidID();

    abstract CISApiDispatcher.CISApiMessage Receive_GetIMEI();

    /**
     * Registration has no reply. Later updates leave through Send_OnBatteryChanged, whose payload
     * type differs from the Defines.BatteryInfo sent by Ret_GetBatteryInfoRet.
     */
    abstract void Receive_RegistBatteryChangedEvent();

    abstract CISApiDispatcher.CISApiMessage Receive_GetBatteryInfo();

    /**
     * milliseconds is read with getPropertyLong and interval with getPropertyFloat before the
     * handler runs.
     */
    abstract void Receive_StartVibration(long milliseconds, float interval);

    /**
     * The handler gets an enum constant, not the wire integer. processMessage maps the
     * "predefined" int through Defines.CISHapticsPredefined.fromInteger, so an incoming 3 arrives
     * here as whatever fromInteger returns for 3.
     */
    abstract void Receive_PredefinedVibration(Defines.CISHapticsPredefined predefined);

    /**
     * events is decoded through a TypeToken so that Gson builds an ArrayList of
     * Defines.CISCustomHapticEvent rather than a list of generic maps.
     */
    abstract void Receive_CustomHaptic(ArrayList<Defines.CISCustomHapticEvent> events);

    /**
     * filePath is a string and maxSize is read with getPropertyLong. The reply,
     * Ret_ImageCompressRet, wraps the outcome as APIResult<String> under "ret".
     */
    abstract CISApiDispatcher.CISApiMessage Receive_ImageCompress(String filePath, long maxSize);

    abstract CISApiDispatcher.CISApiMessage Receive_GetAndroidBuildConst();

    abstract CISApiDispatcher.CISApiMessage Receive_GetRoundedCorner();

    /**
     * Returns nothing. The permission map comes back later through Send_OnQueryPermissions as an
     * APIResult<HashMap<String, Boolean>>.
     */
    abstract void Receive_QueryPermissions();

    /**
     * fileName is the only input. Ret_GetCISConfigRet, for the reply, and Send_GetCISConfigRet,
     * for a separate event, both put the result under "value" and omit it when null.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_GetCISConfig(String fileName);

    //----------------------发送消息----------------------

    public void Send_OnRequestPermission(int code, String[] permission, int[] result) {
        // Every event is created with PROTOCOL and its own method name, filled, and then pushed
        // immediately with CISApiDispatcher.SendMessage. Nothing is returned to the caller.
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnRequestPermission");
        __msg.putProperty("code", code);
        // A null array is left out instead of stored, so the receiver sees the key missing, while
        // code is always present because it is a primitive. Most object-valued properties in this
        // class follow this pattern. The generic APIResult payloads and the HashMap in
        // Ret_GetAndroidBuildConstRet are put without a check.
        if (permission != null) {
            __msg.putProperty("permission", permission);
        }
        if (result != null) {
            __msg.putProperty("result", result);
        }
        CISApiDispatcher.SendMessage(__msg);
    }

    /**
     * Unlike Send_OnRequestPermission, this reports a single permission with a single int result,
     * plus the fromSystemSettings flag. code, result and the flag are always written.
     */
    public void Send_OnRequestPermissionRational(int code, String permission, int result, boolean fromSystemSettings) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnRequestPermissionRational");
        __msg.putProperty("code", code);
        if (permission != null) {
            __msg.putProperty("permission", permission);
        }
        __msg.putProperty("result", result);
        __msg.putProperty("fromSystemSettings", fromSystemSettings);
        CISApiDispatcher.SendMessage(__msg);
    }

    /**
     * url is the only field, so a null url produces an event with no properties at all.
     */
    public void Send_OnURLQuery(String url) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnURLQuery");
        if (url != null) {
            __msg.putProperty("url", url);
        }

        CISApiDispatcher.SendMessage(__msg);
    }

    /**
     * Pushes a result outside any call, under the method name "CanOpenURLRet", whereas
     * Ret_CanOpenURLRet returns the same boolean as a "ret" reply.
     */
    public void Send_CanOpenURLRet(boolean result) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "CanOpenURLRet");
        __msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(__msg);
    }

    // 发送安卓SDK版本回调
    public void Send_GetOSVersionSDKRet(int version) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "GetOSVersionSDKRet");
        __msg.putProperty("version", version);
        CISApiDispatcher.SendMessage(__msg);
    }

    /**
     * action is skipped when null, but status, an APIResult of Defines.CISNativeUnitTestStatus, is
     * put as given.
     */
    public void Send_UnitTestEmitAction(String action, APIResult<Defines.CISNativeUnitTestStatus> status) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "UnitTestEmitAction");
        if (action != null) {
            __msg.putProperty("action", action);
        }
        __msg.putProperty("status", status);
        CISApiDispatcher.SendMessage(__msg);
    }

    /**
     * The data arrives already serialized as a JSON string, so it travels as a plain string
     * property rather than as a structured object.
     */
    public void Send_ActivityOnConfigurationChange(String json) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ActivityOnConfigurationChange");
        if (json != null) {
            __msg.putProperty("json", json);
        }
        CISApiDispatcher.SendMessage(__msg);
    }

    public void Send_NetworkStatusChange(Defines.CISNetworkStatus status) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "NetworkStatusChange");
        // status must be non-null, because getValue() is called on it. Only that value, not the
        // enum object, goes into the message.
        __msg.putProperty("status", status.getValue());
        CISApiDispatcher.SendMessage(__msg);
    }

    public void Send_SystemTimeChange(boolean type) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SystemTimeChange");
        __msg.putProperty("type", type);
        CISApiDispatcher.SendMessage(__msg);
    }

    public void Send_OnBatteryChanged(Defines.BatteryInfoOnBatteryChange batteryInfo) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnBatteryChanged");
        if (batteryInfo != null) {
            // batteryInfo is a Defines.BatteryInfoOnBatteryChange; when it is null, the event
            // still goes out with no properties.
            __msg.putProperty("batteryInfo", batteryInfo);
        }
        CISApiDispatcher.SendMessage(__msg);
    }

    public void Send_OnQueryPermissions(APIResult<HashMap<String, Boolean>> ret) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnQueryPermissions");
        // ret is put without a null check and holds a HashMap<String, Boolean> inside an
        // APIResult.
        __msg.putProperty("ret", ret);
        CISApiDispatcher.SendMessage(__msg);
    }

    public void Send_GetCISConfigRet(String value) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "GetCISConfigRet");
        if (value != null) {
            __msg.putProperty("value", value);
        }
        CISApiDispatcher.SendMessage(__msg);
    }

    //----------------------构造返回消息----------------------

    public CISApiDispatcher.CISApiMessage Ret_NativeIsSupportRet(boolean supported) {
        // Every reply builder uses PROTOCOL with the fixed method name "ret", so replies differ
        // only in their property names. The message is returned for the handler to hand back
        // through processMessageCall, not sent here.
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("supported", supported);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_SharedPrefGetRet(String value) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        // A null lookup result yields a reply with no "value" key at all, rather than a reply
        // carrying an empty value.
        if (value != null) {
            __msg.putProperty("value", value);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_SharedPrefGetBoolRet(boolean value) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("value", value);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_TestTransferClassRet(Defines.CISNativeDeviceInfo info) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (info != null) {
            __msg.putProperty("info", info);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetAppTargetSDKVersionRet(int version) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("version", version);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetIsDeviceRootedRet(boolean result) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("result", result);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetOSVersionReleaseRet(String version) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (version != null) {
            __msg.putProperty("version", version);
        }
        return __msg;
    }

    // 发送安卓SDK版本
    public CISApiDispatcher.CISApiMessage Ret_GetOSVersionSDKRet(int version) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("version", version);
        return __msg;
    }

    /**
     * The version code is sent as a string, while the SDK version replies carry an int.
     */
    public CISApiDispatcher.CISApiMessage Ret_GetVersionCodeRet(String version) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (version != null) {
            __msg.putProperty("version", version);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetExternalStorageDirectoryRet(String path) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (path != null) {
            __msg.putProperty("path", path);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetPrimaryStorageVolumePathRet(String path) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (path != null) {
            __msg.putProperty("path", path);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_CanOpenURLRet(boolean result) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("result", result);
        return __msg;
    }

    /**
     * Takes a raw APIResult, so its payload type is not checked here; a null value drops the
     * "value" key.
     */
    public CISApiDispatcher.CISApiMessage Ret_RevokePermissionsRet(APIResult value) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (value != null) {
            __msg.putProperty("value", value);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_ShouldShowRequestPermissionRationaleRet(boolean value) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("value", value);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_CheckPermissionRet(int status) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("status", status);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetURLQueryRecordsRet(String[] urls) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (urls != null) {
            __msg.putProperty("urls", urls);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetRotationLockStatusRet(int code) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("code", code);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetIsVPNConnectedRet(boolean connected) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("connected", connected);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetIsPackageInstalledRet(boolean isInstalled) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("isInstalled", isInstalled);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetMemoryInfoRet(APIResult<Defines.CISNativeMemoryInfo> memoryInfo) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        // memoryInfo is put even when null, unlike the null-checked object properties elsewhere in
        // this class.
        __msg.putProperty("memoryInfo", memoryInfo);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetLocaleInfoRet(Defines.CISNativeLocaleInfo info) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (info != null) {
            __msg.putProperty("info", info);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetPasteBoardStringRet(String ret) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (ret != null) {
            __msg.putProperty("ret", ret);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_SetPasteBoardStringRet(APIResult ret) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (ret != null) {
            __msg.putProperty("ret", ret);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetDevToolStatusRet(boolean enable) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("enable", enable);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetBuildUUIDRet(String uuid) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (uuid != null) {
            __msg.putProperty("uuid", uuid);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetAllowBackgroundIntentRet(boolean allow) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("allow", allow);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_IsSimulatorRet(boolean isSimulator) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("isSimulator", isSimulator);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetSDKDebugValueRet(boolean ret) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("ret", ret);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetNetworkStatusRet(Defines.CISNetworkStatus status) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        // status must be non-null, because getValue() is called on it. The reply carries that
        // value, matching Send_NetworkStatusChange.
        __msg.putProperty("status", status.getValue());
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetAndroidIDRet(String androidID) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (androidID != null) {
            __msg.putProperty("androidID", androidID);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetRawAndroidIDRet(String androidID) {
        // Builds the same message shape as Ret_GetAndroidIDRet, under the same "androidID" key;
        // only the handler that returns it tells the two apart.
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (androidID != null) {
            __msg.putProperty("androidID", androidID);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetIMEIRet(APIResult<String> result) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        // The IMEI is wrapped in an APIResult<String>, so the reply carries the result wrapper
        // rather than a bare string.
        __msg.putProperty("result", result);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetBatteryInfoRet(Defines.BatteryInfo batteryInfo) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (batteryInfo != null) {
            __msg.putProperty("batteryInfo", batteryInfo);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_ImageCompressRet(APIResult<String> ret) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        __msg.putProperty("ret", ret);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetAndroidBuildConstRet(HashMap<String, String> buildConst) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        // buildConst, a HashMap<String, String>, is put without a null check.
        __msg.putProperty("buildConst", buildConst);
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetRoundedCornerRet(ArrayList<Defines.CISNativeRoundedCorner> roundedCorner) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        // A list of Defines.CISNativeRoundedCorner goes out under "roundedCorner"; a null list
        // omits the key.
        if (roundedCorner != null) {
            __msg.putProperty("roundedCorner", roundedCorner);
        }
        return __msg;
    }

    public CISApiDispatcher.CISApiMessage Ret_GetCISConfigRet(String value) {
        CISApiDispatcher.CISApiMessage __msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (value != null) {
            __msg.putProperty("value", value);
        }
        return __msg;
    }

    //----------------------消息处理----------------------

    //返回值为true，说明认为该消息会被响应，会被闭包回调，返回false，该消息不会被响应或者自己处理异常
    public boolean Dispatch_Message(String method, CISApiDispatcher.CISApiMessage __msg) {
        // The default hook does nothing and reports false. processMessage calls it after its
        // switch for every method name, including names the switch already handled, and does not
        // read the result. An override can therefore observe all no-reply messages or handle names
        // the switch lacks.
        return false;
    }

    public CISApiDispatcher.CISApiMessage Dispatch_MessageCall(String method, CISApiDispatcher.CISApiMessage __msg) {
        // The default returns null. processMessageCall reaches this hook only for names with no
        // case of their own, so without an override an unknown call gets a null reply.
        return null;
    }


    /**
     * Handles messages that expect no reply. A name with a case is decoded and passed to its
     * handler, and then, unless something threw, Dispatch_Message runs. For example,
     * "StartVibration" calls Receive_StartVibration with a long and a float, then
     * Dispatch_Message("StartVibration", msg).
     */
    @Override
    public void processMessage(String method, CISApiDispatcher.CISApiMessage __msg) {
        // One try covers decoding, the handler and the hook. An Exception in any of them skips the
        // rest, including Dispatch_Message, and ends in the catch below.
        try {
            switch (method) {
                case "SharedPrefSet":
                    Receive_SharedPrefSet(__msg.getPropertyString("key"), __msg.getPropertyString("value"));
                    break;

                case "SharedPrefSetBool":
                    Receive_SharedPrefSetBool(__msg.getPropertyString("key"), __msg.getPropertyBool("value"));
                    break;

                case "SharedPrefRemoveForKey":
                    Receive_SharedPrefRemoveForKey(__msg.getPropertyString("key"));
                    break;

                case "OpenURL":
                    // The arguments are evaluated left to right, so if decoding "options" throws,
                    // newTask is never read and the handler is not invoked.
                    Receive_OpenURL(
                            __msg.getPropertyString("url"),
                            __msg.getProperty("options", new TypeToken<HashMap<String, String>>() {
                            }.getType()),
                            __msg.getPropertyBool("newTask")
                    );
                    break;

                case "RequestPermission":
                    Receive_RequestPermission(
                            __msg.getProperty("permissions", String[].class),
                            __msg.getPropertyInt("code")
                    );
                    break;

                case "RequestPermissionRational":
                    Receive_RequestPermissionRational(
                            __msg.getPropertyString("permission"),
                            __msg.getPropertyString("title"),
                            __msg.getPropertyString("message1"),
                            __msg.getPropertyString("message2"),
                            __msg.getPropertyString("confirmBtnTxt1"),
                            __msg.getPropertyString("confirmBtnTxt2"),
                            __msg.getPropertyString("cancelBtnTxt"),
                            __msg.getPropertyInt("code")
                    );
                    break;

                case "ShowToast":
                    Receive_ShowToast(
                            __msg.getPropertyString("title"),
                            __msg.getPropertyString("message")
                    );
                    break;

                case "ShowAndroidToast":
                    Receive_ShowAndroidToast(
                            __msg.getPropertyString("message"),
                            __msg.getPropertyBool("isShort")
                    );
                    break;

                case "GetPackageSignature":
                    Receive_GetPackageSignature();
                    break;

                case "StartToCrash":
                    Receive_StartToCrash();
                    break;

                case "OpenAppPreference":
                    Receive_OpenAppPreference();
                    break;

                case "RegistBatteryChangedEvent":
                    Receive_RegistBatteryChangedEvent();
                    break;

                case "StartVibration":
                    Receive_StartVibration(
                            __msg.getPropertyLong("milliseconds"),
                            __msg.getPropertyFloat("interval")
                    );
                    break;

                case "PredefinedVibration":
                    Receive_PredefinedVibration(
                            Defines.CISHapticsPredefined.fromInteger(__msg.getPropertyInt("predefined"))
                    );
                    break;

                case "CustomHaptic":
                    Receive_CustomHaptic(
                            __msg.getProperty("events", new TypeToken<ArrayList<Defines.CISCustomHapticEvent>>() {
                            }.getType())
                    );
                    break;

                case "QueryPermissions":
                    Receive_QueryPermissions();
                    break;

                // Unknown names fall through with nothing decoded; they still reach
                // Dispatch_Message below.
                default:
                    break;
            }

            Dispatch_Message(method, __msg);
        } catch (Exception e) {
            // The exception is logged under the incoming message's Protocol value and then
            // swallowed, so the caller of processMessage never receives it.
            Log.e(__msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
    }

    /**
     * Handles calls that expect a reply. Each case decodes its properties and returns the
     * handler's message directly, so no case needs a break. For example, "CheckPermission" reads
     * "permission" as a string and returns whatever Receive_CheckPermission builds.
     */
    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage __msg) {
        try {
            switch (method) {
                case "NativeIsSupport":
                    return Receive_NativeIsSupport();

                case "SharedPrefGet":
                    return Receive_SharedPrefGet(
                            __msg.getPropertyString("key")
                    );

                case "SharedPrefGetBool":
                    return Receive_SharedPrefGetBool(
                            __msg.getPropertyString("key")
                    );

                case "TestTransferClass":
                    // As in processMessage, the structured argument is decoded from its class
                    // literal, because Defines.CISNativeDeviceInfo is not generic and needs no
                    // TypeToken.
                    return Receive_TestTransferClass(
                            __msg.getProperty("info", Defines.CISNativeDeviceInfo.class)
                    );

                case "GetAppTargetSDKVersion":
                    return Receive_GetAppTargetSDKVersion();

                case "GetIsDeviceRooted":
                    return Receive_GetIsDeviceRooted();

                case "GetOSVersionRelease":
                    return Receive_GetOSVersionRelease();

                case "GetOSVersionSDK":
                    return Receive_GetOSVersionSDK();

                case "GetVersionCode":
                    return Receive_GetVersionCode();

                case "GetExternalStorageDirectory":
                    return Receive_GetExternalStorageDirectory();

                case "GetPrimaryStorageVolumePath":
                    return Receive_GetPrimaryStorageVolumePath();

                case "CanOpenURL":
                    return Receive_CanOpenURL(
                            __msg.getPropertyString("url")
                    );

                case "RevokePermissions":
                    return Receive_RevokePermissions(
                            __msg.getProperty("permissions", String[].class)
                    );

                case "ShouldShowRequestPermissionRationale":
                    return Receive_ShouldShowRequestPermissionRationale(
                            __msg.getPropertyString("permission")
                    );

                case "CheckPermission":
                    return Receive_CheckPermission(
                            __msg.getPropertyString("permission")
                    );

                case "GetURLQueryRecords":
                    return Receive_GetURLQueryRecords();

                case "GetRotationLockStatus":
                    return Receive_GetRotationLockStatus();

                case "GetIsVPNConnected":
                    return Receive_GetIsVPNConnected();

                case "GetIsPackageInstalled":
                    return Receive_GetIsPackageInstalled(
                            __msg.getPropertyString("bundleId")
                    );

                case "GetMemoryInfo":
                    return Receive_GetMemoryInfo();

                case "GetLocaleInfo":
                    return Receive_GetLocaleInfo();

                case "GetPasteBoardString":
                    return Receive_GetPasteBoardString();

                case "SetPasteBoardString":
                    // Both properties are read before the handler runs; a decoding failure in
                    // either one sends control to the catch, and the call yields null.
                    return Receive_SetPasteBoardString(
                            __msg.getPropertyString("content"),
                            __msg.getPropertyBool("isSensitive")
                    );


                case "GetDevToolStatus":
                    return Receive_GetDevToolStatus();

                case "GetBuildUUID":
                    return Receive_GetBuildUUID();

                case "GetAllowBackgroundIntent":
                    return Receive_GetAllowBackgroundIntent();

                case "IsSimulator":
                    return Receive_IsSimulator();

                case "GetSDKDebugValue":
                    return Receive_GetSDKDebugValue();

                case "GetNetworkStatus":
                    return Receive_GetNetworkStatus();

                case "GetAndroidID":
                    return Receive_GetAndroidID();

                case "GetRawAndroidID":
                    return Receive_GetRawAndroidID();

                case "GetIMEI":
                    return Receive_GetIMEI();

                case "GetBatteryInfo":
                    return Receive_GetBatteryInfo();

                case "ImageCompress":
                    return Receive_ImageCompress(
                            __msg.getPropertyString("filePath"),
                            __msg.getPropertyLong("maxSize")
                    );

                case "GetAndroidBuildConst":
                    return Receive_GetAndroidBuildConst();

                case "GetRoundedCorner":
                    return Receive_GetRoundedCorner();

                case "GetCISConfig":
                    return Receive_GetCISConfig(
                            __msg.getPropertyString("fileName")
                    );

                default:
                    // Names without a case go to Dispatch_MessageCall, whose default returns null.
                    return Dispatch_MessageCall(method, __msg);
            }
        } catch (Exception e) {
            // After logging, control leaves the try and reaches the null return below, so a
            // failing call yields a null reply rather than an exception.
            Log.e(__msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }

        // Reached only after a caught exception, because every case and the default return
        // earlier.
        return null;
    }
}
