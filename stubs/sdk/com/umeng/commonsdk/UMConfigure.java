/*
 * Stand-in for Umeng's common SDK setup (UMConfigure), which is not served here: it keeps the
 * app key, channel and push secret the app gives it, for PushAgent to register with.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    // Set explicitly, so that a class initializer exists to start them again (as a new process).
    private static String appKey = null;
    private static String pushSecret = null;
    private static boolean logEnabled = false;

    /** Before consent: the key and channel are known, nothing is collected or sent. */
    public static void preInit(Context context, String appkey, String channel) {
        log("preInit " + appkey + " " + channel);
    }

    /** After consent: the key and secret that push registration uses. */
    public static void init(Context context, String appkey, String channel, int deviceType, String secret) {
        appKey = appkey;
        pushSecret = secret;
        log("init " + appkey + " " + channel + " type " + deviceType);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** The app key of init, or null before it. */
    public static String getAppKey() {
        return appKey;
    }

    public static String getPushSecret() {
        return pushSecret;
    }

    public static void log(String msg) {
        if (logEnabled) Log.d("UMConfigure", msg);
    }
}
