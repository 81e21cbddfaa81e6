/*
 * Exercises the native jobs the engine sends to the started app, one JUnit test per feature, with
 * Robolectric shadows in place of the system services. Each test starts the engine and then drives
 * a job in one of two ways: call returns the job's JSON reply, and send returns nothing. Results
 * the native side pushes back later are read with pushed or counted with engine.count. Tests set
 * package, permission, connectivity, battery, clipboard and vibrator state on the shadows before
 * or between jobs, and afterwards read the started intents, dialogs, toasts and logs from them.
 * The permission helpers feed the system's prompt answer back into the activity, so the permission
 * callbacks run as they would on a device.
 */
package com.gallaria.cisframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.os.vibrator.PrebakedSegment;
import android.os.vibrator.StepSegment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.widget.Toast;

import com.gallaria.jiangnan.mi.BuildConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/** The jobs of com.gallaria.native.android, sent by the engine to the started app. */
public class CISNativeTest extends AppTest {
    /**
     * Two runtime permissions that the permission tests request together, so the pushed name and
     * result arrays have two entries in request order.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION, AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * The package the app runs under; the settings intents are expected to carry it as a package:
     * uri, and the package lookups use it as the app's own id.
     */
    private static final String PKG = "com.gallaria.jiangnan.mi";

    /**
     * Returns the job's JSON reply, while send below drops any reply; jobs whose answer is checked
     * go through call.
     */
    private JsonObject call(String method, Object... props) { return engine.call(NATIVE, method, props); }
    private void send(String method, Object... props) { engine.send(NATIVE, method, props); }
    /**
     * Reads the Properties of the latest pushed message with that name; engine.last can give null
     * when nothing was pushed, so this throws unless a push happened.
     */
    private JsonObject pushed(String method) { return engine.last(method).getAsJsonObject("Properties"); }
    /**
     * The activity the engine started; dialogs, started intents and permission requests are all
     * read from its shadow.
     */
    private Activity act() { return engine.engine.main.get(); }
    private static Application app() { return RuntimeEnvironment.getApplication(); }
    private static PackageManager pm() { return app().getPackageManager(); }
    /**
     * Runs every task waiting on the main looper; dialog clicks, broadcasts and posted work take
     * effect only after this.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The user answers the system's permission prompt; the answer comes back as the system sends it. */
    private void answer(int... results) {
        // Takes the latest permission request the activity made, so answer must follow a request
        // or r is null.
        ShadowActivity.PermissionsRequest r = shadowOf(act()).getLastRequestedPermission();
        // Dispatches under the requestPermissions result key, which Activity routes to its
        // permission callback; the results must line up with the requested names, so answer(0, -1)
        // for FINE and AUDIO grants the first and denies the second.
        shadowOf(act()).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Sends both messages; the dialog shows message1 ("why") when the rationale flag is set for
     * the permission, and message2 ("settings") otherwise, as the tests below check.
     */
    private AlertDialog rational(String permission, int code) {
        send("RequestPermissionRational", "permission", permission, "title", "T", "message1", "why", "message2", "settings",
                "confirmBtnTxt1", "OK", "confirmBtnTxt2", "Settings", "cancelBtnTxt", "No", "code", code);
        // Can be null, because no dialog is shown for a permission that is already granted.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        // The button's listener runs here, and the idle that follows lets any work it posts
        // complete before the caller asserts.
        dialog.getButton(which).performClick();
        idle();
    }

    private static String rationalResult(int code, String permission, int result, boolean fromSettings) {
        // The tests compare whole strings, so the keys must appear in this order: code,
        // permission, result, fromSystemSettings.
        return "{\"code\":" + code + ",\"permission\":\"" + permission + "\",\"result\":" + result + ",\"fromSystemSettings\":" + fromSettings + "}";
    }

    @Test
    public void keyValueStoreKeepsStringsAndBoolsAndRemovesKeys() {
        engine.start();
        send("SharedPrefSet", "key", "name", "value", "Li");
        send("SharedPrefSetBool", "key", "music", "value", true);
        // A string set with SharedPrefSet comes back unchanged under value.
        assertEquals("Li", call("SharedPrefGet", "key", "name").get("value").getAsString());
        assertTrue(call("SharedPrefGetBool", "key", "music").get("value").getAsBoolean());
        send("SharedPrefRemoveForKey", "key", "name");
        // After removal the string getter leaves value out of its reply rather than giving an
        // empty string.
        assertFalse(call("SharedPrefGet", "key", "name").has("value"));
        // The bool getter for the removed key still answers, with false.
        assertFalse(call("SharedPrefGetBool", "key", "name").get("value").getAsBoolean());
    }

    @Test
    public void openURLStartsTheActivityThatResolvesIt() {
        engine.start();
        // True only when some activity resolves the url; the app's own scheme resolves to
        // CISEntryActivity.
        assertTrue(call("CanOpenURL", "url", "cisjiangnan://invite").get("result").getAsBoolean());
        assertFalse(call("CanOpenURL", "url", "nobody://x").get("result").getAsBoolean());
        // An empty url resolves nothing and gives false.
        assertFalse(call("CanOpenURL", "url", "").get("result").getAsBoolean());
        // The options map is appended to the url as a query, and newTask true adds only
        // FLAG_ACTIVITY_NEW_TASK.
        send("OpenURL", "url", "cisjiangnan://invite", "options", Map.of("code", "7"), "newTask", true);
        Intent opened = shadowOf(act()).getNextStartedActivity();
        assertEquals("cisjiangnan://invite?code=7", opened.getDataString());
        assertEquals(CISEntryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
        send("OpenURL", "url", "cisjiangnan://invite", "newTask", false);
        // Without newTask the intent carries no flags at all.
        assertEquals(0, shadowOf(act()).getNextStartedActivity().getFlags());
        send("OpenURL", "url", "nobody://x");
        // A url that no activity resolves starts nothing, so no intent is queued.
        assertNull(shadowOf(act()).getNextStartedActivity());
    }

    @Test
    public void openURLJoinsOptionsWithAQuestionMarkAndAmpersands() {
        engine.start();
        send("OpenURL", "url", "cisjiangnan://invite?from=mail", "options", Map.of("a", "1", "b", "2"));
        // A question mark goes before the options even though the url already has a query, and
        // each later pair follows an ampersand, so from=mail is followed by ?a=1&b=2.
        assertEquals("cisjiangnan://invite?from=mail?a=1&b=2", shadowOf(act()).getNextStartedActivity().getDataString());
    }

    @Test
    public void requestPermissionPushesTheSystemsAnswer() {
        engine.start();
        send("RequestPermission", "permissions", new String[]{FINE, AUDIO}, "code", 5);
        // Grants FINE and denies AUDIO, the order in which they were requested.
        answer(0, -1);
        JsonObject result = pushed("OnRequestPermission");
        assertEquals(5, result.get("code").getAsInt());
        // The pushed result echoes the names in request order next to the raw ints the system
        // gave.
        assertEquals("[\"" + FINE + "\",\"" + AUDIO + "\"]", result.get("permission").toString());
        assertEquals("[0,-1]", result.get("result").toString());
    }

    @Test
    public void rationaleDialogLeadsToTheSystemRequestOrCancels() {
        engine.start();
        // With the rationale flag set, the dialog takes the first message and its positive button
        // asks the system.
        shadowOf(pm()).setShouldShowRequestPermissionRationale(FINE, true);
        AlertDialog dialog = rational(FINE, 6);
        assertEquals("why", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The system prompt is raised with the same code the rationale job was given.
        assertEquals(6, shadowOf(act()).getLastRequestedPermission().requestCode);
        answer(0);
        // A grant from the system prompt is pushed as the rationale event with result 0 and
        // fromSystemSettings false.
        assertEquals(rationalResult(6, FINE, 0, false), pushed("OnRequestPermissionRational").toString());
        // The negative button raises no system prompt and pushes -1805 straight away.
        click(rational(FINE, 7), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(rationalResult(7, FINE, -1805, false), pushed("OnRequestPermissionRational").toString());
        // The system prompt is interrupted: no names and no results come back, which counts as a cancel.
        click(rational(FINE, 10), DialogInterface.BUTTON_POSITIVE);
        shadowOf(act()).internalCallDispatchActivityResult("@android:requestPermissions:", 10, Activity.RESULT_CANCELED, null);
        // With no names in the result, the permission key is missing from the push and the result
        // is -1805.
        assertEquals("{\"code\":10,\"result\":-1805,\"fromSystemSettings\":false}", pushed("OnRequestPermissionRational").toString());
        // Results under a rationale code go only to the rationale event, never to
        // OnRequestPermission.
        assertNull(engine.last("OnRequestPermission"));
    }

    @Test
    public void aRationaleCodeRoutesOneResultOnly() {
        engine.start();
        shadowOf(pm()).setShouldShowRequestPermissionRationale(FINE, true);
        // Code 6 is first bound to the rationale flow, and its system answer is denied.
        click(rational(FINE, 6), DialogInterface.BUTTON_POSITIVE);
        answer(-1);
        // The same code reused in a plain request now goes to OnRequestPermission, so the
        // rationale binding was used up by one result.
        send("RequestPermission", "permissions", new String[]{FINE}, "code", 6);
        answer(0);
        assertEquals(1, engine.count("OnRequestPermissionRational"));
        assertEquals(6, pushed("OnRequestPermission").get("code").getAsInt());
    }

    @Test
    public void settingsPageBranchReportsThePermissionOnceOnReturnOrCancels() {
        engine.start();
        AlertDialog dialog = rational(AUDIO, 8);
        // Without the rationale flag the dialog shows the second message, and its positive button
        // leads to the settings page.
        assertEquals("settings", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(act()).getNextStartedActivity();
        // The app's details page opened for PKG, with nothing pushed until the user comes back.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());
        assertNull(engine.last("OnRequestPermissionRational"));
        shadowOf(app()).grantPermissions(AUDIO);
        // Two pause and resume cycles, to show that returning reports the permission just once,
        // not on every resume.
        engine.engine.main.pause().resume();
        engine.engine.main.pause().resume();
        assertEquals(1, engine.count("OnRequestPermissionRational"));
        // The status is read on return, so the grant made on the settings page gives result 0 with
        // fromSystemSettings true.
        assertEquals(rationalResult(8, AUDIO, 0, true), pushed("OnRequestPermissionRational").toString());
        click(rational(Manifest.permission.ACTIVITY_RECOGNITION, 9), DialogInterface.BUTTON_NEGATIVE);
        // A cancel on the settings branch still reports fromSystemSettings true, so the flag
        // follows the branch the dialog took, not whether settings were opened.
        assertEquals(rationalResult(9, Manifest.permission.ACTIVITY_RECOGNITION, -1805, true), pushed("OnRequestPermissionRational").toString());
    }

    @Test
    public void checkRationaleAndRevokeAnswerAndAGrantedPermissionNeedsNoDialog() {
        engine.start();
        // Status -1 for denied and 0 for granted, the platform's permission check values.
        assertEquals(-1, call("CheckPermission", "permission", FINE).get("status").getAsInt());
        assertFalse(call("ShouldShowRequestPermissionRationale", "permission", FINE).get("value").getAsBoolean());
        shadowOf(app()).grantPermissions(FINE);
        shadowOf(pm()).setShouldShowRequestPermissionRationale(FINE, true);
        assertEquals(0, call("CheckPermission", "permission", FINE).get("status").getAsInt());
        assertTrue(call("ShouldShowRequestPermissionRationale", "permission", FINE).get("value").getAsBoolean());
        // A granted permission gets no dialog even when the rationale flag is set.
        assertNull(rational(FINE, 3));
        // Revoking succeeds at the SDK level the tests run under.
        assertTrue(call("RevokePermissions", "permissions", new String[]{FINE}).getAsJsonObject("value").get("success").getAsBoolean());
        int sdk = Build.VERSION.SDK_INT;
        // At SDK 32 the revoke job reports OperationFailed instead; the real value is put back in
        // finally so later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            JsonObject old = call("RevokePermissions", "permissions", new String[]{FINE}).getAsJsonObject("value");
            assertEquals(Defines.APICommonError.OperationFailed.getValue(), old.getAsJsonObject("error").get("code").getAsInt());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void queryPermissionsPushesKnownRequestedOnesThenTheDefaults() {
        engine.start();
        // A PermissionInfo registered for INTERNET makes it a known permission for the loop below.
        PermissionInfo internet = new PermissionInfo();
        internet.name = Manifest.permission.INTERNET;
        shadowOf(pm()).addPermissionInfo(internet);
        shadowOf(app()).grantPermissions(AUDIO);
        // Notifications are turned off, so NORMAL_NOTIFICATION is reported false.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        send("QueryPermissions");
        // INTERNET is known; ACCESS_NETWORK_STATE, the next one the manifest asks for, is not and ends the loop.
        assertEquals(Map.of("INTERNET", false, "ACCESS_FINE_LOCATION", false, "ACCESS_COARSE_LOCATION", false, "RECORD_AUDIO", true,
                        "ACTIVITY_RECOGNITION", false, "NORMAL_NOTIFICATION", false),
                new Gson().fromJson(pushed("OnQueryPermissions").getAsJsonObject("ret").get("data"), Map.class));
    }

    @Test
    public void openAppPreferenceOpensTheAppsSettingsPage() {
        engine.start();
        send("OpenAppPreference");
        Intent settings = shadowOf(act()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());
        // Unlike the settings branch of the rationale dialog, this job also sets the new-task
        // flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
    }

    @Test
    public void versionsAndBuildFactsComeFromTheSystemAndTheApp() {
        // Model and release are set before the engine starts, and the jobs report them unchanged.
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setVersionRelease("15.1");
        engine.start();
        assertEquals("15.1", call("GetOSVersionRelease").get("version").getAsString());
        // The runtime SDK is 35 and the app's target SDK is 34; the version code is given as the
        // string "121", not a number.
        assertEquals(35, call("GetOSVersionSDK").get("version").getAsInt());
        assertEquals(34, call("GetAppTargetSDKVersion").get("version").getAsInt());
        assertEquals("121", call("GetVersionCode").get("version").getAsString());
        assertEquals("Pixel 9", call("GetAndroidBuildConst").getAsJsonObject("buildConst").get("MODEL").getAsString());
        // The build uuid is the value compiled into BuildConfig.
        assertEquals(BuildConfig.CIS_BUILD_UUID, call("GetBuildUUID").get("uuid").getAsString());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void localeInfoGivesTaiwanChineseTheTraditionalScript() {
        engine.start();
        JsonObject info = call("GetLocaleInfo").getAsJsonObject("info");
        // The job still reports the Hant script for zh with TW.
        assertEquals("zh TW Hant", info.get("Language").getAsString() + " " + info.get("Country").getAsString() + " " + info.get("Script").getAsString());
    }

    @Test
    public void memoryInfoComesFromTheActivityManager() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total, 1 GiB free and a 256 MiB threshold, set before start and expected back
        // unchanged as longs.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        memory.threshold = 1L << 28;
        shadowOf(app().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        engine.start();
        JsonObject data = call("GetMemoryInfo").getAsJsonObject("memoryInfo").getAsJsonObject("data");
        assertEquals(List.of(4L << 30, 1L << 30, 1L << 28), List.of(data.get("totalMem").getAsLong(), data.get("availMem").getAsLong(), data.get("threshold").getAsLong()));
    }

    @Test
    public void rootAndSimulatorChecksReadTheBuildAndTheDialer() {
        // Build tags of test-keys are enough for the rooted check to answer true.
        ShadowBuild.setTags("test-keys");
        engine.start();
        assertTrue(call("GetIsDeviceRooted").get("result").getAsBoolean());
        // With no activity to handle a dial intent the device counts as a simulator.
        assertTrue(call("IsSimulator").get("isSimulator").getAsBoolean());
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.Dial";
        // Once a dialer resolves ACTION_DIAL for a tel: uri, the simulator check answers false.
        shadowOf(pm()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")), dialer);
        assertFalse(call("IsSimulator").get("isSimulator").getAsBoolean());
    }

    @Test
    public void vpnStateFollowsTheTunnelInterfacesThatAreUp() throws Exception {
        engine.start();
        // The expected value is worked out from the host's own interfaces, since the job reads the
        // real machine's network list.
        boolean tunnel = false;
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // An interface counts when it is up and its name contains tun, ppp or pptp, the same
            // rule the job is expected to apply.
            tunnel |= i.isUp() && (i.getName().contains("tun") || i.getName().contains("ppp") || i.getName().contains("pptp"));
        }
        assertEquals(tunnel, call("GetIsVPNConnected").get("connected").getAsBoolean());
    }

    @Test
    public void rotationLockAndRoundedCornersComeFromTheScreen() {
        engine.start();
        // Rotation reports 0 while the accelerometer rotation setting is off.
        assertEquals(0, call("GetRotationLockStatus").get("code").getAsInt());
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Setting ACCELEROMETER_ROTATION to 1 makes the job report 1.
        assertEquals(1, call("GetRotationLockStatus").get("code").getAsInt());
        // One bottom-right corner with radius 40 centred at 1040, 2360.
        WindowInsets insets = new WindowInsets.Builder().setRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT,
                new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, 40, 1040, 2360)).build();
        // The insets are planted on the view root as its last insets, which is where the
        // rounded-corner job finds them.
        ReflectionHelpers.setField(act().getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets", insets);
        // Position 2 is POSITION_BOTTOM_RIGHT; X and Y are the corner's centre, and Radius comes
        // last.
        assertEquals("[{\"Position\":2,\"X\":1040,\"Y\":2360,\"Radius\":40}]", call("GetRoundedCorner").get("roundedCorner").toString());
    }

    @Test
    public void storagePathsComeFromTheEnvironmentAndThePrimaryVolume() {
        engine.start();
        File sd = new File(app().getFilesDir(), "sdcard0");
        StorageManager storage = app().getSystemService(StorageManager.class);
        // The default volumes are cleared so that the single volume added next is the primary one.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated;0", sd, "Internal", UserHandle.of(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        assertEquals(sd.getPath(), call("GetPrimaryStorageVolumePath").get("path").getAsString());
        // The external storage path is taken from Environment, not from the added volume.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), call("GetExternalStorageDirectory").get("path").getAsString());
    }

    @Test
    public void installedPackagesAndBackgroundStartsAreAskedOfTheSystem() {
        engine.start();
        // The app's own package is always installed, while another package counts only after the
        // shadow installs it.
        assertTrue(call("GetIsPackageInstalled", "bundleId", PKG).get("isInstalled").getAsBoolean());
        assertFalse(call("GetIsPackageInstalled", "bundleId", "com.tencent.mm").get("isInstalled").getAsBoolean());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(pm()).installPackage(wechat);
        assertTrue(call("GetIsPackageInstalled", "bundleId", "com.tencent.mm").get("isInstalled").getAsBoolean());
        assertTrue(call("GetAllowBackgroundIntent").get("allow").getAsBoolean());
        // Setting the app op with this code to MODE_IGNORED for the app's uid and package turns
        // the background-start answer to false; by default it is true.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(10021, Process.myUid(), PKG, AppOpsManager.MODE_IGNORED);
        assertFalse(call("GetAllowBackgroundIntent").get("allow").getAsBoolean());
    }

    private static String uuid(String androidId) {
        // A name-based (version 3) UUID of the id's UTF-8 bytes, the form GetAndroidID is expected
        // to return.
        return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static void setAndroidId(String id) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void androidIdIsAStoredNameBasedUuidAndTheRawIdIsPassedOn() {
        engine.start();
        setAndroidId("1f2e3d4c5b6a7980");
        assertEquals(uuid("1f2e3d4c5b6a7980"), call("GetAndroidID").get("androidID").getAsString());
        setAndroidId("0000000000000001");
        // Changing the system id does not change the answer, because the first derived uuid is
        // stored and read back.
        assertEquals(uuid("1f2e3d4c5b6a7980"), call("GetAndroidID").get("androidID").getAsString());
        // The stored uuid lives in the cis_device_id.xml preferences under cis_android_id.
        assertEquals(uuid("1f2e3d4c5b6a7980"), app().getSharedPreferences("cis_device_id.xml", Context.MODE_PRIVATE).getString("cis_android_id", null));
        // The raw job reads the current system value each time, skipping the stored one.
        assertEquals("0000000000000001", call("GetRawAndroidID").get("androidID").getAsString());
    }

    @Test
    public void theBrokenAndroidIdGivesNoIdAndIsReadAgainNextTime() {
        engine.start();
        setAndroidId("9774d56d682e549c");
        // For this id the job gives no androidID.
        assertFalse(call("GetAndroidID").has("androidID"));
        // Nothing is stored either, so the next call reads the system value again.
        assertFalse(app().getSharedPreferences("cis_device_id.xml", Context.MODE_PRIVATE).contains("cis_android_id"));
        setAndroidId("1f2e3d4c5b6a7980");
        // The new id is then derived and returned as usual.
        assertEquals(uuid("1f2e3d4c5b6a7980"), call("GetAndroidID").get("androidID").getAsString());
    }

    @Test
    public void imeiNeedsReadPhoneState() {
        engine.start();
        JsonObject denied = call("GetIMEI").getAsJsonObject("result");
        // Without READ_PHONE_STATE the reply fails with code -10015, detail -1 and a fixed
        // message.
        assertFalse(denied.get("success").getAsBoolean());
        assertEquals("{\"code\":-10015,\"msg\":\"permission not granted\",\"detail\":-1}", denied.get("error").toString());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app().getSystemService(TelephonyManager.class)).setImei("866123456789012");
        // Once the permission is granted, the IMEI set on the TelephonyManager shadow is returned
        // as data.
        assertEquals("866123456789012", call("GetIMEI").getAsJsonObject("result").get("data").getAsString());
    }

    @Test
    public void packageSignatureIsLoggedInVerboseMode() {
        // The logverb flag in the devtool link turns on the verbose logging that the signature
        // line is written through.
        engine.engine.start("cisjiangnan://devtoolui?logverb=true");
        Signature signature = new Signature(new byte[]{0x30, 0x0a, (byte) 0xbc});
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{signature});
        // The signing info is set on the package record after start, so the job reads it when it
        // runs.
        shadowOf(pm()).getInternalMutablePackageInfo(PKG).signingInfo = signing;
        send("GetPackageSignature");
        // The signature bytes 0x30, 0x0a, 0xbc are logged as lowercase hex with two digits per
        // byte: 300abc.
        assertTrue(ShadowLog.getLogsForTag("CIS-CISNative").stream().anyMatch(l -> l.msg.equals("GetAppSignature: 300abc")));
    }

    @Test
    public void debugValueAndDevToolStatusFollowTheDevToolLink() {
        engine.start();
        // Off after a plain start.
        assertFalse(call("GetSDKDebugValue").get("ret").getAsBoolean());
        // Starting again from a devtool link with sdkdbg=true turns both the debug value and the
        // devtool status on.
        engine.engine.start("cisjiangnan://devtoolui?sdkdbg=true");
        assertTrue(call("GetSDKDebugValue").get("ret").getAsBoolean());
        assertTrue(call("GetDevToolStatus").get("enable").getAsBoolean());
    }

    private ConnectivityManager connectivity() {
        return app().getSystemService(ConnectivityManager.class);
    }

    /**
     * Makes a connected network of the given type the active one and returns the status the job
     * reports for it.
     */
    private int statusOn(int type) {
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        return call("GetNetworkStatus").get("status").getAsInt();
    }

    @Test
    public void networkLossIsPushedAndReported() {
        engine.start();
        // The default active network already gives status 1, the same as mobile below.
        assertEquals(1, call("GetNetworkStatus").get("status").getAsInt());
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            // Every callback the app registered is told the network is lost, while the active
            // network is already null.
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // The loss is pushed as status 0, and the getter agrees.
        assertEquals(0, pushed("NetworkStatusChange").get("status").getAsInt());
        assertEquals(0, call("GetNetworkStatus").get("status").getAsInt());
    }

    @Test
    public void networkTypesMapToStatusesAndAnUnknownOneIsNotPushed() {
        engine.start();
        // Wifi maps to 2, mobile to 1, and ethernet, which has no mapping, to -1.
        assertEquals(List.of(2, 1, -1), List.of(statusOn(ConnectivityManager.TYPE_WIFI), statusOn(ConnectivityManager.TYPE_MOBILE),
                statusOn(ConnectivityManager.TYPE_ETHERNET)));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            // The active network is still the ethernet one, so the callback sees status -1.
            callback.onAvailable(ShadowNetwork.newInstance(2));
        }
        // A -1 status is not pushed.
        assertEquals(0, engine.count("NetworkStatusChange"));
    }

    @Test
    public void batteryBroadcastsArePushedOnceRegisteredAndTheCurrentIsRead() {
        engine.start();
        send("RegistBatteryChangedEvent");
        // Registering twice still leaves one receiver, so each broadcast is pushed once.
        send("RegistBatteryChangedEvent");
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 3912)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 287));
        idle();
        assertEquals(1, engine.count("OnBatteryChanged"));
        // Voltage and temperature are passed on as raw ints, under the keys votage and
        // temperature.
        assertEquals("{\"votage\":3912,\"temperature\":287}", pushed("OnBatteryChanged").get("batteryInfo").toString());
        // The activity is recreated: its receiver goes with it, and the new one registers its own.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // The receiver registered by the first activity, kept so it can be compared after
        // recreation.
        Object first = shadowOf(app()).getReceiversForIntent(battery).get(0);
        engine.engine.main.recreate();
        send("RegistBatteryChangedEvent");
        // After recreate and a new registration there is still exactly one receiver, and it is a
        // different object.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(battery).size());
        assertFalse(first == shadowOf(app()).getReceiversForIntent(battery).get(0));
        // current_now is read from the BatteryManager property when asked, not from the broadcast.
        shadowOf(app().getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350000);
        assertEquals(-350000, call("GetBatteryInfo").getAsJsonObject("batteryInfo").get("current_now").getAsInt());
    }

    @Test
    public void showToastShowsADialogAndShowAndroidToastAToast() {
        engine.start();
        send("ShowToast", "title", "Notice");
        // A title with no message shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        send("ShowToast", "title", "Notice", "message", "Saved.");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With a message, the dialog shows the title and the message.
        assertEquals("Notice Saved.", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        send("ShowAndroidToast", "message", "Copied", "isShort", false);
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // isShort false gives a long toast.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void pasteboardKeepsTextMarkedSensitive() {
        engine.start();
        // On an empty clipboard the job gives no reply at all, so the raw dispatcher call is used
        // and returns null.
        assertNull(CISApiDispatcher.CISAPIProtocol_Call(EngineDriver.message(NATIVE, "GetPasteBoardString", 1)));
        assertTrue(call("SetPasteBoardString", "content", "secret", "isSensitive", true).getAsJsonObject("ret").get("success").getAsBoolean());
        ClipDescription description = app().getSystemService(ClipboardManager.class).getPrimaryClipDescription();
        // The sensitive flag is written into the clip description's extras.
        assertTrue(description.getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
        assertEquals("secret", call("GetPasteBoardString").get("ret").getAsString());
    }

    @Test
    public void hapticsReachTheVibrator() {
        engine.start();
        Vibrator vibrator = app().getSystemService(Vibrator.class);
        send("StartVibration", "milliseconds", 120, "interval", 0.5);
        // The duration reaches the vibrator; the interval is not checked here.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        // The shadow's static segment list is fetched once and read after later jobs, so the
        // checks below see what each later vibration put in it.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        send("PredefinedVibration", "predefined", 2);
        // Predefined type 2 plays the heavy-click effect.
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, ((PrebakedSegment) segments.get(0)).getEffectId());
        send("CustomHaptic", "events", List.of(Map.of("android_timing", 40, "android_amplitude", 200), Map.of("android_timing", 60, "android_amplitude", 0)));
        // The events' timings become the vibration pattern in order.
        assertArrayEquals(new long[]{40, 60}, shadowOf(vibrator).getPattern());
        // Amplitudes on the 0 to 255 scale become fractions: 200 gives 200/255, about 0.78, and 0
        // stays 0.
        assertEquals(List.of(200 / 255f, 0f), List.of(((StepSegment) segments.get(0)).getAmplitude(), ((StepSegment) segments.get(1)).getAmplitude()));
    }

    @Test
    public void imageCompressWritesAJpegUnderTheLimitOrGivesAnError() throws Exception {
        engine.start();
        int[] noise = new int[320 * 240];
        Random random = new Random(7);
        // Opaque random pixels from a fixed seed compress poorly, so the PNG stays over the limit
        // and the run is repeatable.
        for (int i = 0; i < noise.length; i++) noise[i] = random.nextInt() | 0xff000000;
        File src = new File(app().getCacheDir(), "noise.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(noise, 320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(src.length() > 20000);
        // The reply's data is the path of the compressed file.
        JsonObject done = call("ImageCompress", "filePath", src.getPath(), "maxSize", 20000).getAsJsonObject("ret");
        byte[] jpeg = Files.readAllBytes(new File(done.get("data").getAsString()).toPath());
        // The output is non-empty and within maxSize.
        assertTrue(jpeg.length > 0 && jpeg.length <= 20000);
        // The output starts with FF D8, the JPEG start-of-image marker.
        assertEquals(List.of((byte) 0xff, (byte) 0xd8), List.of(jpeg[0], jpeg[1]));
        JsonObject failed = call("ImageCompress", "filePath", new File(src.getParent(), "none.png").getPath(), "maxSize", 20000).getAsJsonObject("ret");
        // A missing source file gives error code -10006.
        assertEquals(-10006, failed.getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    public void startToCrashThrowsOnTheUiThread() throws Exception {
        engine.start();
        // The game sends from its own thread; the handler hands the crash to the UI thread.
        Thread gameThread = new Thread(() -> CISApiDispatcher.CISAPIProtocol_Receive(EngineDriver.message(NATIVE, "StartToCrash", 1)));
        gameThread.start();
        gameThread.join();
        // The crash throws an ArithmeticException only once the main looper runs the task that was
        // handed to it.
        assertThrows(ArithmeticException.class, CISNativeTest::idle);
    }

    /**
     * The config the test runner supplies through the annotation below, expected back as the same
     * string.
     */
    private static final String CONFIG = "{\"config\":{\"basic-orientation\":\"Portrait\"},\"sdk\":[]}";

    @Test
    @CISTestRunner.AppConfig(CONFIG)
    public void getCISConfigGivesTheConfigBehindTheCheck() {
        engine.start();
        // The stored config passes the check and comes back byte for byte.
        assertEquals(CONFIG, call("GetCISConfig", "fileName", "CISFrameworkData").get("value").getAsString());
    }

    @Test
    public void getCISConfigGivesNoValueWhereTheCodecRefuses() {
        engine.start();
        // The tests' made-up CISFrameworkData asset reaches the shipped check, which refuses it.
        assertFalse(call("GetCISConfig", "fileName", "CISFrameworkData").has("value"));
        // The refusal is logged under the application's tag with this message.
        assertTrue(ShadowLog.getLogsForTag(CISApplication.LOG_TAG).stream().anyMatch(l -> l.msg.equals("rsa sign verify failed")));
    }
}
