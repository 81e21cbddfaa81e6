/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), which no public registry serves:
 * only the members CISDouyin calls. Sharing goes to the Douyin app by an intent; its answer comes
 * back by an intent to the caller's entry.
 */
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;

import java.util.ArrayList;
import java.util.List;

public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    /** Extras of the share intent. */
    public static final String EXTRA_CLIENT_KEY = "douyin.client_key";
    public static final String EXTRA_CALLER_PACKAGE = "douyin.caller_package";
    public static final String EXTRA_CALLER_ENTRY = "douyin.caller_entry";
    public static final String EXTRA_STATE = "douyin.state";
    /** Extras of the answer intent (and EXTRA_STATE). */
    public static final String EXTRA_ERROR_CODE = "douyin.error_code";
    public static final String EXTRA_ERROR_MSG = "douyin.error_msg";
    public static final String EXTRA_SUB_ERROR_CODE = "douyin.sub_error_code";

    private final Activity activity;
    private final String clientKey;

    public DouYinOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean isAppInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Hands the images or videos to the Douyin app; false when there is nothing to share or no app. */
    public boolean share(Share.Request request) {
        Object media = request.mMediaContent == null ? null : request.mMediaContent.mMediaObject;
        List<String> paths;
        String type;
        if (media instanceof ImageObject) {
            paths = ((ImageObject) media).mImagePaths;
            type = "image/*";
        } else if (media instanceof VideoObject) {
            paths = ((VideoObject) media).mVideoPaths;
            type = "video/*";
        } else {
            return false;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(Uri.parse(path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setPackage(DOUYIN_PACKAGE)
                .setType(type)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .putExtra(EXTRA_CLIENT_KEY, clientKey)
                .putExtra(EXTRA_CALLER_PACKAGE, activity.getPackageName())
                .putExtra(EXTRA_CALLER_ENTRY, request.callerLocalEntry)
                .putExtra(EXTRA_STATE, request.mState)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Reads the Douyin app's answer from an intent that came back to the caller's entry. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERROR_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        Share.Response response = new Share.Response();
        response.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        response.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
        response.subErrorCode = intent.getIntExtra(EXTRA_SUB_ERROR_CODE, 0);
        response.mState = intent.getStringExtra(EXTRA_STATE);
        handler.onResp(response);
        return true;
    }
}
