/*
 * Bridges the framework's notify protocol to the push agent. onCreateInAllProcesses
 * pre-initialises in every process, registers the protocol only in the main process and, there,
 * runs full init at once if consent is stored; otherwise init runs when a Notify SDKInit request
 * arrives. init configures the agent, installs message and click handlers and starts registration,
 * whose device token is kept in mDeviceToken and reported through SendInitResult. Tag and alias
 * requests capture the current message id before the asynchronous call and hand it back with
 * SetNextSendMsgId in the callback, so each reply is paired with its request. Shown notifications
 * become Received events and taps become ReceivedClick events.
 */
package com.gallaria.umeng.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICISMutltiProcessSDK;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.gallaria.cisframework.protocol.NotifyProtocol;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.AccsClientConfig;
import com.taobao.agoo.TaobaoRegister;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CISUMengPush extends CISCustomSDK implements ICISMutltiProcessSDK, ICIScustomSDK1,
        NotifyProtocol.INotifyProtocol,
        NotifyProtocol.INotifyAttributionProtocol
{
    private String TAG = "[CISUMengPush]";
    private String PROTOCOL = "com.gallaria.umeng.push";

    /**
     * Set by init; onActivityCreated uses it only after m_inited is true.
     */
    private Application m_app;
    /**
     * Set on every activity creation; RegisterThirdPartySDK loads vendor classes through this
     * activity's class loader.
     */
    private Activity m_activity;
    private boolean m_inited = false;
    /**
     * Assigned only in init, so every tag and alias handler needs init to have run before it is
     * called.
     */
    private PushAgent mPushAgent;
    /**
     * Stays empty until registration succeeds; empty means a failed init result and an empty token
     * from Receive_NotifyGetToken.
     */
    private String mDeviceToken = "";
    private String m_clsName;
    /**
     * Holds only the latest tap stored before init finished; a newer one replaces it.
     */
    private UMessage m_cacheMsg = null;

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category)
    {
        // Requests for other categories are ignored; init runs with onActivity true so a result is
        // reported once a token exists.
        if (category == Defines.ProtocolCategory.Notify) {
            init(CISApplication.getApplication(), true);
        }
    }

    @Override
    public void Receive_NotifyClearAccounts(HashMap accounts) {}

    @Override
    public void Receive_NotifyAddTags(ArrayList<String> tags)
    {
        // The id of the request being handled now; the callback runs later, when the dispatcher's
        // current message may differ, so it is captured here.
        long msgId = CISApiDispatcher.MsgCtx().MessageId;

        // The list is copied into an array of matching length for the varargs tag call.
        String[] tagArray = tags.toArray(new String[0]);
        mPushAgent.getTagManager().addTags(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean isSuccess, ITagManager.Result result)
            {
                // Restores the captured id so the reply below is sent under the request that asked
                // for it.
                CISApiDispatcher.SetNextSendMsgId(msgId);

                if (isSuccess) {
                    CISApplication.LogD(TAG, "addTags result = " + isSuccess + ", message = " + result.jsonString);
                    NotifyProtocol.Send_OnNotifyReturnMessage("AddTags", APIResult.Success());
                } else {
                    CISApplication.LogD(TAG, "addTags result = " + isSuccess + ", message = " + result.jsonString);
                    String msg = result.jsonString;
                    // The failure code sent back is result.errors parsed as an int, or 0 when the
                    // service gives a text or nothing there.
                    int code = 0;
                    try {
                        code = Integer.parseInt(result.errors);
                    } catch (NumberFormatException e) {
                    }
                    NotifyProtocol.Send_OnNotifyReturnMessage("AddTags",
                            APIResult.Error(NotifyProtocol.CISNotifyRetCode.OperateFailed.getValue(), msg, code));
                }
            }
        }, tagArray);
    }

    @Override
    public void Receive_NotifyDeleteTags(ArrayList<String> tags)
    {
        long msgId = CISApiDispatcher.MsgCtx().MessageId;

        String[] tagArray = tags.toArray(new String[0]);
        mPushAgent.getTagManager().deleteTags(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean isSuccess, ITagManager.Result result)
            {
                // Same pairing as for AddTags, so the DeleteTags reply carries the original
                // request's id.
                CISApiDispatcher.SetNextSendMsgId(msgId);

                if (isSuccess) {
                    CISApplication.LogD(TAG, "deleteTags result = " + isSuccess + ", message = " + result.jsonString);
                    NotifyProtocol.Send_OnNotifyReturnMessage("DeleteTags", APIResult.Success());
                } else {
                    CISApplication.LogD(TAG, "deleteTags result = " + isSuccess + ", errors = " + result.errors );
                    String msg = result.jsonString;
                    // Same rule as AddTags: errors parsed as an int, else 0.
                    int code = 0;
                    try {
                        code = Integer.parseInt(result.errors);
                    } catch (NumberFormatException e) {
                    }
                    NotifyProtocol.Send_OnNotifyReturnMessage("DeleteTags",
                            APIResult.Error(NotifyProtocol.CISNotifyRetCode.OperateFailed.getValue(), msg, code));
                }
            }
        }, tagArray);
    }

    @Override
    public void Receive_NotifyGetTags()
    {
        long msgId = CISApiDispatcher.MsgCtx().MessageId;

        mPushAgent.getTagManager().getTags(new TagManager.TagListCallBack() {
            @Override
            public void onMessage(boolean isSuccess, List<String> tags)
            {
                CISApiDispatcher.SetNextSendMsgId(msgId);

                // A null tag list is logged as a count of 0.
                CISApplication.LogD(TAG, "getTags result = " + isSuccess + ", data × " + (tags == null ? 0 : tags.size()));
                if (isSuccess) {
                    // The returned tags are copied into a new ArrayList for the success payload.
                    NotifyProtocol.Send_OnNotifyGetTags(APIResult.Success(new ArrayList<>(tags)));
                }
                else {
                    // Failures send a fixed text with detail code 0, since this callback gives no
                    // error text.
                    NotifyProtocol.Send_OnNotifyReturnMessage("GetTags",
                            APIResult.Error(NotifyProtocol.CISNotifyRetCode.OperateFailed.getValue(), "get tags failed", 0));
                }
            }
        });
    }

    @Override
    public void Receive_NotifySetAccounts(HashMap accounts)
    {
        // A null or empty map returns with no reply at all.
        if (accounts == null || accounts.isEmpty()) return;

        long msgId = CISApiDispatcher.MsgCtx().MessageId;
        // Only the first entry is used; with several entries the HashMap's iteration order decides
        // which one. Example: {"uid": "u123"} gives type "uid" and alias "u123".
        Map.Entry entry = (Map.Entry) accounts.entrySet().iterator().next();
        String alias = entry.getValue().toString(); //别名.
        String type = entry.getKey().toString(); //绑定的id

        mPushAgent.setAlias(alias, type, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message)
            {
                CISApiDispatcher.SetNextSendMsgId(msgId);

                CISApplication.LogD(TAG, "setAlias result = " + isSuccess + ", message = " + message);
                if (isSuccess) {
                    NotifyProtocol.Send_OnNotifyReturnMessage("SetAccounts", APIResult.Success());
                }
                else {
                    NotifyProtocol.Send_OnNotifyReturnMessage("SetAccounts",
                            APIResult.Error(NotifyProtocol.CISNotifyRetCode.OperateFailed.getValue(), message, 0));
                }
            }
        });
    }

    @Override
    public void Receive_NotifyAddAccounts(HashMap accounts)
    {
        if (accounts == null || accounts.isEmpty()) return;

        long msgId = CISApiDispatcher.MsgCtx().MessageId;
        // Same single-entry rule as SetAccounts, so extra entries are not added.
        Map.Entry entry = (Map.Entry) accounts.entrySet().iterator().next();
        String alias = entry.getValue().toString(); //别名.
        String type = entry.getKey().toString(); //绑定的id

        mPushAgent.addAlias(alias, type, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message)
            {
                CISApiDispatcher.SetNextSendMsgId(msgId);

                CISApplication.LogD(TAG, "addAlias result = " + isSuccess + ", message = " + message);
                if (isSuccess) {
                    NotifyProtocol.Send_OnNotifyReturnMessage("AddAccounts", APIResult.Success());
                }
                else {
                    NotifyProtocol.Send_OnNotifyReturnMessage("AddAccounts",
                            APIResult.Error(NotifyProtocol.CISNotifyRetCode.OperateFailed.getValue(), message, 0));
                }
            }
        });
    }

    @Override
    public void Receive_NotifyDelAccounts(HashMap accounts)
    {
        if (accounts == null || accounts.isEmpty()) return;

        long msgId = CISApiDispatcher.MsgCtx().MessageId;
        // Same single-entry rule as SetAccounts; only one alias is removed per call.
        Map.Entry entry = (Map.Entry) accounts.entrySet().iterator().next();
        String alias = entry.getValue().toString(); //别名.
        String type = entry.getKey().toString(); //绑定的id

        mPushAgent.deleteAlias(alias, type, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message)
            {
                CISApiDispatcher.SetNextSendMsgId(msgId);

                CISApplication.LogD(TAG, "deleteAlias result = " + isSuccess + ", message = " + message);
                if (isSuccess) {
                    NotifyProtocol.Send_OnNotifyReturnMessage("DelAccounts", APIResult.Success());
                }
                else {
                    NotifyProtocol.Send_OnNotifyReturnMessage("DelAccounts",
                            APIResult.Error(NotifyProtocol.CISNotifyRetCode.OperateFailed.getValue(), message, 0));
                }
            }
        });
    }

    @Override
    public void Receive_NotifySetUserAttrs(HashMap attrs) { //不处理
    }

    @Override
    public void Receive_NotifyAddUserAttrs(HashMap attrs) { //不处理
    }

    @Override
    public void Receive_NotifyDelUserAttrs(HashMap attrs) { //不处理
    }

    @Override
    public void Receive_NotifySetBadge(int badge) {
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category)
    {
        if (category == Defines.ProtocolCategory.Notify) {
            // Any other category gets null.
            return NotifyProtocol.Ret_GetSDKIdRet(NotifyProtocol.NotificationSDKEnum.UMengNotificationSDKInfo.toString());
        }
        return null;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_NotifyGetToken()
    {
        // Returns whatever token is held now, an empty string before registration succeeds.
        return NotifyProtocol.Ret_NotifyGetTokenRet(mDeviceToken);
    }

    @Override
    public void Receive_FetchCacheMsg(HashMap extra) {
        // The cached tap is sent once as a click and then cleared, so a second fetch sends
        // nothing.
        if (m_cacheMsg != null) {
            processCustomMsg(m_cacheMsg, true);
            m_cacheMsg = null;
        }
    }

    private String GetConfigData(String key)
    {
        // The class name is looked up once and reused for later config reads.
        if (m_clsName == null) m_clsName = this.getClass().getName();
        return CISApplication.GetConfigData(m_clsName, key);
    }

    private void processCustomMsg(UMessage uMessage, boolean isClick)
    {
        NotifyProtocol.NotifyMessage msg = new NotifyProtocol.NotifyMessage();
        msg.title = uMessage.title;
        msg.content = uMessage.text;

        // The extra map becomes a JSON object string, e.g. {"k": "v"} gives "{\"k\":\"v\"}"; with
        // no extras customContent is left unset.
        if (uMessage.extra != null && !uMessage.extra.isEmpty()) {
            msg.customContent = new JSONObject(uMessage.extra).toString();
        }

        // isClick picks the event: true for a tap or cached tap, false for a notification being
        // shown.
        if (isClick) NotifyProtocol.Send_OnNotifyReceivedClick(APIResult.Success(msg));
        else NotifyProtocol.Send_OnNotifyReceived(APIResult.Success(msg));
    }

    //通过反射注册各厂商推送sdk
    private void RegisterThirdPartySDK()
    {
        // Each of the five vendor classes is tried in its own try block, so one that is absent or
        // fails is logged and the next is still tried; each is loaded by name and its static
        // no-argument register is invoked with a null receiver.
        ClassLoader loader = m_activity.getClassLoader();
        //小米
        try {
            Class<?> clazz = loader.loadClass("com.gallaria.umeng.push.register.MiPushRegister");
            if (clazz != null) {
                Method method = clazz.getMethod("register");
                method.invoke(null);
            }
        } catch (Exception e) {
            CISApplication.Log(TAG, e.getLocalizedMessage());
        }
        //华为
        try {
            Class<?> clazz = loader.loadClass("com.gallaria.umeng.push.register.HuaWeiRegister");
            if (clazz != null) {
                Method method = clazz.getMethod("register");
                method.invoke(null);
            }
        } catch (Exception e) {
            CISApplication.Log(TAG, e.getLocalizedMessage());
        }
        //OPPO
        try {
            Class<?> clazz = loader.loadClass("com.gallaria.umeng.push.register.OppoRegister");
            if (clazz != null) {
                Method method = clazz.getMethod("register");
                method.invoke(null);
            }
        } catch (Exception e) {
            CISApplication.Log(TAG, e.getLocalizedMessage());
        }
        //VIVO
        try {
            Class<?> clazz = loader.loadClass("com.gallaria.umeng.push.register.VivoRegister");
            if (clazz != null) {
                Method method = clazz.getMethod("register");
                method.invoke(null);
            }
        } catch (Exception e) {
            CISApplication.Log(TAG, e.getLocalizedMessage());
        }
        //荣耀
        try {
            Class<?> clazz = loader.loadClass("com.gallaria.umeng.push.register.HonorRegister");
            if (clazz != null) {
                Method method = clazz.getMethod("register");
                method.invoke(null);
            }
        } catch (Exception e) {
            CISApplication.Log(TAG, e.getLocalizedMessage());
        }
    }

    private void SendInitResult()
    {
        // Success is judged only by having a non-empty device token.
        boolean success = mDeviceToken != null && !mDeviceToken.isEmpty();
        NotifyProtocol.Send_SDKInitResult(NotifyProtocol.NotificationSDKEnum.UMengNotificationSDKInfo.toString(), success, null);
    }

    @Override
    public void onActivityCreated(Activity curActivity)
    {
        m_activity = curActivity;
        // Before init has run, nothing is started here; init's register callback does the same
        // work when onActivity is true.
        if (m_inited)
        {
            PushAgent.getInstance(m_app).onAppStart();
            RegisterThirdPartySDK();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

    @Override
    public void onCreateInAllProcesses(Application app, boolean isMainProcess)
    {
        // Pre-init runs in every process and before any consent check.
        preInit(app);

        // Only the main process answers notify protocol calls.
        if (isMainProcess) NotifyProtocol.RegisterProtocol(PROTOCOL, this);

        boolean privacyDone = CISApplication.getSharedPrefernce().getBoolean("CIS_PRIVACY_STATUS",false);
        // Init from here passes onActivity false, so the register callback stores the token but
        // skips app start, vendor registration and the result report.
        if (isMainProcess && privacyDone) init(app, false);
    }

    private void preInit(Application app)
    {
        CISApplication.LogD(TAG, "preInit");
        String appkey = GetConfigData("AppKey");
        String secret = GetConfigData("Secret");
        String channel = GetConfigData("Channel");

        // Without both key and secret, all pre-init steps are skipped; init still reads the same
        // entries later.
        if (appkey == null || appkey.isEmpty() || secret == null || secret.isEmpty()) {
            Log.w(TAG, "Register Fail! Please check your AppKey or Secret");
            return;
        }
        // The "Unknown" fallback applies only to pre-init; init passes the raw Channel value.
        if (channel == null || channel.isEmpty()) channel = "Unknown";

        UMConfigure.preInit(app, appkey, channel);

        // ACCS初始化
        try {
            AccsClientConfig.Builder builder = new AccsClientConfig.Builder();
            // The key is prefixed, e.g. "abc" becomes "umeng:abc".
            builder.setAppKey("umeng:" + appkey);
            builder.setAppSecret(secret);
            builder.setTag("default");
            ACCSClient.init(app, builder.build());
            TaobaoRegister.setAccsConfigTag(app, "default");
        } catch (Exception e) {
            // Setup failures are only printed; pre-init ends normally either way.
            e.printStackTrace();
        }
    }

    private void init(Application app, boolean onActivity)
    {
        // The early return needs all three: already inited, a token, and a call from SDKInit; e.g.
        // an SDKInit before the token arrives runs the full setup again.
        if (m_inited && mDeviceToken != null && !mDeviceToken.isEmpty() && onActivity) {
            CISApplication.LogD(TAG, "Already inited");
            SendInitResult();
            return;
        }
        m_app = app;
        // Library logging follows the framework's verbose-log setting.
        UMConfigure.setLogEnabled(CISApplication.getLogVerb());
        String appkey = CISApplication.GetConfigData(this.getClass().getName(), "AppKey");
        String secret = CISApplication.GetConfigData(this.getClass().getName(), "Secret");
        String channel = CISApplication.GetConfigData(this.getClass().getName(), "Channel");

        UMConfigure.init(m_app, appkey, channel, UMConfigure.DEVICE_TYPE_PHONE, secret);

        mPushAgent = PushAgent.getInstance(m_app);
        // The notification channel name is taken from the Channel config value.
        mPushAgent.setNotificationChannelName(channel);
        CISApplication.LogD(TAG, "Set Channel: " + channel);

        mPushAgent.setResourcePackageName(m_app.getApplicationContext().getPackageName());

        UmengMessageHandler messageHandler = new UmengMessageHandler()
        {
            @Override
            public Notification getNotification(Context context, UMessage msg)
            {
                // Every notification about to be shown is reported as Received before the default
                // notification is built.
                processCustomMsg(msg, false);
                return super.getNotification(context, msg);
            }

            @Override
            public void dealWithCustomMessage(Context context, UMessage msg) {
                super.dealWithCustomMessage(context, msg);
            }
        };
        mPushAgent.setMessageHandler(messageHandler);

        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void openActivity(Context context, UMessage msg) {
                super.openActivity(context, msg);
                // Once init has completed the tap is reported at once.
                if (m_inited) processCustomMsg(msg, true);
                else m_cacheMsg = msg;
                CISApplication.LogD(TAG, "click openActivity: " + msg.getRaw().toString());
            }

            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
                if (m_inited) processCustomMsg(msg, true);
                else m_cacheMsg = msg;
                CISApplication.LogD(TAG, "click launchApp: " + msg.getRaw().toString());
            }

            @Override
            public void dismissNotification(Context context, UMessage msg) {
                // Dismissals are only logged and not reported to the framework.
                super.dismissNotification(context, msg);
                CISApplication.LogD(TAG, "click dismissNotification: " + msg.getRaw().toString());
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);

        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                // The token is stored on every success, whatever onActivity is.
                mDeviceToken = deviceToken;

                // Only an SDKInit-driven init starts the app session, registers vendor channels
                // and reports the result from here.
                if (onActivity) {
                    PushAgent.getInstance(m_app).onAppStart();
                    RegisterThirdPartySDK();
                    SendInitResult();
                }
            }

            @Override
            public void onFailure(String code, String message) {
                // A failure is only logged; no init result is sent and mDeviceToken keeps its
                // previous value.
                CISApplication.LogE(TAG, "UMengPush register failed: " + code + "\n" + message);
            }
        });
        // The flag is set once the handlers are installed, before registration finishes: a tap
        // that the library hands to the click handler while it is installed is cached for
        // FetchCacheMsg, later ones are processed directly.
        m_inited = true;
        CISApplication.LogD(TAG, "Init OnCreate");
    }
}
