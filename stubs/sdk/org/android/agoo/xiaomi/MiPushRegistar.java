/*
 * Stand-in for Umeng push's Xiaomi channel (MiPushRegistar, not served here): the push server
 * keeps each registration of the Xiaomi channel, as "appId/appKey"; one without both is refused.
 */
package org.android.agoo.xiaomi;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.List;

public class MiPushRegistar {
    /** The server's records of this device's Xiaomi registrations, oldest first. */
    public static final List<String> registered = new ArrayList<>();

    public static void register(Context context, String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            UMConfigure.log("Xiaomi channel needs an app id and key");
            return;
        }
        registered.add(appId + "/" + appKey);
    }
}
