/*
 * Bridges the framework's analytics and message protocols to the ThinkingData SDK. It keeps a
 * release instance and, when a distinct debug app ID is configured, a debug instance. onCreate
 * restores the UseDebugApp and SubmitData flags and registers the receiver, and Receive_SDKInit
 * builds the instances once. A SetSDKConfig message then picks which instance becomes thinkSDK and
 * flushes events cached while none was chosen. Login, logout and tracking IDs go to both
 * instances, and a tracking ID that arrives before init is held until init finishes.
 */
package com.gallaria.thinkingdata;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.TDFirstEvent;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.AnalyticsProtocol;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class CISThinkingData implements AnalyticsProtocol.IAnalyticsProtocol, CISApiDispatcher.CISApiProtocol, ICIScustomSDK {
    private static final String KEY_USE_DEBUG_APP = "cis.thinkingdata.debug";
    private static final String KEY_SUBMIT_DATA = "cis.thinkingdata.submit";
    private static final String TAG = "CISThinkingData";

    public static String PROTOCOL = "com.gallaria.thinkingdata";
    public static final String PROTOCOL_ANALYTICS = "com.gallaria.analytics";

    /**
     * Static flags outlive instances of this class; s_inited makes Receive_SDKInit run its setup
     * only once per process.
     */
    private static boolean s_inited;
    /**
     * Holds a tracking ID received before init; Receive_SDKInit applies it and then clears it.
     */
    private static String s_pendingTrackingId;
    /**
     * Only decides which instance ProcessSDKConfig selects; onCreate overwrites it from
     * preferences when they are available.
     */
    private static boolean s_useDebugApp = true;
    /**
     * When false, Receive_LogEvent drops events and FlushCacheEvents discards the cache; onCreate
     * restores it from preferences, with true as the default.
     */
    private static boolean s_submitData = true;
    private static boolean s_enableAFSharing;

    private ThinkingAnalyticsSDK thinkSDK_release;
    private ThinkingAnalyticsSDK thinkSDK_debug;
    /**
     * The instance that events go to. It stays null until a SetSDKConfig message carrying
     * UseDebugApp selects an instance that exists, and events are cached in the meantime.
     */
    private ThinkingAnalyticsSDK thinkSDK;

    /**
     * Every tracked event time, plain or first-time, is sent with this GMT zone.
     */
    private static final TimeZone defaultTimeZone = TimeZone.getTimeZone("GMT");

    enum TDEventType
    {
        Event,
        FirstEvent
    }

    private static final String KEY_ENABLEAFSHARING = "EnableAFSharing";

    /**
     * Events submitted while thinkSDK is null, kept in arrival order until FlushCacheEvents
     * replays or clears them.
     */
    private ArrayList<EventCacheObject> eventCache = new ArrayList<EventCacheObject>();

    /**
     * One cached event. The first constructor fills name, obj and date for a plain event; the
     * second fills name and firstEvent for a first-time event. FlushCacheEvents uses type to
     * decide which fields to read.
     */
    private static class EventCacheObject
    {
        public TDEventType type;
        public String name;
        public JSONObject obj;
        public Date date;
        public TDFirstEvent firstEvent;

        public EventCacheObject(String name, JSONObject obj, Date date)
        {
            this.name = name;
            this.obj = obj;
            this.date = date;
            this.type = TDEventType.Event;
        }

        public EventCacheObject(String name, TDFirstEvent firstEvent)
        {
            this.name = name;
            this.firstEvent = firstEvent;
            this.type = TDEventType.FirstEvent;
        }
    }

    /**
     * Writes straight to the platform log under TAG, not through CISApplication.LogD.
     */
    public void Log(String log)
    {
        Log.d(TAG, log);
    }

    @Override
    public void processMessage(String msgName, CISApiDispatcher.CISApiMessage msg)
    {
        switch (msgName)
        {
            case "SetSDKConfig":
                // The config arrives as a string-to-string map, and ProcessSDKConfig compares its
                // values as strings, such as "True".
                HashMap config = msg.getProperty("config", new TypeToken<HashMap<String, String>>() {
                }.getType());
                ProcessSDKConfig(config);
                break;
            case "LogFirstEvent":
                CISApplication.LogD(TAG, "LogFirstEvent");
                LogFirstEvent(msg.getPropertyString("firstEventKey"),
                        msg.getProperty("extra", HashMap.class));
                break;

            case "LogFirstEventWithCheckId":
                CISApplication.LogD(TAG, "LogFirstEventWithCheckId");
                LogFirstEventWithCheckId(msg.getPropertyString("firstEventKey"),
                        msg.getPropertyString("firstCheckId"),
                        msg.getProperty("extra", HashMap.class));
                break;

            default:
                break;
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String msgName, CISApiDispatcher.CISApiMessage msg)
    {
        // No synchronous messages are handled; every call returns null.
        return null;
    }

    private void ProcessSDKConfig(HashMap config)
    {
        CISApplication.LogD(TAG, "set sdk config:" + config);
        String trackingId = (String) config.get("TrackingId");
        // A missing or empty TrackingId is ignored. Before init the ID is parked, because no
        // instance exists yet to identify with it.
        if (trackingId != null && !trackingId.equals(""))
        {
            if (!s_inited)
            {
                s_pendingTrackingId = trackingId;
            }
            else
            {
                setTrackingId(trackingId);
            }
        }

        String submitData = (String) config.get("SubmitData");
        if (submitData != null)
        {
            // Only the exact string "True" enables submission; "true" or any other value disables
            // it. The result is persisted so that onCreate restores it on the next launch.
            s_submitData = submitData.equals("True");
            SharedPreferences pref = CISApplication.getSharedPrefernce();
            if (pref != null)
            {
                pref.edit().putBoolean(KEY_SUBMIT_DATA, s_submitData).apply();
                CISApplication.LogD(TAG, "set submitData:" + s_submitData);
            }
        }

        String useDebugApp = (String) config.get("UseDebugApp");
        if (useDebugApp != null)
        {
            // Uses the same exact-"True" rule as SubmitData and is persisted the same way.
            s_useDebugApp = useDebugApp.equals("True");
            SharedPreferences pref = CISApplication.getSharedPrefernce();
            if (pref != null)
            {
                pref.edit().putBoolean(KEY_USE_DEBUG_APP, s_useDebugApp).apply();
            }

            // The switch only takes effect if the chosen instance was built. Choosing debug when
            // no distinct DebugAppID was configured leaves thinkSDK and the cache unchanged.
            if (s_useDebugApp)
            {
                if (thinkSDK_debug != null)
                {
                    CISApplication.LogD(TAG, "set instance : debug");
                    thinkSDK = thinkSDK_debug;
                    // Replays or discards the events cached before an instance was chosen.
                    FlushCacheEvents();
                }
            }
            else
            {
                if (thinkSDK_release != null)
                {
                    CISApplication.LogD(TAG, "set instance : release");
                    thinkSDK = thinkSDK_release;
                    FlushCacheEvents();
                }
            }
        }
    }

    /**
     * 初始化方法
     */
    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category)
    {
        // Setup runs once; repeated init calls return here and keep the existing instances.
        if (s_inited)
        {
            return;
        }


        CISApplication.LogD(TAG, "useDebugApp:" + s_useDebugApp);

        // Boolean.parseBoolean yields false for a missing value or for anything other than "true",
        // ignoring case.
        boolean autocollect = Boolean.parseBoolean(CISApplication.GetConfigData(this.getClass().getName(), "AutoTrack"));

        String appID = CISApplication.GetConfigData(this.getClass().getName(), "AppID");
        String url = CISApplication.GetConfigData(this.getClass().getName(), "ServerURL");

        String debugAppID = CISApplication.GetConfigData(this.getClass().getName(), "DebugAppID");
        s_enableAFSharing = "true".equals(CISApplication.GetConfigData(this.getClass().getName(), "EnableAFSharing"));

        CISApplication.LogD(TAG, "url:" + url + " | " + KEY_ENABLEAFSHARING + ": " + s_enableAFSharing + " | AutoTrack enabled: " + autocollect);

        // The release instance reports in NORMAL mode; DEBUG mode, meant for testing, is for the
        // debug instance only, whatever UseDebugApp says.
        TDConfig.ModeEnum mode = TDConfig.ModeEnum.DEBUG;

        TDConfig thinkingconfig;
        //此处可以更换为测试地址进行测试
        String useUrl = url;
        thinkingconfig = TDConfig.getInstance(CISApplication.getApplication(), appID, useUrl);
        thinkingconfig.setMode(TDConfig.ModeEnum.NORMAL);
		CISApplication.LogD(TAG, "Create release instance appid:" + appID);
        thinkSDK_release = ThinkingAnalyticsSDK.sharedInstance(thinkingconfig);

        if (s_enableAFSharing)
        {
            thinkSDK_release.enableThirdPartySharing(1);
        }

        // Instance used only for auto tracking; the active instance is chosen by SetSDKConfig
        ThinkingAnalyticsSDK autoTrackSDK = null;

        if (thinkSDK_release != null)
        {
            CISApplication.LogD(TAG, "Release get deviceid:" + thinkSDK_release.getDeviceId());
            autoTrackSDK = thinkSDK_release;
        }

        // A debug instance is built only for a non-empty DebugAppID that differs from AppID, so
        // the two instances never share one app ID.
        if (debugAppID != null && !debugAppID.equals("") && !debugAppID.equals(appID))
        {
            TDConfig debugconfig = TDConfig.getInstance(CISApplication.getApplication(), debugAppID, useUrl);
            debugconfig.setMode(mode);
			CISApplication.LogD(TAG, "Create debug instance appid:" + debugAppID);
            thinkSDK_debug = ThinkingAnalyticsSDK.sharedInstance(debugconfig);
            if (s_enableAFSharing)
            {
                thinkSDK_debug.enableThirdPartySharing(1);
            }
            if (thinkSDK_debug != null)
            {
                CISApplication.LogD(TAG, "Debug get deviceid:" + thinkSDK_debug.getDeviceId());
                // When both instances exist, auto tracking goes to the debug instance, replacing
                // the release choice made above.
                autoTrackSDK = thinkSDK_debug;
            }
        }

        // Auto tracking of app start, end, crash and install is enabled on one instance only.
        if (autocollect && autoTrackSDK != null)
        {
            List<ThinkingAnalyticsSDK.AutoTrackEventType> eventList = new ArrayList<ThinkingAnalyticsSDK.AutoTrackEventType>();
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
            autoTrackSDK.enableAutoTrack(eventList);
        }
        // Applies a TrackingId received before init, now that the instances exist to identify with
        // it.
        if (s_pendingTrackingId != null && !s_pendingTrackingId.equals(""))
        {
            setTrackingId(s_pendingTrackingId);
            s_pendingTrackingId = null;
        }

        // Only after this does ProcessSDKConfig identify a TrackingId directly instead of parking
        // it.
        s_inited = true;
        Log("Thinking SDKInit");
    }

    void SubmitEvents(String eventName, JSONObject values, Date time)
    {
        // s_submitData is not checked here; Receive_LogEvent checks it before calling.
        if (thinkSDK == null)
        {
            eventCache.add(new EventCacheObject(eventName, values, time));
        }
        else
        {
            CISApplication.LogD(TAG, "trackevt:" + eventName);
            thinkSDK.track(eventName, values, time, defaultTimeZone);
        }
    }

    void FlushCacheEvents()
    {
        if (thinkSDK == null)
        {
            return;
        }
        int cachedEvents = eventCache.size();
        if (!s_submitData)
        {
            CISApplication.LogD(TAG, "Clear Cached Events: " + cachedEvents);
            eventCache.clear();
            return;
        }

        if (cachedEvents > 0)
        {
            CISApplication.LogD(TAG, "Flush Events: " + cachedEvents);
            // The cache is swapped for a fresh list before the loop, so it is empty once replay
            // starts, and events replay in arrival order.
            ArrayList<EventCacheObject> events = eventCache;
            eventCache = new ArrayList<EventCacheObject>();
            for (EventCacheObject evt : events)
            {
                CISApplication.LogD(TAG, "Flush Events type: " + evt.type);
                switch (evt.type)
                {
                    case Event:
                        thinkSDK.track(evt.name, evt.obj, evt.date, defaultTimeZone);
                        break;
                    case FirstEvent:
                        // A cached first event is deduplicated at flush time, through the same
                        // preference check used on direct submission.
                        if (!checkIsEmittedFirstEventByPref(evt.name))
                        {
                            thinkSDK.track(evt.firstEvent);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void Receive_LogEvent(String name, HashMap data)
    {
        Log("ThinkingData-> LogEvent");

        // With submission off the event is dropped, not cached.
        if (!s_submitData)
        {
            CISApplication.LogD(TAG, "SkipSubmitEvent:" + name);
            return;
        }
        try
        {
            // The whole data map, including any timestamp entry, becomes the event's properties.
            JSONObject values = new JSONObject(data);
            CISApplication.LogD(TAG, "logevt:" + name);
            Date time = new Date();

            try
            {
                String timeStamp = (String) data.get("timestamp");
                if (timeStamp != null)
                {
                    // The timestamp is a string of seconds; for example "1700000000" becomes
                    // 1700000000000 ms. A non-numeric or non-string value throws, is logged, and
                    // the current time is kept.
                    time = new Date(Long.parseLong(timeStamp) * 1000);
                }

            }
            catch (Exception el)
            {
                CISApplication.LogE(TAG, el);
            }

            SubmitEvents(name, values, time);
        }
        catch (Exception e)
        {
            // Any failure while building the properties is printed, and the event is not
            // submitted.
            e.printStackTrace();
        }
    }

    @Override
    public void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data)
    {
    }

    @Override
    public void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data)
    {
    }

    @Override
    public void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap data)
    {
    }

    @Override
    public void Receive_LogUserData(String userId, String gender, int age, String version)
    {
    }

    @Override
    public void Receive_StartSession(String accountID)
    {
        // A null account ID is ignored. Otherwise both instances log in, and third-party sharing
        // is enabled again after login when configured.
        if (accountID != null)
        {
            CISApplication.LogD(TAG, "accountId:" + accountID);
            if (thinkSDK_release != null)
            {
                thinkSDK_release.login(accountID);
                if (s_enableAFSharing)
                {
                    thinkSDK_release.enableThirdPartySharing(1);
                }
            }
            if (thinkSDK_debug != null)
            {
                thinkSDK_debug.login(accountID);
                if (s_enableAFSharing)
                {
                    thinkSDK_debug.enableThirdPartySharing(1);
                }
            }
        }
    }

    @Override
    public void Receive_EndSession(String userId)
    {
        CISApplication.LogD(TAG, "logout");
        // Logs out both instances; the userId argument is not used.
        if (thinkSDK_release != null)
        {
            thinkSDK_release.logout();
        }
        if (thinkSDK_debug != null)
        {
            thinkSDK_debug.logout();
        }
    }

    @Override
    public void Receive_RegistSuperProperty(HashMap data)
    {
    }

    @Override
    public void Receive_UnregisterSuperProperty(String[] keys)
    {
    }

    @Override
    public void Receive_RegisterAccount(String userId)
    {
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category)
    {
        return AnalyticsProtocol.Ret_GetSDKIdRet(Defines.GASDKEnum.ThinkingDataGASDKInfo.toString());
    }

    /**
     * Preference key prefix for first-event markers; the full key is this prefix plus the event
     * key or the check ID.
     */
    private static final String KEY_FIRSTEVENT = "cis.td.firstevent.";

    public void LogFirstEvent(String firstEventKey, HashMap extra)
    {
        CISApplication.LogD(TAG, "ThinkingData_LogFirstEvent: " + firstEventKey);
        try
        {
            JSONObject values = new JSONObject(extra);
            TDFirstEvent firstEvent = new TDFirstEvent(firstEventKey, values);
            // The deduplication key here is the event key itself.
            SubmitFirstEvents(firstEventKey, firstEvent, extra);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void LogFirstEventWithCheckId(String firstEventKey, String checkId, HashMap extra)
    {
        CISApplication.LogD(TAG, "ThinkingData_LogFirstEventWithCheckId: " + firstEventKey + " CheckId: " + checkId);
        try
        {
            JSONObject values = new JSONObject(extra);
            TDFirstEvent firstEvent = new TDFirstEvent(firstEventKey, values);
            firstEvent.setFirstCheckId(checkId);
            // With a check ID the deduplication key is the check ID, not the event key, so one
            // event key can fire once per distinct check ID.
            SubmitFirstEvents(checkId, firstEvent, extra);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void SubmitFirstEvents(String name, TDFirstEvent firstEvent, HashMap extra)
    {
        Date time = new Date();
        try
        {
            String timeStamp = (String) extra.get("timestamp");
            if (timeStamp != null)
            {
                time = new Date(Long.parseLong(timeStamp) * 1000);
            }
        }
        catch (Exception el)
        {
            CISApplication.LogE(TAG, el);
        }

        // The event time is set before caching, so a cached first event keeps its submission time
        // when it is replayed.
        firstEvent.setEventTime(time, defaultTimeZone);
        if (thinkSDK == null)
        {
            CISApplication.LogD(TAG, "LogFirstEvent thinkSDK instance is null -> cache and return");
            eventCache.add(new EventCacheObject(name, firstEvent));
            return;
        }

        // The event is sent as soon as an instance exists. Unlike Receive_LogEvent, s_submitData
        // is consulted for first events only when cached ones are flushed.
        if (!checkIsEmittedFirstEventByPref(name))
        {
            thinkSDK.track(firstEvent);
        }
    }

    /**
     * Checks and marks in one step: the first time a name is seen it returns false and records the
     * name as emitted, so the caller must send the event on that false result. For example, name
     * "tutorial" reads key cis.td.firstevent.tutorial, finds nothing, writes true and returns
     * false, and every later call returns true. Without preferences it returns false on every
     * call.
     */
    private boolean checkIsEmittedFirstEventByPref(String name)
    {
        boolean emitted = false;
        String findFirstEvtName = KEY_FIRSTEVENT + name;
        SharedPreferences pref = CISApplication.getSharedPrefernce();
        if (pref != null)
        {
            emitted = pref.getBoolean(findFirstEvtName, false);
            if (!emitted)
            {
                CISApplication.LogD(TAG, "checkFirstEvent name:" + findFirstEvtName + "set pref to true");
                pref.edit().putBoolean(findFirstEvtName, true).apply();
            }
        }
        CISApplication.LogD(TAG, "checkFirstEvent name:" + findFirstEvtName + "return " + emitted);
        return emitted;
    }

    /**
     * Identifies both existing instances with the same tracking ID, whichever one is active.
     */
    private void setTrackingId(String trackingId)
    {
        CISApplication.LogD(TAG, "set trackingId:" + trackingId);
        if (thinkSDK_release != null)
        {
            thinkSDK_release.identify(trackingId);
        }
        if (thinkSDK_debug != null)
        {
            thinkSDK_debug.identify(trackingId);
        }
    }

    @Override
    public void onCreate(Application application)
    {
        SharedPreferences pref = CISApplication.getSharedPrefernce();
        if (pref != null)
        {
            // A missing UseDebugApp key reads as false here, replacing the field's true default; a
            // missing SubmitData key reads as true.
            s_useDebugApp = pref.getBoolean(KEY_USE_DEBUG_APP, false);
            s_submitData = pref.getBoolean(KEY_SUBMIT_DATA, true);
        }

        // The flags are restored before registering, so messages handled afterwards see the
        // persisted values.
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
        AnalyticsProtocol.RegisterProtocol(PROTOCOL, this);
    }
}
