/*
 * Stand-in for the MSA device-id SDK (com.bun.miitmdid), which is not served. Like the device
 * service it stands for, it answers through the listener after InitSdk has returned (posted to the
 * main thread), with ids taken from the device: the OAID is the device's Settings.Secure.ANDROID_ID,
 * the VAID and AAID are name-based UUIDs of it with the device maker and the app's package. A device
 * without that id is not supported.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    /** InitSdk's answer: the ids come later, through the listener. */
    private static final int INIT_INFO_RESULT_DELAY = 1008614;

    public static int InitSdk(Context context, boolean isLogOn, final IIdentifierListener listener) {
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final boolean supported = deviceId != null && !deviceId.isEmpty();
        final String packageName = context.getPackageName();
        if (isLogOn) {
            Log.d("MdidSdkHelper", "InitSdk supported=" + supported);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.OnSupport(supported, new IdSupplier() {
                    public String getOAID() {
                        return supported ? deviceId : null;
                    }

                    public String getVAID() {
                        return supported ? scoped(Build.MANUFACTURER, deviceId) : null;
                    }

                    public String getAAID() {
                        return supported ? scoped(packageName, deviceId) : null;
                    }
                });
            }
        });
        return INIT_INFO_RESULT_DELAY;
    }

    private static String scoped(String scope, String deviceId) {
        return UUID.nameUUIDFromBytes((scope + "/" + deviceId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
