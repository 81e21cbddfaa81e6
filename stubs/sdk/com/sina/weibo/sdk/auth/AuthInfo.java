/*
 * Stand-in for the Weibo open SDK (com.sina.weibo.sdk): the served one (io.github.sinaweibosdk:core)
 * cannot run here, as its registerApp loads native libraries built for Android on Arm only. Only
 * the members CISWeibo calls. A share or an authorization goes to the Weibo app (com.sina.weibo) by
 * an intent started for result; the app's answer comes back in the result intent.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

/** The app's key at Weibo, where an authorization returns to and the rights it asks for. */
public class AuthInfo {
    public final String appKey;
    public final String redirectUrl;
    public final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
