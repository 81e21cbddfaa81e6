/*
 * Stand-in for the game engine, which is another host and is not part of this project. It does
 * the engine's part of the bridge and no more: it starts the app's activities, hands messages to
 * CISApiDispatcher and takes the messages the app sends back. For the start it also plays what the
 * user and the phone do (Device lines, README).
 */
package com.gallaria.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISEntryActivity;
import com.gallaria.cisframework.INativeMethod;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.PrintStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Engine implements INativeMethod {
    /** Every message the app sent, in JSON, oldest first. */
    public final List<String> sent = new ArrayList<>();
    private final PrintStream out;
    public ActivityController<? extends Activity> main;

    /**
     * @param out where each message the app sends is printed, or null
     */
    public Engine(PrintStream out) {
        this.out = out;
        CISApplication.RegistNativeMothod(this);
    }

    @Override
    public void SendMessage(String json) {
        sent.add(json);
        if (out != null) out.println(json);
    }

    /**
     * Opens the app as its launcher (url null) or a link does: the entry activity starts the
     * main activity, which comes to the front with the window focused.
     */
    public Activity start(String url) {
        // The phone: an ANDROID_ID of its own, the app installed with a signing certificate (a
        // made-up one: the app built here is not signed), a primary storage volume, an image
        // decoder that refuses what is not an image, and a permission controller service that
        // can't be bound here (binding it would hand the framework a null binder).
        Application app = RuntimeEnvironment.getApplication();
        SecureRandom random = new SecureRandom();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", random.nextLong()));
        byte[] certificate = new byte[32];
        random.nextBytes(certificate);
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(certificate)});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(new StorageVolumeBuilder("emulated;0",
                Environment.getExternalStorageDirectory(), "Internal storage", UserHandle.of(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(app).declareActionUnbindable("android.permission.PermissionControllerService");
        Intent intent = new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url));
        Robolectric.buildActivity(CISEntryActivity.class, intent).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main = Robolectric.buildActivity(CISApplication.mainActivityClass.asSubclass(Activity.class), next)
                .setup().windowFocusChanged(true);
        idle();
        return main.get();
    }

    /**
     * Hands one line to the app: a message, or a call when it holds "Call": true.
     *
     * @return the reply to a call, or an error, in JSON; null for a message that went through
     */
    public String line(String line) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(line).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("not a JSON message: " + line);
        }
        if (msg.has("Device")) {
            try {
                return device(msg);
            } catch (RuntimeException e) {
                return error("can't do " + line + ": " + e);
            }
        }
        String protocol = msg.has("Protocol") ? msg.get("Protocol").getAsString() : null;
        if (protocol == null || !CISApiDispatcher.HasReceiver(protocol)) {
            return error("no receiver for protocol " + protocol);
        }
        String reply = null;
        if (msg.has("Call") && msg.get("Call").getAsBoolean()) {
            reply = CISApiDispatcher.CISAPIProtocol_Call(line);
            if (reply == null) reply = error("no reply to " + (msg.has("Method") ? msg.get("Method").getAsString() : null));
        } else {
            CISApiDispatcher.CISAPIProtocol_Receive(line);
        }
        idle();
        return reply;
    }

    /**
     * What the user or the device does (README, Device lines): press a dialog button, answer the
     * pending permission request, leave the app and come back, a battery broadcast, the network
     * changing.
     */
    private String device(JsonObject d) {
        Activity activity = main.get();
        Application app = RuntimeEnvironment.getApplication();
        switch (d.get("Device").getAsString()) {
            case "button":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog == null || !dialog.isShowing()) return error("no dialog on screen");
                dialog.getButton(d.get("which").getAsInt()).performClick();
                break;
            case "permission":
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null || request == answered) return error("no permission request");
                answered = request;
                boolean grant = d.get("grant").getAsBoolean();
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? 0 : -1);
                if (grant) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    // After a denial the system asks the app to explain, as Android does.
                    for (String p : request.requestedPermissions) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
                }
                // The answer comes back as the system sends it, which also ends the pending request.
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            case "resume":
                main.pause().stop();
                if (d.has("grant")) shadowOf(app).grantPermissions(d.get("grant").getAsString());
                main.restart().resume();
                break;
            case "battery":
                app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_VOLTAGE, d.get("voltage").getAsInt())
                        .putExtra(BatteryManager.EXTRA_TEMPERATURE, d.get("temperature").getAsInt()));
                break;
            case "network":
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                String type = d.get("type").getAsString();
                Network network = ShadowNetwork.newInstance(1);
                shadowOf(cm).setActiveNetworkInfo(type.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                    if (type.equals("none")) callback.onLost(network); else callback.onAvailable(network);
                }
                break;
            default:
                return error("no such device line: " + d);
        }
        idle();
        return null;
    }

    private ShadowActivity.PermissionsRequest answered;

    /** Lets the app's main thread run what is due, a second of its time passing. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String error(String text) {
        JsonObject e = new JsonObject();
        e.addProperty("Error", text);
        return e.toString();
    }
}
