/*
 * Stand-in for the Weibo open SDK (com.sina.weibo.sdk): the served one (io.github.sinaweibosdk:core)
 * cannot run here, as its registerApp loads native libraries built for Android on Arm only. Only
 * the members CISWeibo calls. A share or an authorization goes to the Weibo app (com.sina.weibo) by
 * an intent started for result; the app's answer comes back in the result intent.
 */
package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}
