/*
 * Connects the framework's Android protocol to device services: preferences, URLs, permissions,
 * clipboard, vibration, locale, storage, IDs and device checks. Each overridden Receive_ handler
 * either returns a reply built by the matching Ret_ helper or returns nothing and reports later
 * through a Send_ call. onCreate must run before handlers that use m_app, and onActivityCreated
 * before those that use m_activity. Permission requests share state across the rationale dialog,
 * onRequestPermissionsResult and onActivityResumed, so a grant result or a return from the
 * settings page is routed back to the right callback code.
 */
package com.gallaria.cisframework;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.gallaria.cisframework.receiver.BatteryInfoReceiver;
import com.gallaria.cisframework.utility.CISImageCompress;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The protocol base decides when each Receive_ handler runs. Any handler that dereferences
 * m_activity assumes an activity has already been created, and it acts on the latest one.
 */
public class CISNative
        extends CISNativeAndroidProtocol
        implements ICIScustomSDK, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Application from onCreate. It serves permission checks, toasts and system services that
     * don't need an activity.
     */
    private Application m_app;
    /**
     * Static, so one listener registered through RegisterSettingPageListener serves every
     * instance. While it is null, the rationale dialog opens the app details page itself.
     */
    private static PermissionSettingPageListener settingPageListener;
    private static String TAG = "CISNative";
    /**
     * Latest activity passed to onActivityCreated. Each new activity replaces it, and
     * onActivityDestroyed doesn't clear it.
     */
    private Activity m_activity;

    /**
     * Cached hashed device ID. It stays null until a derivation succeeds, so each call retries
     * until then.
     */
    private String android_id;

    /**
     * Keyed by the full language tag, meaning language plus region, as Locale.toLanguageTag gives
     * for a locale with no script or variant. The values are ISO 15924 script codes.
     */
    private final Map<String, String> LanguageDefaultScript = new HashMap<String, String>() {{
        put("zh-CN", "Hans");
        put("zh-HK", "Hant");
        put("zh-TW", "Hant");
        put("zh-MO", "Hant");
        put("zh-SG", "Hans");
    }};

    /**
     * Reads a static field of the app's BuildConfig class.
     *
     * @return the field value, or null if it can't be read
     */
    public static Object getBuildConfigValue(Context ctx, String name) {
        // The class is looked up under the package name, so this only works when BuildConfig sits
        // in a package named after the application ID. getField sees only public fields, and
        // get(null) needs a static one. Any failure is logged and gives null.
        try {
            CISApplication.LogD(TAG, "getBuildConfigValue: " + ctx.getPackageName() + ".BuildConfig");
            Class<?> clazz = Class.forName(ctx.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(name);
            return field.get(null);
        }catch (Exception e){
            CISApplication.Log(TAG, String.format("GetBuildConfig Failed:%s", name));
        }
        return null;
    }

    /**
     * Returns true when any interface that is up has a name containing tun, ppp or pptp, for
     * example tun0. A SocketException during enumeration leaves the result false.
     */
    public boolean GetVPNConnected() {
        boolean result = false;
        try {
            List<NetworkInterface> niList = Collections.list(NetworkInterface.getNetworkInterfaces());
            String iface = "";
            for (NetworkInterface intf : niList) {
                if (intf.isUp()) {
                    iface = intf.getName();
                }
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    result = true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Static cache shared by every instance and filled from the first activity that asks.
     * IsPackageInstalled reaches it through CISApplication.nativeImpl.
     */
    private static PackageManager m_packageManager;

    /**
     * Fills the cache on first use, so the first call needs m_activity to be set.
     */
    private PackageManager getPackageManager() {
        if (m_packageManager == null) {
            m_packageManager = m_activity.getPackageManager();
        }
        return m_packageManager;
    }

    /**
     * Static entry point that goes through the instance held in CISApplication.nativeImpl. A
     * package the lookup can't find gives false.
     */
    public static boolean IsPackageInstalled(String packageId) {
        try {
            CISApplication.nativeImpl.getPackageManager().getPackageInfo(packageId, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException pe) {
            return false;
        }
    }

    /**
     * Only logs each signature as hex characters and returns nothing. A failed package lookup is
     * ignored.
     */
    public void GetAppSignature() {
        try {
            Signature [] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = getPackageManager().getPackageInfo(
                        m_activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo;
                // From API 28, several signers give the current APK signers. A single signer gives
                // its signing certificate history, which includes rotated keys.
                if (signingInfo.hasMultipleSigners()) {
                    sigs = signingInfo.getApkContentsSigners();
                } else {
                    sigs = signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(
                        m_activity.getPackageName(), PackageManager.GET_SIGNATURES
                );
                sigs = packageInfo.signatures;
            }
            for (Signature sig: sigs) {
                CISApplication.LogD(TAG, "GetAppSignature: " + new String(sig.toChars()));
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    public int GetAppTargetSDKVersion() {
        return m_app.getApplicationInfo().targetSdkVersion;
    }

    public String GetOSVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    public int GetOSVersionSDK() {
        return Build.VERSION.SDK_INT;
    }

    //判断是否能跳转
    public boolean CanOpenURL(String url) {
        // True only for a non-empty URL for which some activity resolves an ACTION_VIEW intent.
        // The result is logged either way.
        boolean result = false;
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            ComponentName comp = intent.resolveActivity(m_app.getApplicationContext().getPackageManager());
            if( comp != null ) {
               result = true;
            }
        }
        CISApplication.LogD(TAG, "canopenurl: " + result + " url:" + url);
        return result;
    }

    //为缺少书写系统的中文地区补充默认书写系统
    private Locale checkLocale(Locale locale) {
        // Fills in a script only when the locale has none. For example, zh-TW becomes zh-Hant-TW.
        // en-US finds no entry and gets an empty script, which leaves it unchanged.
        if (locale.getScript().isEmpty()) {
            Locale.Builder localeBuilder = new Locale.Builder();
            // The tag includes region and any variant, so only exact matches such as zh-HK hit the
            // table.
            String language = locale.toLanguageTag();
            String script = LanguageDefaultScript.containsKey(language) ? LanguageDefaultScript.get(language) : "";
            return localeBuilder.setLocale(locale).setScript(script).build();
        }
        return locale;
    }

    public Defines.CISNativeLocaleInfo GetLocale() {
        // Because the script is filled in first, Script can be Hans or Hant for the listed Chinese
        // regions even when the system locale carries none. DisplayName is rendered in the default
        // display locale.
        Locale locale = checkLocale(Locale.getDefault());
        String country = locale.getCountry();
        String display = locale.getDisplayName();
        String language = locale.getLanguage();
        String variant = locale.getVariant();
        String scriptCode = locale.getScript();
        Defines.CISNativeLocaleInfo localeInfo = new Defines.CISNativeLocaleInfo();
        localeInfo.Country = country;
        localeInfo.DisplayName = display;
        localeInfo.Language = language;
        localeInfo.Variant = variant;
        localeInfo.Script = scriptCode;
        return localeInfo;
    }

    /**
     * Replaces any earlier listener. Passing null restores the built-in settings page launch.
     */
    public static void RegisterSettingPageListener(PermissionSettingPageListener listener) {
        settingPageListener = listener;
    }

    /**
     * apply() writes in the background. Errors while getting or editing the preferences are
     * logged, not thrown.
     */
    public static void SharedPrefSetBool(String key, boolean value) {
        try {
            CISApplication.getSharedPrefernce().edit().putBoolean(key, value).apply();
        }catch (Exception e) {
            CISApplication.LogE("CISSharedPref", e);
        }
    }

    /**
     * A missing key and a read error both give false, so callers can't tell them apart from a
     * stored false.
     */
    public static boolean SharedPrefGetBool(String key) {
        boolean result = false;
        try {
            result =  CISApplication.getSharedPrefernce().getBoolean(key, false);
        }catch (Exception e) {
            CISApplication.LogE("CISSharedPref", e);
        }
        return result;
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_SharedPrefGetBool(String key) {
        boolean result = SharedPrefGetBool(key);
        return Ret_SharedPrefGetBoolRet(result);
    }

    @Override
    void Receive_SharedPrefSetBool(String key, boolean value) {
        SharedPrefSetBool(key, value);
    }

    @Override
    void Receive_SharedPrefRemoveForKey(String key) {
        // Exceptions from this removal are not caught here.
        CISApplication.LogD("CISNative", "shared pref remove for key: " + key);
        CISApplication.getSharedPrefernce().edit().remove(key).apply();
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_SharedPrefGet(String key) {
        // Null when the key is missing or reading fails. A non-string value under the key throws
        // ClassCastException, which the catch also takes.
        String value = null;
        try {
            value =  CISApplication.getSharedPrefernce().getString(key, null);
        }catch (Exception e) {
            CISApplication.LogE("CISSharedPref", e);
        }
        return Ret_SharedPrefGetRet(value);
    }

    @Override
    void Receive_SharedPrefSet(String key, String value) {
        try {
            CISApplication.getSharedPrefernce().edit().putString(key, value).apply();
        } catch (Exception e) {
            CISApplication.LogE("CISSharedPref", e);
        }
    }

    @Override
    void Receive_OpenURL(String url, HashMap<String, String> options, boolean openInSystem) {
        // Options are appended as given, without URL encoding. HashMap iteration order sets the
        // parameter order. Example: url x with a=1 and b=2 becomes x?a=1&b=2 or x?b=2&a=1.
        if (options != null && options.size() > 0) {
            List<String> concatenatedParams = new ArrayList<>();
            for (Map.Entry<String, String> optionItem: options.entrySet()) {
                concatenatedParams.add(String.format("%s=%s", optionItem.getKey(), optionItem.getValue()));
            }
            url += "?" + TextUtils.join("&", concatenatedParams);
        }
        OpenURL(url, openInSystem);
    }

    /**
     * Resolves the handling activity first and sets it as the explicit component. When nothing
     * resolves, the method only logs and starts nothing. openInSystem adds FLAG_ACTIVITY_NEW_TASK
     * to ask for a separate task.
     */
    public void OpenURL(String url, boolean openInSystem) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        ComponentName comp = intent.resolveActivity(m_app.getApplicationContext().getPackageManager());
        CISApplication.LogD(TAG, "openURL comp:" + comp);
        intent.setData(content_url);
        if( comp != null ) {
            intent.setComponent(comp);
            if (openInSystem) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            m_activity.startActivity(intent);
        } else {
            CISApplication.LogD(TAG, "can't openURL:" + url);
        }
    }

    @Override
    void Receive_RequestPermission(String[] permissions, int callbackId) {
        // The result arrives in onRequestPermissionsResult. callbackId is not put in
        // m_permissionRationalCodes, so the result goes out through Send_OnRequestPermission.
        ActivityCompat.requestPermissions(m_activity, permissions, callbackId);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_RevokePermissions(String[] permissions) {
        try {
            // The method came in API 33; below it the call would throw NoSuchMethodError, which
            // the catch doesn't take.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return Ret_RevokePermissionsRet(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "revokeSelfPermissionsOnKill needs API 33"));
            }
            // The system revokes these permissions only when the app process is killed, not at
            // once.
            m_activity.revokeSelfPermissionsOnKill(Arrays.asList(permissions));
            return Ret_RevokePermissionsRet(APIResult.Success());
        }catch (Exception e) {
            return Ret_RevokePermissionsRet(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), e.toString()));
        }
    }

    public boolean CheckPermissionGranted(String permission) {
        // Checks against the Application context, so it works before any activity exists.
        return ContextCompat.checkSelfPermission(m_app, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    void Receive_RequestPermissionRational(String permission, String title, String message,
                                           String noLongerRequestPermissionMessage,
                                           String positiveString,
                                           String settingString,
                                           String negativeString,
                                           int callBackId) {
        // When the permission is already granted, nothing is shown and no callback is sent.
        if (ContextCompat.checkSelfPermission(m_app, permission) != PackageManager.PERMISSION_GRANTED) {
            // Needs m_activity and a thread that can show dialogs.
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            if(title != null && !title.equals("")) {
                builder.setTitle(title);
            }
            // True means the user denied earlier but can still be asked, so the dialog offers to
            // request again. False, which also happens before the very first request or after a
            // permanent denial, switches to the variant that sends the user to the settings page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(m_activity, permission)) {

                builder.setMessage(message).setPositiveButton(
                        positiveString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Recording the code makes onRequestPermissionsResult answer with a
                        // rationale reply instead of a plain permission reply.
                        m_permissionRationalCodes.add(callBackId);
                        ActivityCompat.requestPermissions(m_activity,
                                new String[]{permission}, callBackId);
                    }
                }).setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The final false marks an answer from the request-again branch. The
                        // settings branch and onActivityResumed send true.
                        Send_OnRequestPermissionRational(callBackId, permission, Defines.AndroidPermissionStatus.Cancel.getValue(), false);
                    }
                });



            } else {
                builder.setMessage(noLongerRequestPermissionMessage).setPositiveButton(
                        settingString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saved so onActivityResumed can check this permission and answer with
                        // this code when the user comes back.
                        permissionOnCheck = permission;
                        codeOnRet = callBackId;
                        if (settingPageListener != null) {
                            settingPageListener.LaunchPermissionSettingPage();
                        } else {
                            LaunchPermissionSettingPage();
                        }
                        // Set after the launch call, so the next onActivityResumed consumes it
                        // exactly once.
                        isSettingLaunched = true;
                        CISUnitTest.InitAndAwakeAction("LaunchPermissionConfigPage", PROTOCOL, "native");
                        CISUnitTest.TriggerAction("LaunchPermissionConfigPage", PROTOCOL, "native");

                    }
                }).setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Send_OnRequestPermissionRational(callBackId, permission, Defines.AndroidPermissionStatus.Cancel.getValue(), true);
                    }
                });
            }
            // Display the dialog
            builder.create().show();
            // after user accepted or declined the permission, it will call onRequestPermissionResult
        }
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_ShouldShowRequestPermissionRationale(String permission) {
        // Needs an activity. The value is what the system reports at this moment, not a stored
        // flag.
        return Ret_ShouldShowRequestPermissionRationaleRet(ActivityCompat.shouldShowRequestPermissionRationale(m_activity, permission));
    }

    public int GetUIDFromPkgName(String packageName) {
        try {
            // Returns 0 when the package can't be found.
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return info.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean GetAllowBackgroundIntent() {
        AppOpsManager appOpsManager = (AppOpsManager) m_app.getSystemService(Context.APP_OPS_SERVICE);
        // Queried through reflection; systems without this op count as allowed
        try {
            // Calls checkOpNoThrow(int, int, String) by reflection with op 10021 for this app's
            // UID. Only MODE_ALLOWED gives true. If the method is missing or the call fails, the
            // catch returns true.
            Integer mode = (Integer) appOpsManager.getClass().getMethod("checkOpNoThrow", int.class, int.class, String.class).invoke(appOpsManager, 10021, android.os.Process.myUid(), m_app.getPackageName());
            boolean result = mode == AppOpsManager.MODE_ALLOWED;
            CISApplication.Log(TAG, "GetAllowBackgroundIntent:" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "GetAllowBackgroundIntent not support:" + e);
            return true;
        }
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetAllowBackgroundIntent() {
        return Ret_GetAllowBackgroundIntentRet(GetAllowBackgroundIntent());
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_CheckPermission(String permission) {
        // Replies with the raw checkSelfPermission value, PERMISSION_GRANTED (0) or
        // PERMISSION_DENIED (-1), not a boolean.
        return Ret_CheckPermissionRet(ContextCompat.checkSelfPermission(m_app, permission));
    }

    /**
     * Static cache, so the root checks run once per process and later calls reuse the answer.
     */
    private static Boolean s_isDeviceRooted = null;

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetIsDeviceRooted() {
        if (s_isDeviceRooted == null) {
            s_isDeviceRooted = isDeviceRooted();
        }

        CISApplication.LogD("DeviceRoot", s_isDeviceRooted.toString());

        return Ret_GetIsDeviceRootedRet(s_isDeviceRooted);
    }

    public static boolean isDeviceRooted() {
        // Short-circuits: a test-keys build tag skips the file check and the process check.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        // test-keys in Build.TAGS means the system image was signed with test keys instead of
        // release keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        // Any path in this fixed list that exists counts as rooted. The first hit stops the scan.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            // Runs which su. Any output line means su was found. A missing which binary or any
            // other error gives false, and the finally block destroys the child process either
            // way.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    public void LaunchPermissionSettingPage() {
        Intent intent = new Intent();
        // NEW_TASK opens the app details screen in its own task. What the user changes there is
        // seen only through onActivityResumed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", m_app.getPackageName(), null);
        intent.setData(uri);
        m_activity.startActivity(intent);
    }

    /**
     * Permission and callback code of the pending settings-page round trip. Only one can be
     * pending, so a second dialog overwrites both.
     */
    private String permissionOnCheck;
    private int codeOnRet;
    /**
     * Request codes sent from the rationale dialog that still await a result. Each tap adds one
     * entry, and each result removes one.
     */
    ArrayList<Integer> m_permissionRationalCodes = new ArrayList<Integer>();
    /**
     * Set when the settings page was opened from the rationale dialog. The next onActivityResumed
     * clears it.
     */
    private boolean isSettingLaunched = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (m_permissionRationalCodes.contains(requestCode)) {
            // Removes by index. remove(requestCode) with an int would also be read as an index
            // rather than as the Integer value.
            m_permissionRationalCodes.remove(m_permissionRationalCodes.indexOf(requestCode));
            // Codes in m_permissionRationalCodes came from the rationale dialog, which always asks
            // for exactly one permission, so only the first permission and its result are
            // reported. An interrupted request gives empty arrays and is reported as a cancel.
            Send_OnRequestPermissionRational(requestCode, permissions.length > 0 ? permissions[0] : null,
                    grantResults.length > 0 ? grantResults[0] : Defines.AndroidPermissionStatus.Cancel.getValue(), false);
        } else {
            // Codes from Receive_RequestPermission, and any others, are sent with every permission
            // and result unchanged.
            Send_OnRequestPermission(requestCode, permissions, grantResults);
        }
    }

    private CISNetworkManager m_networkManager;

    @Override
    public void onCreate(Application application) {
        // m_app is replaced on every call, but the network manager is created once and kept.
        m_app = application;
        if (m_networkManager == null) {
            m_networkManager = new CISNetworkManager(application);
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Each new activity replaces the previous one, so later handlers work on the most recently
        // created activity.
        m_activity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        // Any resume after the settings launch answers, whether or not the user changed anything.
        // The permission's state at that moment decides Granted or Denied, and true marks the
        // settings path.
        if (isSettingLaunched) {
            if (ContextCompat.checkSelfPermission(m_app, permissionOnCheck) == PackageManager.PERMISSION_GRANTED) {
                Send_OnRequestPermissionRational(codeOnRet, permissionOnCheck, Defines.AndroidPermissionStatus.Granted.getValue(), true);
            } else {
                Send_OnRequestPermissionRational(codeOnRet, permissionOnCheck, Defines.AndroidPermissionStatus.Denied.getValue(), true);
            }
            isSettingLaunched = false;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The battery receiver goes with the activity it was registered on, so the next activity
        // can register its own.
        if (mBatInfoReceiver != null && activity == m_activity) {
            activity.unregisterReceiver(mBatInfoReceiver);
            mBatInfoReceiver = null;
        }
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_NativeIsSupport() {
        // Always true.
        return Ret_NativeIsSupportRet(true);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetAppTargetSDKVersion() {
        return Ret_GetAppTargetSDKVersionRet(GetAppTargetSDKVersion());
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetOSVersionRelease() {
        return Ret_GetOSVersionReleaseRet(GetOSVersionRelease());
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetOSVersionSDK() {
        return Ret_GetOSVersionSDKRet(GetOSVersionSDK());
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetURLQueryRecords() {
        Log("[CISURLQuery]Pull up Receive_GetURLQueryRecords: ");
        // Logs each recorded URL, then copies the list into an array for the reply.
        for (String url : CISEntryActivity.urls){
            Log("[CISURLQuery] " + url);
        }
        String[] urls = CISEntryActivity.urls.toArray(new String[0]);
        return Ret_GetURLQueryRecordsRet(urls);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetExternalStorageDirectory() {
        try {
            // Falls back to an empty string when the directory is null or the call throws.
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null) {
                return Ret_GetExternalStorageDirectoryRet(dir.getPath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Receive_GetExternalStorageDirectory: ", e);
        }
        return Ret_GetExternalStorageDirectoryRet("");
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetPrimaryStorageVolumePath() {
        try {
            StorageManager storageManager = (StorageManager) m_app.getSystemService(Context.STORAGE_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // std storage path is available from N.
                StorageVolume primaryVolume = storageManager.getPrimaryStorageVolume();
                // getPath is reached by reflection. If the lookup or the call fails, the
                // empty-string reply below is used. Below API 24, the reply is always empty.
                Method getPathMethod = StorageVolume.class.getMethod("getPath");
                String path = (String)getPathMethod.invoke(primaryVolume);
                return Ret_GetPrimaryStorageVolumePathRet(path);
            }
        } catch (Exception e) {
            Log.e(TAG, "Receive_GetPrimaryStorageVolumePath: ", e);
        }
        return Ret_GetPrimaryStorageVolumePathRet("");
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_CanOpenURL(String url) {
        Log("Receive_CanOpenURL: " + url);
        return Ret_CanOpenURLRet(CanOpenURL(url));
    }

    @Override
    void Receive_ShowToast(String title, String message) {
        // Shows a plain AlertDialog with no buttons. It returns quietly when there is no activity
        // or the title or message is null.
        if (m_activity == null) return;
        if (title == null || message == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setTitle(title).setMessage(message).show();
    }

    public static void ShowAndroidToast(String message, boolean isShort) {
        // Uses the application context, so it doesn't need an activity. Like any Toast, it must be
        // shown from a thread with a Looper.
        int length = isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(CISApplication.getApplication(), message, length).show();
    }

    public static void ShowAndroidDialog(Activity activity, String title, String message) {
        if (activity == null) return;
        if (title == null || message == null) return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title).setMessage(message).show();
        } catch (Exception e) {
            CISApplication.LogE("CISNative", e);
        }
    }

    @Override
    void Receive_ShowAndroidToast(String message, boolean isShort) {
        int length = isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        // Same as ShowAndroidToast, but uses m_app, which onCreate sets.
        Toast.makeText(m_app, message, length).show();
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetRotationLockStatus() {
        try {
            // 1 means auto-rotate is on, and 0 means rotation is locked or the setting is absent.
            // An exception replies -1.
            int ret = Settings.System.getInt(m_activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            return Ret_GetRotationLockStatusRet(ret);
        }catch (Exception e) {
            CISApplication.LogE("CISNative", e);
            return Ret_GetRotationLockStatusRet(-1);
        }
    }

    @Override
    void Receive_GetPackageSignature() {
        // Only logs the signatures. No reply is built.
        GetAppSignature();
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetIsVPNConnected() {
        boolean vpnState = GetVPNConnected();
        Log.d(TAG, "Receive_GetIsVPNConnected: " + vpnState);
        return Ret_GetIsVPNConnectedRet(vpnState);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetIsPackageInstalled(String bundleId) {
        return Ret_GetIsPackageInstalledRet(IsPackageInstalled(bundleId));
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetMemoryInfo() {
        // Values are in bytes. threshold is the available-memory level at which the system
        // considers memory low.
        ActivityManager activityManager = (ActivityManager)m_activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        Defines.CISNativeMemoryInfo info = new Defines.CISNativeMemoryInfo();
        info.availMem = memoryInfo.availMem;
        info.threshold = memoryInfo.threshold;
        info.totalMem = memoryInfo.totalMem;
        return Ret_GetMemoryInfoRet(APIResult.Success(info));
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetLocaleInfo() {
        Defines.CISNativeLocaleInfo localeInfo = GetLocale();
        return Ret_GetLocaleInfoRet(localeInfo);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetPasteBoardString() {
        ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clip, null is returned instead of a reply.
        if(!clipboard.hasPrimaryClip()){
            return null;
        }
        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
        // Only the first item is read. coerceToText turns a URI or intent item into text.
        return Ret_GetPasteBoardStringRet(item.coerceToText(m_activity.getApplicationContext()).toString());
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_SetPasteBoardString(String content, boolean isSensitive) {
        APIResult result = APIResult.Success();
        ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed, and the content is a single plain-text item.
        ClipData clipData = ClipData.newPlainText("data", content);
        // The sensitive flag is attached only from API 24, where ClipDescription.setExtras exists.
        // Below API 33 the key is spelled out because the constant only exists from 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isSensitive) {
                PersistableBundle extras = new PersistableBundle();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                } else {
                    extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                }
                clipData.getDescription().setExtras(extras);
            }
        }
        clipboard.setPrimaryClip(clipData);
        return Ret_SetPasteBoardStringRet(result);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetDevToolStatus() {
        boolean isDevTool = CISApplication.getIsDevTool();
        return Ret_GetDevToolStatusRet(isDevTool);
    }

    /**
     * Public static, assigned from elsewhere. The reply is null until something sets it.
     */
    public static String CIS_BUILD_UUID;

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetBuildUUID() {
        return Ret_GetBuildUUIDRet(CIS_BUILD_UUID);
    }

    @Override
    void Receive_StartToCrash() {
        // Posted to the UI thread so the exception is thrown there, while this handler returns
        // normally.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Deliberately throws an ArithmeticException on the UI thread
                int crash = 10 / 0;
            }
        });
    }

    @Override
    void Receive_OpenAppPreference() {
        LaunchPermissionSettingPage();
    }

    private BatteryInfoReceiver mBatInfoReceiver;
    @Override
    void Receive_RegistBatteryChangedEvent() {
        // Registers at most once while the field is set. onActivityDestroyed clears it only when
        // m_activity is destroyed, which allows a later registration.
        if (mBatInfoReceiver == null) {
            mBatInfoReceiver = new BatteryInfoReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            m_activity.registerReceiver(mBatInfoReceiver, filter);
        }
    }

    @Override
    void Receive_StartVibration(long duration, float intensity) {
        Vibrator vibrator = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            CISApplication.LogD(TAG,"not support vibrator");
            return;
        }
        // Before API 26 the duration in milliseconds is passed alone. From 26 on, a one-shot
        // effect is built with amplitude 124 on the 1 to 255 scale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibrator.vibrate(duration);
        } else {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, 124));
        }
    }

    @Override
    void Receive_PredefinedVibration(Defines.CISHapticsPredefined type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            CISApplication.LogD(TAG, "not support vibrator predefined require version code Q");
            return;
        }
        // Light, Medium, Heavy and DoubleClick map to tick, click, heavy click and double click.
        // The whole method needs API 29 for createPredefined.
        int effectId = -1;
        switch (type) {
            case Light:
                effectId = VibrationEffect.EFFECT_TICK;
                break;
            case Medium:
                effectId = VibrationEffect.EFFECT_CLICK;
                break;
            case Heavy:
                effectId = VibrationEffect.EFFECT_HEAVY_CLICK;
                break;
            case DoubleClick:
                effectId = VibrationEffect.EFFECT_DOUBLE_CLICK;
                break;
            default:
                break;
        }
        Vibrator vibrator = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        VibrationEffect effect = VibrationEffect.createPredefined(effectId);
        vibrator.vibrate(effect);
    }

    @Override
    void Receive_CustomHaptic(ArrayList<Defines.CISCustomHapticEvent> hapticEvents) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CISApplication.LogD(TAG, "not support vibrator predefined require version code O");
            return;
        }
        Vibrator vibrator = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Both arrays are filled in list order, so index i of each describes the same step: a
        // duration in milliseconds and an amplitude from 0 (off) to 255. Repeat index -1 plays the
        // waveform once.
        long[] androidTiming = new long[hapticEvents.size()];
        int[] androidAmplitude = new int[hapticEvents.size()];
        int idx = 0;
        for (Defines.CISCustomHapticEvent hapticEvent: hapticEvents) {
            androidTiming[idx] = hapticEvent.android_timing;
            androidAmplitude[idx] = hapticEvent.android_amplitude;
            idx += 1;
        }
        VibrationEffect effect = VibrationEffect.createWaveform(androidTiming, androidAmplitude, -1);
        vibrator.vibrate(effect);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_IsSimulator() {
        // Matches common emulator values in the fingerprint, model, board, manufacturer, host,
        // brand/device and product. Any single match is enough.
        boolean simulator = Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.BOARD.equals("QC_Reference_Phone") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.HOST.startsWith("Build") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                Build.PRODUCT.equals("google_sdk");

        // Logs the raw Build values only when SDK debugging is on.
        if (CISApplication.getSDKDbg()) {
            CISApplication.LogD(TAG, "Build.FINGERPRINT = " + Build.FINGERPRINT);
            CISApplication.LogD(TAG, "Build.MODEL = " + Build.MODEL);
            CISApplication.LogD(TAG, "Build.BOARD = " + Build.BOARD);
            CISApplication.LogD(TAG, "Build.MANUFACTURER = " + Build.MANUFACTURER);
            CISApplication.LogD(TAG, "Build.HOST = " + Build.HOST);
            CISApplication.LogD(TAG, "Build.BRAND = " + Build.BRAND);
            CISApplication.LogD(TAG, "Build.DEVICE = " + Build.DEVICE);
            CISApplication.LogD(TAG, "Build.PRODUCT = " + Build.PRODUCT);
        }

        // A device that can't resolve a dial intent is treated as a simulator
        try {
            Intent dialIntent = new Intent();
            Uri dialUri = Uri.parse("tel:" + "123456");
            dialIntent.setData(dialUri);
            dialIntent.setAction(Intent.ACTION_DIAL);
            // This check can only change the answer to true. An exception leaves the earlier
            // answer unchanged.
            ComponentName component = dialIntent.resolveActivity(getPackageManager());
            if (component != null) {
                CISApplication.LogD(TAG, "Resolve intent success");
            } else {
                simulator = true;
                CISApplication.LogD(TAG, "Resolve intent failed");
            }
        }catch (Exception e) {
            CISApplication.LogD(TAG, "Resolve intent error");
        }

        return Ret_IsSimulatorRet(simulator);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKDebugValue() {
        CISApplication.LogD(TAG, "-> Receive_GetSDKDebugValue");
        return Ret_GetSDKDebugValueRet(CISApplication.getSDKDbg());
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetNetworkStatus() {
        Defines.CISNetworkStatus status = Defines.CISNetworkStatus.Unknown;
        // Unknown when onCreate hasn't created the network manager.
        if (m_networkManager != null)
            status = m_networkManager.getNetworkStatus();

        return Ret_GetNetworkStatusRet(status);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetAndroidID() {
        // The derived ID is saved in preferences, so it stays the same across calls and process
        // restarts. The raw ID is read only when nothing is saved.
        if (android_id == null) {
            SharedPreferences sharedPreferences = m_activity.getSharedPreferences("cis_device_id.xml", Context.MODE_PRIVATE);
            String savedDevId = sharedPreferences.getString("cis_android_id", null);
            if (savedDevId != null) {
                android_id = savedDevId;
            } else {
                String rawAndroidId = Settings.Secure.getString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    // One listed raw value is rejected and leaves the ID null, so the next call
                    // tries again. Any other raw ID is turned into UTF-8 bytes and hashed into a
                    // name-based (version 3, MD5) UUID string.
                    if (!"9774d56d682e549c".equals(rawAndroidId)) {
                        UUID uuid = UUID.nameUUIDFromBytes(rawAndroidId.getBytes("utf8"));
                        android_id = uuid.toString();
                        // commit() writes synchronously, so the ID is stored before the reply is
                        // built.
                        sharedPreferences.edit().putString("cis_android_id", android_id).commit();
                    } else {
                        android_id = null;
                    }
                } catch (UnsupportedEncodingException e) {
                    CISApplication.LogE(TAG, e.toString());
                }
            }
        }
        return Ret_GetAndroidIDRet(android_id);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetRawAndroidID() {
        // Uses the same reply helper as Receive_GetAndroidID, but sends the unhashed
        // Settings.Secure value.
        return Ret_GetAndroidIDRet(Settings.Secure.getString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetVersionCode() {
        // From API 28 the long version code carries the major version in its upper 32 bits.
        // Earlier releases use the int versionCode. The reply is null if the package can't be
        // found.
        String version = null;
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(m_activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = Long.toString(info.getLongVersionCode());
            } else {
                version = Integer.toString(info.versionCode);
            }
            CISApplication.LogD(TAG, "VersionCode: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Ret_GetVersionCodeRet(version);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetIMEI() {
        APIResult result;
        // Without READ_PHONE_STATE the reply is a NoPermission error. If the read throws, the
        // reply is an OperationFailed error carrying the exception message.
        if (CheckPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            try {
                TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
                String imei;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = tm.getImei();
                } else {
                    imei = tm.getDeviceId();
                }
                result = APIResult.Success(imei);
            } catch (Exception e) {
                result = APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), e.getMessage(), 0);
            }
        } else {
            result = APIResult.Error(Defines.APICommonError.NoPermission.getValue(), "permission not granted", -1);
        }
        return Ret_GetIMEIRet(result);
    }

    /**
     * Cached on first use from the current activity.
     */
    private BatteryManager batteryManager = null;
    @Override
    CISApiDispatcher.CISApiMessage Receive_GetBatteryInfo() {
        Defines.BatteryInfo info = new Defines.BatteryInfo();
        if (batteryManager == null) {
            batteryManager = (BatteryManager)m_activity.getSystemService(Context.BATTERY_SERVICE);
        }
        // CURRENT_NOW is the instantaneous battery current in microamperes. Its sign convention
        // varies by device.
        int current = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
        info.current_now = current;
        return Ret_GetBatteryInfoRet(info);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_ImageCompress(String path, long maxSize) {
        // Output always goes to one fixed file in the external cache directory, so each call
        // overwrites the previous result.
        String outputPath = m_activity.getExternalCacheDir().getAbsolutePath() + "/compress_output.jpg";
        boolean compressed = CISImageCompress.compressImage(
            path,
            outputPath,
            maxSize, m_activity);
        if (compressed) {
            return Ret_ImageCompressRet(APIResult.Success(outputPath));
        } else {
            return Ret_ImageCompressRet(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "compress iamge failed", 0));
        }
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetAndroidBuildConst() {
        // The keys are the Build field names, and the values come straight from Build, so the
        // caller can run its own device checks.
        HashMap<String, String> result = new HashMap<>();
        result.put("FINGERPRINT", Build.FINGERPRINT);
        result.put("MODEL", Build.MODEL);
        result.put("BOARD", Build.BOARD);
        result.put("MANUFACTURER", Build.MANUFACTURER);
        result.put("HOST", Build.HOST);
        result.put("PRODUCT", Build.PRODUCT);
        result.put("DEVICE", Build.DEVICE);
        return Ret_GetAndroidBuildConstRet(result);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetRoundedCorner() {
        ArrayList<Defines.CISNativeRoundedCorner> roundedCorners = new ArrayList<Defines.CISNativeRoundedCorner>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WindowInsets insets = m_activity.getWindow().getDecorView().getRootWindowInsets();
            // Indices 0 to 3 are the RoundedCorner positions top-left, top-right, bottom-right and
            // bottom-left. Corners the display doesn't report come back null and are skipped.
            // Below API 31 the list stays empty.
            for (int i = 0; i < 4; i++) {
                RoundedCorner rc = insets.getRoundedCorner(i);
                if (rc == null)
                    continue;
                Defines.CISNativeRoundedCorner cisRoundedCorner = new Defines.CISNativeRoundedCorner();
                cisRoundedCorner.X = rc.getCenter().x;
                cisRoundedCorner.Y = rc.getCenter().y;
                cisRoundedCorner.Radius = rc.getRadius();
                cisRoundedCorner.Position = rc.getPosition();

                roundedCorners.add(cisRoundedCorner);
            }
        }
        return Ret_GetRoundedCornerRet(roundedCorners);
    }

    @Override
    void Receive_QueryPermissions() {
        // Short permission names map to their grant state, and the map is sent later through
        // Send_OnQueryPermissions rather than returned.
        HashMap<String, Boolean> result = new HashMap<>();
        PackageManager packageManager = m_activity.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(m_activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (String requestedPermission : requestedPermissions) {
                    boolean granted = ContextCompat.checkSelfPermission(m_activity, requestedPermission) == PackageManager.PERMISSION_GRANTED;
                    PermissionInfo permissionInfo = m_activity.getPackageManager().getPermissionInfo(requestedPermission, 0);
                    // Keys drop everything up to the last dot, so android.permission.CAMERA
                    // becomes CAMERA. If getPermissionInfo throws NameNotFoundException, the loop
                    // stops and keeps the entries gathered so far.
                    result.put(permissionInfo.name.substring(permissionInfo.name.lastIndexOf(".") + 1), granted);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            CISApplication.LogD(TAG, e.toString());
        }
        // These four keys are always present in the result. They are checked directly when the
        // manifest loop didn't supply them.
        if (!result.containsKey("ACCESS_FINE_LOCATION")) {
            boolean granted = ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            result.put("ACCESS_FINE_LOCATION", granted);
        }
        if (!result.containsKey("ACCESS_COARSE_LOCATION")) {
            boolean granted = ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            result.put("ACCESS_COARSE_LOCATION", granted);
        }
        if (!result.containsKey("RECORD_AUDIO")) {
            boolean granted = ContextCompat.checkSelfPermission(m_activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            result.put("RECORD_AUDIO", granted);
        }
        if (!result.containsKey("ACTIVITY_RECOGNITION")) {
            boolean granted = ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
            result.put("ACTIVITY_RECOGNITION", granted);
        }
        // Reflects whether notifications are enabled for the app, not a permission check, and
        // always sets this key.
        result.put("NORMAL_NOTIFICATION", NotificationManagerCompat.from(m_activity).areNotificationsEnabled());

        Send_OnQueryPermissions(APIResult.Success(result));
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetCISConfig(String fileName) {
        // Hands the file name to CISApplication.LoadCISConfig and returns its string unchanged.
        String value = CISApplication.LoadCISConfig(fileName);
        return Ret_GetCISConfigRet(value);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_TestTransferClass(Defines.CISNativeDeviceInfo info) {
        // Returns null, so no reply is built.
        return null;
    }

    /**
     * Lets the host replace the app-details launch used by the rationale dialog. onActivityResumed
     * still reports the outcome whichever launch runs.
     */
    public interface PermissionSettingPageListener {
        void LaunchPermissionSettingPage();
    }
}
