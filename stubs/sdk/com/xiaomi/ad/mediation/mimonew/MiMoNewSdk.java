/*
 * Stand-in for the Xiaomi mediation ads SDK (not served): the start of the ad service. It
 * answers on the main thread after init has returned, as the service would: an app id starts it,
 * none fails.
 */
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {
    private static final String TAG = "MiMoNewSdk";
    /** The code onFailed gives when no app id was given. */
    private static final int NO_APP_ID = 1001;

    public static void init(Context context, final String appId, String appName, final MIMOAdSdkConfig config,
                            final IMediationConfigInitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty()) {
                    listener.onFailed(NO_APP_ID);
                    return;
                }
                if (config.debug) Log.d(TAG, "started for app " + appId);
                listener.onSuccess();
            }
        });
    }
}
