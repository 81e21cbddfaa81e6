/*
 * Stand-in for the Weibo open SDK (com.sina.weibo.sdk): the served one (io.github.sinaweibosdk:core)
 * cannot run here, as its registerApp loads native libraries built for Android on Arm only. Only
 * the members CISWeibo calls. A share or an authorization goes to the Weibo app (com.sina.weibo) by
 * an intent started for result; the app's answer comes back in the result intent.
 */
package com.sina.weibo.sdk.auth;

/** The token the Weibo app gives on an authorization. */
public class Oauth2AccessToken {
    public final String accessToken;

    public Oauth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
