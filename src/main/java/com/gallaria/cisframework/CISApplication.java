/*
 * Bootstraps a plug-in SDK framework from the host Application and relays lifecycle events to the
 * SDKs. attachBaseContext reads a decrypted, signature-checked asset into mConfig and mSDKdata,
 * then creates by reflection the listed SDK classes that declare ICISAttachBaseContext; onCreate
 * creates the remaining SDKs, appends CISNative and calls onCreate on each. After that,
 * CISActivityLifecycleCallbacks and the static onMainActivity methods pass Activity events to the
 * mSDKs list, choosing SDKs by the interfaces they implement. Dev-tool flags live in static fields
 * and are saved to SharedPreferences. attachBaseContext must run before onCreate, on the instance
 * getInstance returns, because GetConfigData and onCreate read state through mApplication.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.gallaria.cisframework.protocol.SocialProtocol;
import com.gallaria.cisframework.utility.AESUtil;
import com.gallaria.cisframework.utility.RSAUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CISApplication
{
    /**
     * Log, LogD and LogE add "CIS-" in front of this tag, so output appears under
     * "CIS-CISFramework".
     */
    public static String LOG_TAG = "CISFramework";
    /**
     * Flat copy of the asset's "config" object, filled by LoadConfigData. A value is null when
     * getString failed for its key.
     */
    public HashMap<String, String> mConfig;
    /**
     * Keyed by each SDK entry's "package" class name; the value is the whole entry, with
     * "instancing" and an optional "data" object. A repeated package replaces the earlier entry.
     */
    private HashMap<String, JSONObject> mSDKdata;

    /**
     * Created in attachBaseContext and appended to in onCreate, with CISNative last. Every event
     * relay iterates it in this order.
     */
    public List<ICIScustomSDK>  mSDKs;
    //保存 native 的一些全局数据
    public static HashMap<String, String> globalData = new HashMap<String, String>();

    private static Gson gson = new Gson();

    public static CISNative         nativeImpl;
    public static SocialProtocol    socialImpl;

    //当前应用的 Application 对象
    private static Application app;
    /**
     * Set for every created Activity, not only the main one.
     */
    private static Activity m_activity;
    private static CISActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    /**
     * Assigned only by getInstance. Static readers such as GetConfigData return null or log an
     * error while it is unset.
     */
    public static CISApplication    mApplication;
    /**
     * Set only by InitXCrash, which this class calls only in non-main processes. RegisterXCrash
     * does nothing while it is null.
     */
    private static Class            cls_xcrash;

    /**
     * Loaded by name in attachBaseContext. If that load fails, it is filled from the first created
     * Activity whose class name matches the main activity name.
     */
    public static Class<?>          mainActivityClass;
    public static String            mainActivityName;

    public static final String KEY_NATIVE_REFERRAL_ID = "cis.native.data.referral_id";
    public static final String KEY_NATIVE_REFERRAL_CODE = "cis.native.data.referral_code";
    /**
     * Each of these keys serves both as a devtool URI query parameter name in ProcessDevTool and
     * as a SharedPreferences key in "ciscfg".
     */
    private static final String KEY_SDK_DBG = "sdkdbg";
    private static final String KEY_LOGVERB = "logverb";
    private static final String KEY_AUTODBG = "autodbg";
    private static final String KEY_DEVENV = "devenv";
    private static final String KEY_PRIVACY_GRANTED = "privacy.granted";

    /**
     * Dev-tool flags. All start false; ProcessDevTool sets them from a devtoolui URI, and
     * LoadDevToolSettings restores them from preferences.
     */
    public static boolean   s_devTool = false;
    private static boolean  s_logVerb = false;
    private static boolean  s_sdkDbg = false;
    private static boolean  s_autoDbg = false;
    private static String   s_devenv = null;

    /**
     * Stays sensor-based until onActivityCreated reads "basic-orientation", so
     * getIsDefaultPortrait returns false before the first Activity is created.
     */
    private static int      s_orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    /**
     * Created only in onCreate when sdkdbg is already on; otherwise it stays null, which is why
     * callers check for null.
     */
    public static ISdkInspector SdkInspector;

    private static INativeMethod nativeMethod;

    /**
     * Created on first use by getSharedPrefernce.
     */
    private static SharedPreferences s_sharedPref;

    /**
     * Creates the shared instance lazily. Code must reach the framework through this method,
     * because static config lookups read mApplication and a separately constructed instance would
     * not be seen.
     */
    public static CISApplication getInstance()
    {
        if(mApplication == null)
            mApplication = new CISApplication();
        return mApplication;
    }

    public static Application getApplication()
    {
        return app;
    }

    /**
     * Uses the single static Gson instance shared by this class.
     */
    public static String JSONEncode(Object data)
    {
       return gson.toJson(data);
    }

    /**
     * Does nothing when no inspector exists, for example when sdkdbg was off during onCreate.
     */
    public static void SdkInspectorCollectMessage(ISdkInspector.MessageType messageType, CISApiDispatcher.CISApiMessage message)
    {
        if(SdkInspector != null)
        {
            SdkInspector.CollectMessage(messageType, message);
        }
    }

    /**
     * Steps in order: load config, turn on verbose logging, install MultiDex, resolve the main
     * activity class, then in the main process only create the SDKs that declare
     * ICISAttachBaseContext and call their attachBaseContext. Other processes only initialise
     * crash reporting.
     */
    public void attachBaseContext(final Application _app, Context base)
    {
        Log.d(LOG_TAG, "attachBaseContext");
        // Must be assigned before LoadConfigData, because LoadCISConfig opens the asset through
        // app.getAssets().
        app = _app;
        //makesure log works fine.
        Log(LOG_TAG, "=====Entry=====");
        //手动加载数据
        String configData = LoadConfigData(app, base);
        // Only the exact value "true" turns on verbose logging. LogD calls made before this point,
        // including those inside LoadConfigData, are dropped unless the flag was already on.
        String logVerb = CISApplication.GetConfigData("autobuild-nativelog");
        if(logVerb != null && logVerb.equals("true"))
        {
            s_logVerb = true;
            Log(LOG_TAG, "logVerb");
        }

        // configData holds the decrypted JSON text, or null when loading or signature checking
        // failed.
        LogD(LOG_TAG, "NativeData:" + configData);

        //支持 multiDex
        {
            // This check needs a capital "True", unlike the lowercase "true" expected for
            // autobuild-nativelog above.
            String supportMultiDex = CISApplication.GetConfigData("autobuild-MultiDex");
            if(supportMultiDex != null && supportMultiDex.equals("True"))
            {
                MultiDex.install(app);
                Log(LOG_TAG, "install multidex");
            }
        }

        String packageName = base.getPackageName();
        // The name is fixed here. The lifecycle callbacks compare each Activity's class name to it
        // exactly, so only this class receives SDK events.
        mainActivityName ="com.gallaria.cisframework.CISActivity";

        Log(LOG_TAG, "packagename :" + packageName);
        Log(LOG_TAG, "main activity classname:" + mainActivityName);
        ClassLoader loader = app.getClassLoader();

        if(mainActivityClass == null)
        {
            try {
                // When loading fails, mainActivityClass stays null until onActivityCreated fills
                // it. InitXCrash may then pass null.
                mainActivityClass = loader.loadClass(mainActivityName);
                Log(LOG_TAG, "main activity class:" + mainActivityClass.toString());
            } catch (Exception e) {
                LogE(LOG_TAG, "main activity class load fail");
            }
        }

        // Replaced on every call. In non-main processes it stays empty here, so onCreate only adds
        // multi-process SDKs and CISNative.
        mSDKs = new ArrayList<>();
        // A process is the main one when its name equals the package name. A secondary process
        // such as "pkg:remote" takes this branch.
        if(isMainProcess(base) == false)
        {
            //在子进程中，只初始化 xcrash
            InitXCrash(base);
            return;
        }
        else
        {
            // Returning here skips the attachBaseContext loop below, leaving mSDKs empty.
            if(mSDKdata == null) return;
            Set<String> sdkKeys = mSDKdata.keySet();
            for(String pkgname : sdkKeys)
            {
                JSONObject jdata = mSDKdata.get(pkgname);
                try
                {
                    // After this log, a null entry makes the getBoolean call below throw. The
                    // catch then skips the package.
                    if(jdata == null)
                    {
                        LogE(LOG_TAG, "get sdkerror " + pkgname);
                    }

                    // "instancing" is required: if it is missing, getBoolean throws JSONException
                    // and the package is skipped.
                    boolean instancing = jdata.getBoolean("instancing");
                    if(instancing == false)
                    {
                        Log(LOG_TAG, "skip instancing " + pkgname);
                        continue;
                    }
                } catch (Exception e) {
                    LogE(LOG_TAG, "get instancing error " + e);
                    continue;
                }
                try
                {
                    //反射加载
                    Class sdkcls = loader.loadClass(pkgname);
                    if(sdkcls == null)
                    {
                        LogE(LOG_TAG, "sdk class not found:" + pkgname);
                        continue;
                    }
                    // getInterfaces lists only the interfaces the class itself declares. An SDK
                    // that gets ICISAttachBaseContext from a superclass is not created here;
                    // onCreate handles it instead.
                    Class[] ifs = sdkcls.getInterfaces();
                    boolean implAttachBaseContext = false;
                    for(int i = 0, len = ifs.length; i < len; ++i)
                    {
                        if(ifs[i] == ICISAttachBaseContext.class)
                        {
                            implAttachBaseContext = true;
                            break;
                        }
                    }

                    if(implAttachBaseContext)
                    {
                        // Needs an accessible no-argument constructor. A class that is not an
                        // ICIScustomSDK fails the cast, and the catch below logs and skips it.
                        ICIScustomSDK sdk = (ICIScustomSDK) sdkcls.newInstance();
                        LogD(LOG_TAG, "create sdk success:" + pkgname);
                        mSDKs.add(sdk);
                    }
                    continue;
                }
                catch(Exception e)
                {
                    // Each failing package is logged and skipped, so one bad entry does not stop
                    // the others from loading.
                    LogE(LOG_TAG, "create sdk: " + pkgname + " error:" + e.getMessage() + " " + e.getStackTrace());
                    continue;
                }

            }
        }

        // SDKs are called in list order, each inside its own try, so one failing SDK does not keep
        // the rest from attaching. The CISCustomSDK check comes first, so that overload wins for
        // subclasses.
        for(ICIScustomSDK sdk : mSDKs)
        {
            LogD(LOG_TAG, "call attachBaseContext " + sdk.getClass().getName());
            try
            {
                if(sdk instanceof CISCustomSDK)
                {
                    ((CISCustomSDK)sdk).attachBaseContext(app, base);
                }
                else if(sdk instanceof ICISAttachBaseContext)
                {
                    ((ICISAttachBaseContext)sdk).attachBaseContext(app, base);
                }
            }
            catch(Exception e)
            {
                LogE(LOG_TAG, "call attachBaseContext exception:" + e.getMessage());
            }
        }

    }

    /**
     * Runs in every process. It creates the SDKs attachBaseContext did not, registers CISNative
     * and the protocol verifier with CISApiDispatcher, calls onCreate on all of mSDKs, then
     * onCreateInAllProcesses on multi-process SDKs, and finally registers the lifecycle callbacks.
     */
    public void onCreate(Application _app)
    {
        Log.d(LOG_TAG, "onCreate");

        // LoadDevToolSettings runs only further down, so this reads sdkdbg before any saved value
        // has been restored.
        if(getSDKDbg())
        {
            try{
                // Loads the inspector by name. If the class is absent or cannot be created, the
                // empty implementation takes its place so that Activate below has an object to
                // call.
                SdkInspector = (ISdkInspector) Class.forName("com.gallaria.sdkinspector.CISSdkInspector").newInstance();
                Log(LOG_TAG, "SdkInspector created.");
            }
            catch(Throwable t)
            {
                try{
                    SdkInspector = new ISdkInspector.VoidImplementation();
                }
                catch(Throwable tt){
                    LogE(LOG_TAG, tt.toString());
                }
            }

            SdkInspector.Activate();
        }


        // Copies the build UUID, if present, into CISNative before any SDK onCreate runs.
        ParseUUID(_app);

        boolean isMainProcess = isMainProcess(_app.getApplicationContext());

        // Restores saved flags before the SDKs are created, so verbose logging applies to the logs
        // that follow.
        LoadDevToolSettings();


        if(isMainProcess)
        {
            // Reads the config through mApplication, so this instance must be the one getInstance
            // returns.
            LogD("ConfigData", gson.toJson(mApplication.mConfig));

            //初始化单元测试
            CISUnitTest.Init();
        }
        // Collects SDKs that declare ICISMutltiProcessSDK, so they can later receive
        // onCreateInAllProcesses together with the process flag.
        List<ICISMutltiProcessSDK> multiProcessSDKs = new ArrayList<>();

        ClassLoader loader = _app.getClassLoader();

        if(mSDKdata != null)
        {
            Set<String> sdkKeys = mSDKdata.keySet();
            for(String pkgname : sdkKeys)
            {
                JSONObject jdata = mSDKdata.get(pkgname);
                try
                {
                    if(jdata == null)
                    {
                        LogE(LOG_TAG, "get sdkerror " + pkgname);
                    }

                    // As in attachBaseContext, a missing "instancing" or a null entry makes the
                    // package skip.
                    boolean instancing = jdata.getBoolean("instancing");
                    if(instancing == false)
                    {
                        Log(LOG_TAG, "skip instancing " + pkgname);
                        continue;
                    }
                } catch (Exception e) {
                    LogE(LOG_TAG, "get instancing error " + e);
                    continue;
                }
                try
                {
                    //反射加载
                    Class sdkcls = loader.loadClass(pkgname);
                    if(sdkcls == null)
                    {
                        LogE(LOG_TAG, "sdk class not found:" + pkgname);
                        continue;
                    }
                    // Only directly declared interfaces count, as in attachBaseContext.
                    Class[] ifs = sdkcls.getInterfaces();
                    boolean implMultiProcess = false;
                    boolean implAttachBaseContext = false;
                    for(int i = 0, len = ifs.length; i < len; ++i)
                    {
                        Class ifclass = ifs[i];
                        if(ifclass == ICISMutltiProcessSDK.class)
                        {
                            implMultiProcess = true;
                        }
                        else if(ifclass == ICISAttachBaseContext.class)
                        {
                            implAttachBaseContext = true;
                        }
                    }
                    // Rule for plain SDKs: they are created only in the main process and only when
                    // they do not declare ICISAttachBaseContext. Example: a class that declares
                    // only ICISAttachBaseContext was already created in attachBaseContext, so it
                    // is logged here and not created a second time.
                    if(implMultiProcess == false)
                    {
                        if(isMainProcess)
                        {
                            if(implAttachBaseContext == false)
                            {
                                ICIScustomSDK sdk = (ICIScustomSDK) sdkcls.newInstance();
                                LogD(LOG_TAG, "create sdk success:" + pkgname);
                                mSDKs.add(sdk);
                            }
                            else
                            {
                                LogE(LOG_TAG, "create sdk success failed(not impl interface):" + pkgname);
                            }
                        }

                        continue;
                    }

                    ICISMutltiProcessSDK sdk = null;
                    // In the main process, attachBaseContext has already created an SDK that also
                    // implements ICISAttachBaseContext; that one instance is used.
                    for(ICIScustomSDK created : mSDKs)
                    {
                        // Matches the exact class. In non-main processes mSDKs starts empty, so a
                        // fresh instance is always made there.
                        if(created.getClass() == sdkcls) sdk = (ICISMutltiProcessSDK) created;
                    }
                    if(sdk == null)
                    {
                        sdk = (ICISMutltiProcessSDK) sdkcls.newInstance();
                        // Also goes into mSDKs, so the object receives onCreate and Activity
                        // events like any other SDK.
                        mSDKs.add((ICIScustomSDK)sdk);
                    }
                    multiProcessSDKs.add(sdk);
                    Log(LOG_TAG, "create multi process sdk success:" + pkgname);
                }
                catch(Exception e)
                {
                    LogE(LOG_TAG, "create sdk: " + pkgname + " error:" + e.getMessage() + " " + e.getStackTrace());
                    continue;
                }

            }
        }
        else
        {
            LogE(LOG_TAG, "no sdk data");
        }

        // Appended last and in every process, so CISNative gets onCreate after all configured SDKs
        // and is the last to receive every event.
        nativeImpl = new CISNative();
        mSDKs.add(nativeImpl);

        //注册 CISNative 为 普共API的接收者
        CISApiDispatcher.RegistReceiver(CISNative.PROTOCOL, nativeImpl);

        //注册 jscall 验证器
        CISApiDispatcher.RegistReceiver(CISProtocolVerify.PROTOCOL, new CISProtocolVerify());

        // In a non-main process this list holds only multi-process SDKs and CISNative. Each call
        // is guarded, so an exception in one SDK does not stop the others.
        for(ICIScustomSDK sdk : mSDKs)
        {
            LogD(LOG_TAG, "call onCreate " + sdk.getClass().getName());
            try{
                sdk.onCreate(_app);
            }
            catch(Exception e)
            {
                LogE(LOG_TAG, "call oncrate exception:" + e.getMessage());
            }
        }

        //所有进程都会初始化的模块
        Log(LOG_TAG, "Call onCreateInAllProcess");
        // Only multi-process SDKs that also implement ICIScustomSDK1 get this call. isMainProcess
        // lets one implementation tell processes apart.
        for(ICISMutltiProcessSDK multiProcessSDK : multiProcessSDKs)
        {
            if(multiProcessSDK instanceof ICIScustomSDK1)
            {
                try {
                    ((ICIScustomSDK1) multiProcessSDK).onCreateInAllProcesses(_app, isMainProcess);
                } catch (Exception e) {
                    LogE(LOG_TAG, "call onCreateInAllProcesses exception:" + e.getMessage());
                }
            }
        }

        //初始化 ActivityLifecycle 处理
        _app.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks = new CISActivityLifecycleCallbacks(mainActivityName));
    }

    /**
     * Acts only in the main process and only for SDKs implementing ICISCustomSDK2. Each call is
     * guarded by its own try.
     */
    public void onTerminate(Application _app)
    {
        if(isMainProcess(_app))
        {
            if(mSDKs != null) {
                for (ICIScustomSDK sdk : mSDKs) {
                    LogD(LOG_TAG, "call onTerminate " + sdk.getClass().getName());
                    try{
                        if(sdk instanceof ICISCustomSDK2)
                            ((ICISCustomSDK2)sdk).onTerminate(_app);
                    }
                    catch(Exception e)
                    {
                        LogE(LOG_TAG, "call onTerminate exception:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Same filtering and guarding as onTerminate, but for application-level configuration changes.
     */
    public void onConfigurationChanged(Application _app, Configuration newConfig)
    {
        if(isMainProcess(_app))
        {
            if(mSDKs != null) {
                for (ICIScustomSDK sdk : mSDKs) {
                    LogD(LOG_TAG, "call onConfigurationChanged " + sdk.getClass().getName());
                    try{
                        if(sdk instanceof ICISCustomSDK2)
                            ((ICISCustomSDK2)sdk).onConfigurationChanged(_app, newConfig);
                    }
                    catch(Exception e)
                    {
                        LogE(LOG_TAG, "call onConfigurationChanged exception:" + e.getMessage());
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////
    //Activity 事件
    public static void onMainActivityNewIntent(Activity activity, Intent intent)
    {
        // Checks the new intent for the "xcrash" shortcut before the SDKs see it.
        RegisterXCrash(activity, intent);
        // Unlike onCreate, these relays have no try around each call, so an exception from one SDK
        // reaches the caller and the later SDKs are not called.
        for(ICIScustomSDK sdk : getInstance().mSDKs)
        {
            if(sdk instanceof ICISCustomSDK2)
                ((ICISCustomSDK2)sdk).onActivityNewIntent(activity, intent);
        }
    }

    public static void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
    {
        for(ICIScustomSDK sdk : getInstance().mSDKs)
        {
            if(sdk instanceof ICISCustomSDK2)
                ((ICISCustomSDK2)sdk).onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Only the first matching interface is used, checked in order: Extend_OnActivityResult, then
     * ICIScustomSDK1, then ICISCustomSDK2. An SDK implementing more than one receives a single
     * call.
     */
    public static void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        for(ICIScustomSDK sdk : getInstance().mSDKs)
        {
            if(sdk instanceof ICISCustomSDKExtend_OnActivityResult)
            {
                ((ICISCustomSDKExtend_OnActivityResult) sdk).onActivityResult(requestCode, resultCode, data);
            }
            else if(sdk instanceof ICIScustomSDK1)
            {
                ((ICIScustomSDK1) sdk).onActivityResult(requestCode, resultCode, data);
            }
            else if(sdk instanceof ICISCustomSDK2)
            {
                ((ICISCustomSDK2) sdk).onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    public static void onMainActivityConfigurationChanged(Activity activity, Configuration newConfig)
    {
        for(ICIScustomSDK sdk : getInstance().mSDKs)
        {
            if(sdk instanceof ICISCustomSDK2)
                ((ICISCustomSDK2) sdk).onActivityConfigurationChanged(activity, newConfig);
        }
    }
    public static void onMainActivityRestart(Activity activity)
    {
        for(ICIScustomSDK sdk : getInstance().mSDKs)
        {
            if(sdk instanceof ICISCustomSDK2)
                ((ICISCustomSDK2) sdk).onActivityRestart(activity);
        }
    }
    /**
     * Only CISCustomSDK instances receive this. ICISCustomSDK2 implementations are not called
     * here.
     */
    public static void onMainActivityDestroy(Activity activity)
    {
        for(ICIScustomSDK sdk : getInstance().mSDKs)
        {
            if(sdk instanceof CISCustomSDK)
                ((CISCustomSDK) sdk).onActivityDestroyed(activity);
        }
    }

    public static void onMainActivityBackPressed(Activity activity)
    {
        for(ICIScustomSDK sdk : getInstance().mSDKs)
        {
            if(sdk instanceof ICISCustomSDK2)
                ((ICISCustomSDK2) sdk).onBackPressed(activity);
        }
    }

    public static void onMainActivityWindowFocusChanged(Activity activity, boolean hasFocus)
    {
        for(ICIScustomSDK sdk : getInstance().mSDKs)
        {
            if(sdk instanceof ICISCustomSDK2)
                ((ICISCustomSDK2) sdk).onWindowFocusChanged(activity, hasFocus);
        }
    }

    ///////////////////////////////////////////////////////////
    //tool methods

    public static int getProcessId()
    {
        return android.os.Process.myPid();
    }

    /**
     * Tries three sources in turn: the platform call on API 28 and later, then
     * ActivityThread.currentProcessName by reflection, then a pid match against the running
     * processes. Returns "" when all three fail.
     */
    public static String getProcessName(Context applicationCxt)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            //使用api 直接获取
            return Application.getProcessName();
        }
        ActivityManager am;
        int pid;
        try
        {
            //首先尝试通过反射获取
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread", false, applicationCxt.getClassLoader());
            Method currentProcessName = activityThreadClass.getDeclaredMethod("currentProcessName");
            currentProcessName.setAccessible(true);
            Object processName = currentProcessName.invoke(null);

            if (processName instanceof String)
            {
                return (String) processName;
            }
        } catch (Throwable th)
        {
            Log.d(LOG_TAG, "Unable to check ActivityThread for processName", th);
        }
        //反射方式不行，就定义通过系统api
        pid = android.os.Process.myPid();
        am = (ActivityManager) applicationCxt.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null)
        {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses != null && !runningProcesses.isEmpty())
            {
                for (ActivityManager.RunningAppProcessInfo rpi : runningProcesses)
                {
                    if (rpi.pid == pid)
                    {
                        return rpi.processName;
                    }
                }
            }
        }
        // An empty name never equals a package name, so isMainProcess treats this case as a
        // non-main process.
        return "";
    }

    /**
     * Compares the package name with the process name. Example: process "pkg" is main; "pkg:push"
     * is not.
     */
    public boolean isMainProcess(Context context)
    {
        return context.getPackageName().equals(getProcessName(context));
    }

    public boolean isMainThread()
    {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Returns the whole SDK entry JSONObject, not its "data" part, or null when the package is
     * unknown.
     */
    public static Object getSDKObject(String sdkpackage)
    {
        if(mApplication.mSDKdata == null) return null;
        if(mApplication.mSDKdata.containsKey(sdkpackage))
        {
            return mApplication.mSDKdata.get(sdkpackage);
        }
        return null;
    }

    public static void setGlobalData(String dkey, String val)
    {
        LogD(LOG_TAG, "set globalData " + dkey + " val:" + val);
        globalData.put(dkey, val);
    }

    public static String getGlobalData(String dkey)
    {
        LogD(LOG_TAG, "get globalData " + dkey);
        if(globalData.containsKey(dkey))
        {
            return globalData.get(dkey);
        }
        return null;
    }

    /**
     * Returns null when there is no instance, when the key is missing, or when the key was stored
     * with a null value.
     */
    public static String GetConfigData(String key)
    {
        if(mApplication == null)
        {
            LogE(LOG_TAG, "get config error: app is null");
            return null;
        }
        if(mApplication.mConfig.containsKey(key))
        {
            return mApplication.mConfig.get(key);
        }
        else
        {
            LogE(LOG_TAG, "get config error: " + key + " data not found");
        }
        return null;
    }

    /**
     * Reads the key from the SDK entry's "data" object. getString turns non-string JSON values
     * into text, so a number 5 comes back as "5". Returns null when anything is missing.
     */
    public static String GetConfigData(String pkg, String key)
    {
        if(mApplication == null)
        {
            LogE(LOG_TAG, "get config error: app is null");
            return null;
        }
        String data = null;
        if(mApplication.mSDKdata.containsKey(pkg))
        {
            try
            {
                JSONObject jdata = mApplication.mSDKdata.get(pkg);
                JSONObject body = jdata.getJSONObject("data");
                if (body.has(key))
                {
                    try {
                        data = body.getString(key);
                        LogD(LOG_TAG, "get config success:" + key);
                    }
                    catch (JSONException e)
                    {
                        LogE(LOG_TAG, "not data:" + key + " p:" + pkg);
                    }
                }
                else
                {
                    LogE(LOG_TAG, "get config error: data for key " + key + " in " + pkg + " not found");
                }
            }
            catch(Exception e)
            {
                //缺少 data 段时静默返回 null
            }
        }
        else
        {
            LogE(LOG_TAG, "get config error: " + pkg + " data not found");
        }
        return data;
    }

    /**
     * Expects JSON of the form
     * {"config":{...},"sdk":[{"package":...,"instancing":...,"data":{...}}]}. Both maps are
     * replaced before parsing, so a parse failure leaves them empty, and only a failure inside
     * LoadCISConfig leaves them unset.
     */
    private String LoadConfigData(Application app, Context base)
    {
        String data = null;
        try
        {
            data = LoadCISConfig("CISFrameworkData");
            mSDKdata = new HashMap<>();
            mConfig = new HashMap<>();
            try
            {
                JSONObject json = new JSONObject(data);
                JSONObject cfg = json.getJSONObject("config");
                Iterator<String> keys = cfg.keys();
                while(keys.hasNext())
                {
                    String key = keys.next();
                    String val = null;
                    try {
                        // A value that cannot be read as a string is still stored, with null as
                        // its value.
                        val = cfg.getString(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mConfig.put(key, val);
                }
                JSONArray sdkArr = json.getJSONArray("sdk");
                for(int i = 0; i < sdkArr.length(); ++i)
                {
                    // getJSONObject throws rather than returning null for a non-object entry, and
                    // that ends the loop through the outer catch.
                    JSONObject sdkEntry = sdkArr.getJSONObject(i);
                    if(sdkEntry == null) continue;
                    // "data" is only logged here. The whole entry is kept, and GetConfigData reads
                    // "data" from it later.
                    if(sdkEntry.isNull("data") == false)
                    {
                        JSONObject jd = sdkEntry.getJSONObject("data");

                        LogD(LOG_TAG, jd.toString());
                    }

                    // An entry without "package" throws and ends the loop. Entries already added
                    // stay, and later entries are lost.
                    String pkg =sdkEntry.getString("package");
                    mSDKdata.put(pkg, sdkEntry);

                    LogD(LOG_TAG, "add sdk " + pkg);
                }
            }
            catch(JSONException e)
            {
                LogE(LOG_TAG, "json parse exception:" + e.getMessage());
            }
        }
        catch(Exception e)
        {
            LogE(LOG_TAG, "load config error:" + e.getMessage());
        }

        LogD(LOG_TAG, "Load data done!");
        return data;
    }

    /**
     * Reads CIS_BUILD_UUID from the app's build config through CISNative. It is cast to String, so
     * a value of another type would throw here.
     */
    private void ParseUUID(Application app)
    {
        Object v = CISNative.getBuildConfigValue(app, "CIS_BUILD_UUID");
        if(v != null)
        {
            String buildUuid = (String)v;
            Log(LOG_TAG, "CIS_BUILD_UUID: " + buildUuid);
            CISNative.CIS_BUILD_UUID = buildUuid;
        }
    }

    //////////////////////////// log
    public static void Log(String tag, String msg)
    {
        // Always logs, whatever the verbose setting.
        Log.d("CIS-" + tag, msg);
    }

    public static void LogD(String tag, String msg)
    {
        // Dropped unless verbose logging is on, either from autobuild-nativelog or from the
        // dev-tool logverb flag.
        if(s_logVerb == false)
        {
            return;
        }
        Log.d("CIS-" + tag, msg);
    }

    /**
     * With verb false the message is always logged. With verb true it behaves like the
     * two-argument LogD.
     */
    public static void LogD(String tag, String msg, boolean verb)
    {
        if(verb && s_logVerb == false)
        {
            return;
        }
        Log.d("CIS-" + tag, msg);
    }



    public static void LogE(String tag, String msg)
    {
        Log.e("CIS-" + tag, msg);
    }

    public static void LogE(String tag, String msg, Throwable tr)
    {
        Log.e("CIS-" + tag, msg, tr);
    }

    public static void LogE(String tag, Exception ex)
    {
        // Uses a "[CIS]" prefix instead of "CIS-", and logs only the exception's toString, without
        // the stack trace.
        Log.e("[CIS]" + tag, ex.toString());
    }

    /**
     * Looks up the optional crash module by name and calls its static
     * InitAttachBaseContext(Context, Class). A missing module is only logged.
     */
    private static void InitXCrash(Context base)
    {
        Class xcrashClass = null;
        try
        {
            xcrashClass = Class.forName("com.gallaria.xcrash.CISXcrash");
        }
        catch (ClassNotFoundException e)
        {
            Log("CISXCrash", "not enabled");
        }
        if(xcrashClass != null)
        {
            try{
                // Stored before the method lookup, so RegisterXCrash can still try Register even
                // when this initialisation throws.
                cls_xcrash = xcrashClass;
                Method method = xcrashClass.getMethod("InitAttachBaseContext", Context.class, Class.class);
                if (method != null)
                    method.invoke(null, base, mainActivityClass);
            }
            catch(Exception e)
            {
                LogE("CISXCrash", e);
            }

        }
    }

    /**
     * Calls the crash module's static Register only when the intent's "shortcut" extra is
     * "xcrash". A null intent is replaced by the Activity's launch intent.
     */
    private static void RegisterXCrash(Activity activity, Intent intent)
    {
        if(cls_xcrash == null) return;
        if(activity == null) return;
        if(intent == null)
            intent = activity.getIntent();
        String shortcut = intent.getStringExtra("shortcut");
        if(shortcut != null && shortcut.equals("xcrash"))
        {
            try{
                Method method = cls_xcrash.getMethod("Register");
                if (method != null)
                    method.invoke(null);
            }
            catch(Exception e)
            {
                LogE("CISXCrash", e);
            }
        }
    }

    //activity lifecycle listener
    public class CISActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        /**
         * Compared for exact class-name equality in every callback, so subclasses of the main
         * activity do not receive SDK events.
         */
        public String mainActName;
        public CISActivityLifecycleCallbacks(String _mainActivityName)
        {
            mainActName = _mainActivityName;
        }

        /**
         * Runs for every Activity: it records m_activity and recomputes the orientation. SDK
         * callbacks, crash registration and the autodbg toast run only for the main activity.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle)
        {
            m_activity = activity;
            LogD(LOG_TAG, "Activity created!");
            LogD(LOG_TAG, activity + "   " + mainActName);

            // "Landscape" and "Portrait" map directly. Any other text, such as "Auto", gives
            // landscape only when the Activity already requests landscape, and portrait otherwise.
            // A missing key keeps the previous value.
            String orientation = GetConfigData("basic-orientation");
            if(orientation != null)
            {
                switch (orientation)
                {
                    case "Landscape":
                        s_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case "Portrait":
                        s_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    default:
                        s_orientation = activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                Log(LOG_TAG, "orientation:" + orientation);
            }

            if(activity.getClass().getName().compareTo(mainActName) == 0)
            {
                //注册 xcrash
                RegisterXCrash(activity, null);

                if(mainActivityClass == null)
                {
                    mainActivityClass = activity.getClass();
                }

                // Each SDK call is guarded here, unlike the started, resumed, paused, stopped and
                // destroyed relays below.
                for(ICIScustomSDK customSDK : mSDKs)
                {
                    try {
                        LogD(LOG_TAG, "on activity create:" + customSDK);
                        customSDK.onActivityCreated(activity);
                    }
                    catch(Exception e)
                    {
                        LogE(LOG_TAG, "call activity oncreate failed:" + e.getMessage());
                    }
                }

                // With autodbg restored from preferences, each creation of the main activity shows
                // the dev-tool toast.
                if(s_autoDbg)
                {
                    CISApplication.ShowDevInfo();
                }
            }
        }

        /**
         * The inspector check runs for every Activity that starts, not just the main one.
         */
        @Override
        public void onActivityStarted(Activity activity)
        {
            if(activity.getClass().getName().compareTo(mainActName) == 0)
            {
                for(ICIScustomSDK customSDK : mSDKs)
                {
                    customSDK.onActivityStarted(activity);
                }
            }
            ShowSdkInspectorIfDebug(activity);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            LogD(LOG_TAG, "onActivityResume");
            if(activity.getClass().getName().compareTo(mainActName) == 0)
            {

                for(ICIScustomSDK customSDK : mSDKs)
                {
                    customSDK.onActivityResumed(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            if(activity.getClass().getName().compareTo(mainActName) == 0)
            {
                for(ICIScustomSDK customSDK : mSDKs)
                {
                    customSDK.onActivityPaused(activity);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            // Closes the inspector whenever any Activity stops.
            if(SdkInspector != null)
            {
                SdkInspector.Close();
            }

            if(activity.getClass().getName().compareTo(mainActName) == 0)
            {
                for(ICIScustomSDK customSDK : mSDKs)
                {
                    customSDK.onActivityStopped(activity);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
        {

        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            if(activity.getClass().getName().compareTo(mainActName) == 0)
            {
                for(ICIScustomSDK customSDK : mSDKs)
                {
                    customSDK.onActivityDestroyed(activity);
                }
            }
        }

        /**
         * If sdkdbg was switched on after onCreate, no inspector exists. The exception from Show
         * is then caught and logged.
         */
        public void ShowSdkInspectorIfDebug(Activity activity)
        {
            if(getSDKDbg())
            {
                LogD(LOG_TAG, "Show Sdk Inspector.");
                try {
                    SdkInspector.Show(activity);
                }catch(Throwable t)
                {
                    LogE(LOG_TAG, String.format("Failed to activate sdk inspector cuz: %s.", t.getMessage()));
                }
            }
            else
            {
                LogD(LOG_TAG, "Skip SdkInspector activation.");
            }
        }
    }

    protected static void HandleURLQuery(String data)
    {
        if(data == null || data.equals("")) return;
        Uri uri = Uri.parse(data);
        LogD(LOG_TAG, uri.toString());
        if(uri == null) return;
        String host = uri.getHost();
        if( host != null && host.equals("devtoolui"))
        {
            ProcessDevTool(uri);
        }
    }

    public static boolean getIsDevTool()
    {
        return s_devTool;
    }
    public static boolean getLogVerb()
    {
        return s_logVerb;
    }

    public static boolean getSDKDbg()
    {
        return s_sdkDbg;
    }

    /**
     * True only when basic-orientation resolved to portrait in onActivityCreated.
     */
    public static boolean getIsDefaultPortrait()
    {
        //是否是 portrait
        Log(LOG_TAG, "get getOrientation:" + s_orientation);
        return s_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Reads the "privacy.granted" flag through CISNative's shared-preference helper.
     */
    public static boolean getPrivacyGranted()
    {
        return CISNative.SharedPrefGetBool(KEY_PRIVACY_GRANTED);
    }

    /**
     * Needs app to be set, so it works only after attachBaseContext has started.
     */
    public static SharedPreferences getSharedPrefernce()
    {
        if(s_sharedPref == null)
        {
            s_sharedPref = getApplication().getSharedPreferences("ciscfg", Context.MODE_PRIVATE);
        }
        return s_sharedPref;
    }

    /**
     * Sets s_devTool on every call. Each flag changes only when its parameter is present, and
     * becomes true only for exactly "true". devenv is cleared when its parameter is absent.
     * Example: "?logverb=true" turns on logverb, keeps sdkdbg and autodbg, and clears devenv.
     */
    protected static void ProcessDevTool(Uri uri)
    {
        Set<String> paramKeys = uri.getQueryParameterNames();

        //发现 devtool 标签
        s_devTool = true;

        //sdk 调试
        if(paramKeys.contains(KEY_SDK_DBG))
        {
            String v = uri.getQueryParameter(KEY_SDK_DBG);
            s_sdkDbg = v != null && v.equals("true");
        }

        //日志级别
        if(paramKeys.contains(KEY_LOGVERB))
        {
            String v = uri.getQueryParameter(KEY_LOGVERB);
            s_logVerb = v != null && v.equals("true");
        }

        //自动调试模式
        if(paramKeys.contains(KEY_AUTODBG))
        {
            String v = uri.getQueryParameter(KEY_AUTODBG);
            s_autoDbg = v != null && v.equals("true");
        }

        if(paramKeys.contains(KEY_DEVENV))
        {
            s_devenv = uri.getQueryParameter(KEY_DEVENV);
        }
        else
        {
            s_devenv = null;
        }

        // All four values are saved, including ones this URI did not change, so the saved state
        // matches the fields.
        SharedPreferences.Editor edit = getSharedPrefernce().edit();
        edit.putBoolean(KEY_AUTODBG, s_autoDbg);
        edit.putBoolean(KEY_LOGVERB, s_logVerb);
        edit.putBoolean(KEY_SDK_DBG, s_sdkDbg);
        edit.putString(KEY_DEVENV, s_devenv);

        // apply saves in the background, so a crash right after this call can lose the write.
        edit.apply();

        ShowDevInfo();
    }

    /**
     * Needs nativeImpl, which onCreate creates, because the toast goes through CISNative.
     */
    protected static void ShowDevInfo()
    {
        String info = String.format("%s:%s \n %s:%s \n %s:%s \n devenv:%s",
                KEY_SDK_DBG, s_sdkDbg, KEY_LOGVERB, s_logVerb ,KEY_AUTODBG, s_autoDbg, s_devenv );

        CISApplication.LogD(LOG_TAG, info);
        nativeImpl.Receive_ShowToast("DevTool", info);
    }

    /**
     * Restores the other flags only when autodbg was saved as true. Saving autodbg=false therefore
     * makes the next launch ignore the saved logverb, sdkdbg and devenv.
     */
    protected static void LoadDevToolSettings()
    {
        SharedPreferences sp = getSharedPrefernce();
        s_autoDbg = sp.getBoolean(KEY_AUTODBG, false);
        if(s_autoDbg)
        {
            s_logVerb = sp.getBoolean(KEY_LOGVERB, false);
            s_sdkDbg = sp.getBoolean(KEY_SDK_DBG, false);
            s_devenv = sp.getString(KEY_DEVENV, null);

            //激活 devtool
            s_devTool = true;

        }
    }

    /**
     * Holds one handler; each call replaces the previous one.
     */
    public static void RegistNativeMothod(INativeMethod method)
    {
        nativeMethod = method;
    }

    public static INativeMethod GetNativeMethod()
    {
        return nativeMethod;
    }


    /**
     * The asset must hold exactly two comma-separated parts: an AES-encrypted payload, then a
     * signature. The payload is decrypted and the signature is checked against the decrypted text.
     * Returns null for a different part count, a failed check or an IOException; three parts, for
     * example, give null.
     */
    public static String LoadCISConfig(String file)
    {
        try
        {
            InputStream is = app.getAssets().open(file);
            int len = is.available();
            byte[] buffer = new byte[len];
            is.read(buffer);
            is.close();
            String ret = new String(buffer, "UTF-8");

            String[] split = ret.split(",");
            if(split != null && split.length == 2)
            {
                String encVal = split[0];
                String encRSA = split[1];

                byte[] jsonStrOrigin = AESUtil.aesDecrypt(encVal);
                String jsonStr = new String(jsonStrOrigin, "UTF-8");

                //check
                boolean check = RSAUtil.rsaVerify(jsonStr, encRSA);
                // Unverified text is never returned, so LoadConfigData then parses null and ends
                // up with empty maps.
                if( !check )
                {
                    Log.e(LOG_TAG, "rsa sign verify failed");
                    return null;
                }
                return jsonStr;
            }
            else
            {
                Log.e(LOG_TAG, "cis framework config data error");
            }

        }
        catch(IOException e)
        {
            Log.e(LOG_TAG, "load data exception: " + e.getMessage());
        }
        return null;
    }
}
