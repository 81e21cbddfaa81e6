/*
 * Stand-in for Umeng push's PushAgent (not served here; the real client needs native libraries
 * and its vendor's servers). Registration gives this device a token made from the app key and
 * the device's ANDROID_ID. The server's notices reach a registered device as a broadcast
 * ACTION_MESSAGE with the notice's JSON (see UMessage) in EXTRA_BODY: the message handler makes
 * the notification, whose tap (ACTION_CLICK) goes to the click handler. A tap that comes before
 * any click handler is set waits for one. Answers come later on the main thread.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PushAgent {
    public static final String ACTION_MESSAGE = "com.umeng.message.action.MESSAGE";
    public static final String ACTION_CLICK = "com.umeng.message.action.CLICK";
    public static final String EXTRA_BODY = "body";
    public static final String CHANNEL_ID = "umeng_push";

    // Set explicitly, so that a class initializer exists to start it again (as a new process).
    private static PushAgent instance = null;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TagManager tagManager = new TagManager(this);
    private String deviceToken;
    private String channelName;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler;
    private UMessage waitingClick;
    private int notices;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent(context);
        return instance;
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    /** The device token, or null before registration succeeds. */
    public String getRegistrationId() {
        return deviceToken;
    }

    /**
     * Only logs here, whereas Umeng's PushAgent records the app's start for its launch statistics.
     */
    public void onAppStart() {
        UMConfigure.log("app start " + deviceToken);
    }

    public void setNotificationChannelName(String name) {
        channelName = name;
    }

    /**
     * Only logs here, whereas Umeng's PushAgent uses this package name to find its notification
     * resources when it differs from the app's package.
     */
    public void setResourcePackageName(String packageName) {
        UMConfigure.log("resources of " + packageName);
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
        if (waitingClick != null) {
            UMessage msg = waitingClick;
            waitingClick = null;
            clicked(msg);
        }
    }

    public void register(IUmengRegisterCallback callback) {
        String key = UMConfigure.getAppKey();
        String secret = UMConfigure.getPushSecret();
        main.post(() -> {
            if (key == null || key.isEmpty() || secret == null || secret.isEmpty()) {
                callback.onFailure("-1", "no app key or secret");
                return;
            }
            if (deviceToken == null) {
                String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Computed on the device, whereas Umeng's client gets its device token from the
                // push servers; for one app key and device it is the same 40 hex digits in every
                // process.
                deviceToken = sha1(key + "/" + device);
                IntentFilter filter = new IntentFilter(ACTION_MESSAGE);
                filter.addAction(ACTION_CLICK);
                if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else context.registerReceiver(receiver, filter);
            }
            callback.onSuccess(deviceToken);
        });
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callback) {
        alias("set", alias, type, callback);
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        alias("add", alias, type, callback);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        alias("delete", alias, type, callback);
    }

    private void alias(String op, String alias, String type, UTrack.ICallBack callback) {
        String token = deviceToken;
        main.post(() -> {
            String error = UTrack.change(token, op, alias, type);
            callback.onMessage(error == null, error == null ? op + " " + type + ":" + alias : error);
        });
    }

    /** A tap on a notice: the click handler has it, or it waits for one. */
    void clicked(UMessage msg) {
        if (clickHandler == null) waitingClick = msg;
        else clickHandler.launchApp(context, msg);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            UMessage msg;
            try {
                msg = new UMessage(new JSONObject(intent.getStringExtra(EXTRA_BODY)));
            } catch (JSONException | NullPointerException e) {
                UMConfigure.log("not a notice: " + e);
                return;
            }
            if (ACTION_CLICK.equals(intent.getAction())) {
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                clicked(msg);
            } else if ("custom".equals(msg.display_type)) {
                messageHandler.dealWithCustomMessage(context, msg);
            } else {
                show(msg);
            }
        }
    };

    private void show(UMessage msg) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    channelName == null || channelName.isEmpty() ? CHANNEL_ID : channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = messageHandler.getNotification(context, msg);
        if (notification == null) return;
        int id = ++notices;
        Intent tap = new Intent(ACTION_CLICK).setPackage(context.getPackageName())
                .putExtra(EXTRA_BODY, msg.getRaw().toString());
        notification.contentIntent = PendingIntent.getBroadcast(context, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, notification);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
