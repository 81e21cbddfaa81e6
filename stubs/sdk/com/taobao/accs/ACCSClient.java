/*
 * Stand-in for the ACCS client of Umeng push (Taobao's ACCS, not served here): it keeps each
 * channel config by its tag; a config without key or secret is refused.
 */
package com.taobao.accs;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

public class ACCSClient {
    private static final Map<String, AccsClientConfig> configs = new HashMap<>();

    public static void init(Context context, AccsClientConfig config) {
        if (config.appKey == null || config.appKey.isEmpty() || config.appSecret == null || config.appSecret.isEmpty()) {
            throw new IllegalArgumentException("ACCS needs an app key and secret");
        }
        configs.put(config.tag, config);
        UMConfigure.log("ACCS channel " + config.tag + ": " + config.appKey);
    }
}
