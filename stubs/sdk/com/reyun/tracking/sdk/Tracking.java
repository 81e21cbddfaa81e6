/*
 * Events are kept in the static list and in the log and are sent nowhere, unlike Reyun's SDK,
 * which reports them to its servers.
 */
package com.reyun.tracking.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for Reyun's tracking SDK (com.reyun.tracking.sdk.Tracking; not served): an analytics
 * service that keeps and logs what it is given. Events (each kept as its name and arguments) are
 * dropped before init and after exitSdk.
 */
public class Tracking {
    private static final String TAG = "Tracking";

    public static String preInitAppKey;
    public static String appKey;
    public static String channelId;
    public static boolean debugMode;
    public static boolean inited;
    public static final List<List<Object>> events = new ArrayList<>();

    public static void preInit(Context context, String appKey) {
        Log.d(TAG, "preInit " + appKey);
        preInitAppKey = appKey;
    }

    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        Log.d(TAG, "init " + appKey + " channel " + channelId);
        Tracking.appKey = appKey;
        Tracking.channelId = channelId;
        inited = true;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void exitSdk() {
        Log.d(TAG, "exit");
        inited = false;
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType, float currencyAmount) {
        event("payment", transactionId, paymentType, currencyType, currencyAmount);
    }

    public static void setAdClick(String adPlatform, String adId) {
        event("adClick", adPlatform, adId);
    }

    public static void setAdShow(String adPlatform, String adTypeId, String adId) {
        event("adShow", adPlatform, adTypeId, adId);
    }

    public static void setRegisterWithAccountID(String accountId) {
        event("register", accountId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        event("login", accountId);
    }

    private static void event(Object... values) {
        if (!inited) {
            Log.w(TAG, "not inited, dropped " + Arrays.toString(values));
            return;
        }
        Log.d(TAG, "event " + Arrays.toString(values));
        events.add(Arrays.asList(values));
    }
}
