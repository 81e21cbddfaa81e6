/*
 * Stand-in for the Weibo open SDK (com.sina.weibo.sdk): the served one (io.github.sinaweibosdk:core)
 * cannot run here, as its registerApp loads native libraries built for Android on Arm only. Only
 * the members CISWeibo calls. A share or an authorization goes to the Weibo app (com.sina.weibo) by
 * an intent started for result; the app's answer comes back in the result intent.
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.share.WbShareCallback;

public interface IWBAPI {
    String WEIBO_PACKAGE = "com.sina.weibo";
    /** The actions of the intents to the Weibo app and the request codes they are started with. */
    String ACTION_SHARE = "com.sina.weibo.action.SHARE";
    String ACTION_AUTHORIZE = "com.sina.weibo.action.AUTHORIZE";
    int REQUEST_SHARE = 0x5742;
    int REQUEST_AUTHORIZE = 0x5741;
    /** Extras of the requests (a share's text is Intent.EXTRA_TEXT). */
    String EXTRA_APP_KEY = "weibo.app_key";
    String EXTRA_CALLER_PACKAGE = "weibo.caller_package";
    String EXTRA_IMAGE_DATA = "weibo.image_data";
    String EXTRA_IMAGE_PATH = "weibo.image_path";
    String EXTRA_VIDEO_PATH = "weibo.video_path";
    String EXTRA_REDIRECT_URL = "weibo.redirect_url";
    String EXTRA_SCOPE = "weibo.scope";
    /** Extras of the answers: 0 done, ERR_CANCEL canceled, any other code failed (with a message). */
    String EXTRA_ERROR_CODE = "weibo.error_code";
    String EXTRA_ERROR_MSG = "weibo.error_msg";
    String EXTRA_ACCESS_TOKEN = "weibo.access_token";
    int ERR_CANCEL = 1;

    /** Keeps the app's key for the requests; needed before any of them. */
    void registerApp(Context context, AuthInfo authInfo);

    /** Logs each request and answer when on. */
    void setLoggerEnable(boolean enable);

    void authorize(Activity activity, WbAuthListener listener);

    /** Gives a result of the authorization request to its listener; other results are left. */
    void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Gives the answer to the share in progress to the callback; a result with no answer (the user
     * came back without one) is a cancel. Nothing happens when no share is in progress.
     */
    void doResultIntent(Intent data, WbShareCallback callback);

    /**
     * Hands the message to the Weibo app. This stand-in has no web share, so clientOnly changes
     * nothing.
     */
    void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly);
}
