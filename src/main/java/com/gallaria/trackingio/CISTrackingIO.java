/*
 * Forwards analytics calls from the framework's analytics protocol to the Tracking SDK, gated on a
 * stored privacy-consent flag. onCreate reads that flag once, registers this object under PROTOCOL
 * and pre-initialises; onActivityCreated then runs full initialisation, either directly or, if
 * pre-init had not run yet, after pre-init plus a one-second main-thread delay. Both steps do
 * nothing while consent is false, and m_privacyDone is assigned only in onCreate, so a consent
 * change is seen only on a later onCreate. Transaction and special-event calls are dropped until
 * m_inited is set, while account and login calls are forwarded without that check.
 */
package com.gallaria.trackingio;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.AnalyticsProtocol;
import com.reyun.tracking.sdk.Tracking;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CISTrackingIO extends CISCustomSDK implements AnalyticsProtocol.IAnalyticsProtocol
{
    /**
     * Set only by initSDK after the consent check passes; Receive_LogTransection and
     * Receive_LogSpecialEvent return early while it is false.
     */
    private boolean m_inited = false;
    /**
     * Set on the first preInitSDK call even when consent is false, so pre-init is never retried by
     * this instance.
     */
    private boolean m_preInited = false;
    private boolean m_privacyDone;

    public static String PROTOCOL = "com.gallaria.trackingio";
    public static final String PROTOCOL_ANALYTICS = "com.gallaria.analytics";

    private static final String TAG = "CISTrackingIO";
    /**
     * Filled from the "setAppDuration" config entry during initSDK.
     */
    private String setAppDuration;

    @Override
    public void onCreate(Application app)
    {
        // Defaults to false when the key has never been stored.
        m_privacyDone = CISApplication.getSharedPrefernce().getBoolean("CIS_PRIVACY_STATUS",false);

        AnalyticsProtocol.RegisterProtocol(PROTOCOL, this);
        // Because pre-init runs here, a later onActivityCreated normally takes the direct initSDK
        // branch.
        preInitSDK();
    }

    @Override
    public void onActivityCreated(Activity curActivity)
    {
        // Reached only when an activity is created before onCreate has run on this instance.
        if (!m_preInited) {
            preInitSDK();

            // 预初始化后延迟1秒再初始化
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    initSDK();
                }
            }, 1000);
        } else {
            // Runs on every activity creation; after the first successful run the m_inited check
            // makes it return at once.
            initSDK();
        }
    }

    @Override
    public void onActivityDestroyed(Activity curActivity) {
        CISApplication.LogD(TAG, "TrackingIO Exit SDK!");
        // Called on every activity destroy, whether or not initSDK got past its checks.
        Tracking.exitSdk();
    }

    private void preInitSDK() {
        if (m_preInited) return;
        // Marked before the consent check, so a call without consent still counts as done.
        m_preInited = true;

        if (m_privacyDone) {
            CISApplication.LogD(TAG, "TrackingIO PreInit");
            String appkey = CISApplication.GetConfigData(this.getClass().getName(), "AppKey");
            Tracking.preInit(CISApplication.getApplication(), appkey);
        }
    }

    private void initSDK()
    {
        // Without the user's consent, as for preInit, the SDK isn't started.
        if (!m_privacyDone) return;
        if (m_inited) return;
        m_inited = true;

        String appkey = CISApplication.GetConfigData(this.getClass().getName(), "AppKey");
        String channel = "";

        try {
            // The "TrackingIOChannel" asset file takes priority. The config "Channel" value is
            // used only when opening or reading the asset throws IOException. Bytes are decoded
            // with the platform default charset.
            InputStream inputStream = CISApplication.getApplication().getAssets().open("TrackingIOChannel");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            channel = new String(buffer);
        } catch (IOException e) {
            channel = CISApplication.GetConfigData(this.getClass().getName(), "Channel");
        }

        // Only read and stored here; it is not passed to the Tracking calls below.
        setAppDuration = CISApplication.GetConfigData(this.getClass().getName(), "setAppDuration");

        CISApplication.LogD(TAG, "Appkey: " + appkey + " channel: " + channel);
        // SDK debug output follows the framework's SDK debug switch.
        Tracking.setDebugMode(CISApplication.getSDKDbg());
        Tracking.initWithKeyAndChannelId(CISApplication.getApplication(), appkey, channel);
        CISApplication.LogD(TAG, "TrackingIO SDKInit");
    }
    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {}

    @Override
    public void Receive_LogUserData(String userId, String gender, int age, String version)
    {
        //无对应接口
    }

    @Override
    public void Receive_LogEvent(String name, HashMap data)
    {
        CISApplication.LogD(TAG, "TrackingIO-> LogEvent");
        //无对应接口
    }

    @Override
    public void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data)
    {
        if (!m_inited) return;
        CISApplication.LogD(TAG, "LogTransaction TransID: " + transId + " ItemName: " + item);
        // Example: data {"paymentType": "card"} gives "card"; a null map or a missing or null
        // entry gives "CISUnknown".
        String payType = (data != null && data.get("paymentType") != null) ? data.get("paymentType").toString() : "CISUnknown";
        // A null or empty currency code falls back to "CNY", e.g. "" becomes "CNY" and "USD" stays
        // "USD".
        String payCoin = currencyCode == null || currencyCode.isEmpty() ? "CNY" : currencyCode;

        // The double price is narrowed to float because the Tracking payment call takes a float
        // amount.
        Tracking.setPayment(transId, payType, payCoin, (float)price);
    }

    @Override
    public void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent specialEvent, HashMap data)
    {
        if (!m_inited) return;

        // None is only logged. Of the other events only AdClick is forwarded, and it reads
        // "adPlatform" and "adID" from data.
        if(specialEvent == Defines.AnalyticsSpecialEvent.None) {
            CISApplication.LogD(TAG, "Even is None"+specialEvent);
            return;
        }
        switch (specialEvent) {
            case AdClick:
                setAdClick(data.get("adPlatform").toString(), data.get("adID").toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data)
    {
    }

    /**
     * Forwarded without the m_inited check, so it reaches the Tracking SDK even before initSDK
     * succeeded.
     */
    @Override
    public void Receive_RegisterAccount(String accountID) {
        // 将设置ID
        Tracking.setRegisterWithAccountID(accountID);
    }

    @Override
    public void Receive_StartSession(String userId)
    {
        // A session start is reported as a successful login for userId, also without the m_inited
        // check.
        Tracking.setLoginSuccessBusiness(userId);
    }

    @Override
    public void Receive_EndSession(String userId) {
        //无对应接口


    }

    @Override
    public void Receive_RegistSuperProperty(HashMap data) {
        //无对应接口
    }
    @Override
    public void Receive_UnregisterSuperProperty(String[] keys) {
        //无对应接口
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        // Returns the same TrackingIO id whatever category is asked for.
        return AnalyticsProtocol.Ret_GetSDKIdRet(Defines.GASDKEnum.TrackingIOGASDKInfo.toString());
    }

    private void setAdClick(String  adPlatform, String  aduniqueID) {
        CISApplication.LogD(TAG, "Event AdClick");
        Tracking.setAdClick(adPlatform, aduniqueID);
    }

    private void setAdShow(String  adPlatform, String  adTypeID, String  aduniqueID) {
        CISApplication.LogD(TAG, "Event AdShow");
        Tracking.setAdShow(adPlatform, adTypeID, aduniqueID);
    }
}
