/*
 * Stand-in for the Weibo open SDK (com.sina.weibo.sdk): the served one (io.github.sinaweibosdk:core)
 * cannot run here, as its registerApp loads native libraries built for Android on Arm only. Only
 * the members CISWeibo calls. A share or an authorization goes to the Weibo app (com.sina.weibo) by
 * an intent started for result; the app's answer comes back in the result intent.
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {
    public static IWBAPI createWBAPI(Context context) {
        return new Api();
    }

    private static class Api implements IWBAPI {
        private static final String TAG = "WeiboSdk";
        private AuthInfo authInfo;
        private boolean logging;
        private WbAuthListener authListener;
        private boolean sharing;

        @Override
        public void registerApp(Context context, AuthInfo authInfo) {
            this.authInfo = authInfo;
        }

        @Override
        public void setLoggerEnable(boolean enable) {
            logging = enable;
        }

        private Intent request(String action) {
            if (authInfo == null) {
                throw new IllegalStateException("registerApp first");
            }
            return new Intent(action).setPackage(WEIBO_PACKAGE).putExtra(EXTRA_APP_KEY, authInfo.appKey);
        }

        /** Starts the request; false when the Weibo app can't take it. */
        private boolean start(Activity activity, Intent intent, int requestCode) {
            if (logging) {
                Log.d(TAG, "request " + intent + " " + intent.getExtras());
            }
            try {
                activity.startActivityForResult(intent.putExtra(EXTRA_CALLER_PACKAGE, activity.getPackageName()), requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "the Weibo app can't take " + intent.getAction());
                return false;
            }
        }

        @Override
        public void authorize(Activity activity, WbAuthListener listener) {
            Intent intent = request(ACTION_AUTHORIZE).putExtra(EXTRA_REDIRECT_URL, authInfo.redirectUrl)
                    .putExtra(EXTRA_SCOPE, authInfo.scope);
            authListener = listener;
            // When the Weibo app can't take the request, this stub reports an error with code -1
            // to the listener, whereas the real SDK's authorize falls back to authorizing in a web
            // page.
            if (!start(activity, intent, REQUEST_AUTHORIZE)) {
                authListener = null;
                listener.onError(new UiError(-1, "Weibo app not found"));
            }
        }

        @Override
        public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_AUTHORIZE || authListener == null) {
                return;
            }
            WbAuthListener listener = authListener;
            authListener = null;
            int code = answer(data);
            if (code == 0 && data.getStringExtra(EXTRA_ACCESS_TOKEN) != null) {
                listener.onComplete(new Oauth2AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN)));
            } else if (code == ERR_CANCEL) {
                listener.onCancel();
            } else {
                listener.onError(new UiError(code, data.getStringExtra(EXTRA_ERROR_MSG)));
            }
        }

        /** The answer's code; a result without one is a cancel. */
        private int answer(Intent data) {
            if (logging) {
                Log.d(TAG, "answer " + (data == null ? null : data.getExtras()));
            }
            return data == null || !data.hasExtra(EXTRA_ERROR_CODE) ? ERR_CANCEL : data.getIntExtra(EXTRA_ERROR_CODE, 0);
        }

        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            if (!sharing) {
                return;
            }
            sharing = false;
            int code = answer(data);
            if (code == 0) {
                callback.onComplete();
            } else if (code == ERR_CANCEL) {
                callback.onCancel();
            } else {
                callback.onError(new UiError(code, data.getStringExtra(EXTRA_ERROR_MSG)));
            }
        }

        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            Intent intent = request(ACTION_SHARE);
            if (message.textObject != null) {
                intent.putExtra(Intent.EXTRA_TEXT, message.textObject.text);
            }
            ImageObject image = message.imageObject;
            if (image != null && image.imageData != null) {
                intent.putExtra(EXTRA_IMAGE_DATA, image.imageData);
            } else if (image != null) {
                intent.putExtra(EXTRA_IMAGE_PATH, image.imagePath);
            }
            if (message.videoSourceObject != null) {
                intent.putExtra(EXTRA_VIDEO_PATH, message.videoSourceObject.videoPath);
            }
            sharing = start(activity, intent, REQUEST_SHARE);
        }
    }
}
