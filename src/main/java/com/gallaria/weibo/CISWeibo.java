/*
 * Connects the app's social-share protocol to the Weibo SDK: the instance registers itself under
 * PROTOCOL when the application is created, keeps the latest created activity, and sets up the SDK
 * once when the protocol asks for SDK init. A share request records the dispatcher's current
 * message id in the static MsgId, checks that the Weibo app is installed, builds an image or video
 * message and hands it to the SDK. The SDK result comes back through onActivityResult into the
 * WbShareCallback methods below, which send exactly one reply tagged with MsgId and then clear it.
 * onActivityCreated must run before init or any share, because every SDK call uses mActivity.
 */
package com.gallaria.weibo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.gallaria.cisframework.protocol.SocialProtocol;
import com.gallaria.cisframework.utility.CISImageCompress;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.File;
import java.util.HashMap;

/**
 * Acts as the framework SDK hook, the social-protocol handler and the Weibo share callback at
 * once, so share state is shared through the static fields below.
 */
public class CISWeibo implements ICIScustomSDK1, SocialProtocol.ISocialProtocol, WbShareCallback {

    public static final String PROTOCOL = "com.gallaria.weibo";
    /**
     * Null until SDKInit runs; onActivityResult checks for null so results that arrive before init
     * are ignored.
     */
    private static IWBAPI mWBAPI;
    /**
     * Set to true when a share is handed to the SDK; isReceiveShareCallback is then reset to false
     * and becomes true once a share callback has sent its reply.
     */
    public static boolean isShared;
    public static boolean isReceiveShareCallback;
    public static final String TAG = "[CISWeibo] java ";
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * Permission scope requested through the AuthInfo built in SDKInit.
     */
    private static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";

    private Activity mActivity;
    private boolean m_inited;

    /**
     * Message id of the share request still waiting for a reply; null means no reply is owed, and
     * every path that replies clears it first so a request is never answered twice.
     */
    static Long MsgId;
    private static final String WB_PACKAGE = "com.sina.weibo";

    @Override
    public void onCreate(Application app) {
        // Registering here lets protocol calls such as Receive_SDKInit and Receive_ShareContent
        // reach this object.
        SocialProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public void onCreateInAllProcesses(Application application, boolean mainProcess) {

    }

    private void SDKInit()
    {
        if(m_inited)
            return;
        // The flag is set before the SDK calls, so a later Receive_SDKInit never registers again,
        // even if this attempt threw.
        m_inited = true;

        CISApplication.Log(TAG,"register receiver");
        // The app key is read from framework config under this class's full name.
        final String appKey = CISApplication.GetConfigData("com.gallaria.weibo.CISWeibo", "Appkey");
        AuthInfo authInfo = new AuthInfo(mActivity, appKey, REDIRECT_URL, SCOPE);
        mWBAPI = WBAPIFactory.createWBAPI(mActivity);
        mWBAPI.registerApp(mActivity, authInfo);
        mWBAPI.setLoggerEnable(CISApplication.getLogVerb());
        // Success is reported as whether createWBAPI returned an instance.
        SocialProtocol.Send_SDKInitResult(SocialProtocol.SocialSDKEnum.WeiboSocialSDKInfo.toString(), mWBAPI != null, null);
    }

    /**
     * Starts Weibo authorization and reports only an "AuthInfo" message whose state is 1 on
     * success, 2 on error and 3 on cancel; the access token is not passed on.
     */
    private void startAuth() {
        Log.d(TAG, "startAuth: ");
        Log.d(TAG,REDIRECT_URL);
        mWBAPI.authorize(mActivity, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {

                Log.d(TAG,"------>SUCCESS");

                CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "AuthInfo",
                        null ,null);
                message.putProperty("state",1);

                CISApiDispatcher.SendMessage(message);

            }

            @Override
            public void onError(UiError uiError) {
                Log.d(TAG,"------>error");

                CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "AuthInfo",null,null);
                 message.putProperty("state",2);

                CISApiDispatcher.SendMessage(message);
            }

            @Override
            public void onCancel() {
                Log.d(TAG,"----->cancel");
                CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "AuthInfo", null,null);
                message.putProperty("state",3);

                CISApiDispatcher.SendMessage(message);
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Keeps the most recently created activity as the context for init, the installed check
        // and every share.
        mActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        CISApplication.Log(TAG,"OnDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWBAPI != null) {
            // Both handlers get the same result intent; doResultIntent receives this object, so
            // onComplete, onError or onCancel below report the share outcome.
            mWBAPI.authorizeCallback(mActivity, requestCode, resultCode, data);
            mWBAPI.doResultIntent(data,this);
        }
    }

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {
        // Init runs before the actions are awakened; the awakened names match the ones later fired
        // with TriggerAction.
        SDKInit();
        SocialProtocol.InitUnitTest(PROTOCOL);
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContent_ShareImage_AppInstalled");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContent_ShareImage_AppNotInstalled");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Succeeded");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Failed");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Canceled");
    }

    @Override
    public void Receive_ShareContent(SocialProtocol.CISSocialType socialType, SocialProtocol.CISShareType shareType, SocialProtocol.CISShareContent shareContent) {
        // The reply is sent later from a callback, so the id of the request being handled is saved
        // now.
        MsgId = CISApiDispatcher.MsgCtx().MessageId;
        if (checkAppInstalled(mActivity, WB_PACKAGE)) {
            SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_AppInstalled");
            ShareMedia(socialType, shareType, shareContent);
        } else {
            CISApplication.LogD(TAG, "shareContent:"+socialType+" shartype:"+shareType+" msgId:"+MsgId);
            SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_AppNotInstalled");
            // No request id means nobody waits for a reply, so only the action is fired.
            if(MsgId == null)
            {
                return;
            }
            // Tags the next outgoing message with the saved id so it answers the original request.
            CISApiDispatcher.SetNextSendMsgId(MsgId);
            MsgId = null;
            SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.AppNotInstalled.getValue(), "App not installed", 0));
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        // Only the Social category has an id; every other category returns null.
        switch (category) {
            case Social:
                return SocialProtocol.Ret_GetSDKIdRet(SocialProtocol.SocialSDKEnum.WeiboSocialSDKInfo.toString());
        }
        return null;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedSocialTypes() {
        return SocialProtocol.Ret_GetSupportedSocialTypesRet(APIResult.Success(new SocialProtocol.CISSocialType[] {
                SocialProtocol.CISSocialType.SinaWeibo
        }));
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedShareTypes(SocialProtocol.CISSocialType socialType) {
        // These two types match the cases handled by the switch in ShareMedia.
        return SocialProtocol.Ret_GetSupportedShareTypesRet(APIResult.Success(new SocialProtocol.CISShareType[] {
                SocialProtocol.CISShareType.Image,
                SocialProtocol.CISShareType.Video
        }));
    }

    private void ShareMedia(SocialProtocol.CISSocialType socialType, SocialProtocol.CISShareType shareType, SocialProtocol.CISShareContent shareContent) {
        CISApplication.LogD(TAG, "shareContent:"+socialType+" shartype:"+shareType+" msgId:"+MsgId);
        // The last argument of each error marks where the share failed: 0 for an unsupported share
        // type, 1 for an unsupported social type, 2 for failed compression and 3 for invalid SDK
        // arguments.
        if(!(shareType == SocialProtocol.CISShareType.Image || shareType == SocialProtocol.CISShareType.Video)) {
            SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Failed",APIError.create(SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "Share Type not supported", 0L));
            if(MsgId == null)
                return;
            CISApiDispatcher.SetNextSendMsgId(MsgId);
            MsgId = null;
            SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "ShareType not supported", 0));
            return;
        }

        if (socialType != SocialProtocol.CISSocialType.SinaWeibo) {
            CISApplication.LogD(TAG, "socialTypeNotSupported:"+socialType);
            SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Failed",APIError.create(SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "Share to Weibo not supported", 1L));
            if(MsgId == null)
                return;
            CISApiDispatcher.SetNextSendMsgId(MsgId);
            MsgId = null;
            SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "SocialType not supported", 1));
            return;
        }
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        // 文本
        TextObject textObject = new TextObject();
        // 文本内容
        textObject.text = shareContent.text;
        switch(shareType) {
            case Image: {
                // 图片
                ImageObject imageObject = new ImageObject();
                String outputPath = shareContent.imagePath;

                File imageFile = new File(outputPath);
                CISApplication.Log(TAG, "imageFile.length() " + imageFile.length());

                // Default limit is 300 * 1024 = 307200 bytes when SDK_INT is above 29, where the
                // bitmap itself is sent, and 1024 * 1024 = 1048576 bytes otherwise, where only the
                // path is sent. A 500 KB image is compressed on API 30 but sent as is on API 29.
                int maxSize = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? 300 * 1024 : 1024 * 1024;
                if(shareContent.extra != null && shareContent.extra.containsKey("maxPhotoSize")) {
                    // The double cast unboxes a Double, so maxPhotoSize must be a Double, for
                    // example 204800.0, giving a limit of 204800 bytes; any other boxed type
                    // throws ClassCastException.
                    maxSize = (int) (double) shareContent.extra.get("maxPhotoSize");
                }
                if (imageFile.length() > maxSize) {
                    // The compressed copy always goes to the same file in the external cache, so
                    // each share overwrites the previous one.
                    outputPath = mActivity.getExternalCacheDir().getAbsolutePath() + "/compress_output.jpg";
                    boolean result = CISImageCompress.compressImage(shareContent.imagePath, outputPath, maxSize, mActivity);
                    if(!result) {
                        if(MsgId == null)
                            return;
                        CISApiDispatcher.SetNextSendMsgId(MsgId);
                        MsgId = null;
                        SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), "Compress Failed.", 2));
                        return ;
                    }
                } else {
                    CISApplication.Log(TAG, "No compression required.");
                }
                weiboMessage.textObject = textObject;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The bitmap is decoded on every version but is only used in the branch above API
                // 29.
                Bitmap bitmap = BitmapFactory.decodeFile(outputPath, options);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    imageObject.setImageData(bitmap);
                } else {
                    imageObject.setImagePath(outputPath);
                }
                // The SDK's own check on the image object; a failure is answered as ParamInvalid
                // with detail 3.
                if (!imageObject.checkArgs()) {
                    if(MsgId == null)
                        return;
                    CISApiDispatcher.SetNextSendMsgId(MsgId);
                    MsgId = null;
                    SocialProtocol.Send_ShareContentResult(APIResult.Error(Defines.APICommonError.ParamInvalid.getValue(), "Args error", 3));
                    return;
                }

                weiboMessage.imageObject = imageObject;
                isShared = true;
                isReceiveShareCallback = false;
                // The outcome arrives later through onActivityResult and doResultIntent, not from
                // this call.
                mWBAPI.shareMessage(mActivity, weiboMessage, false);
                break;
            }
            case Video: {
                VideoSourceObject videoSourceObject = new VideoSourceObject();
                CISApplication.LogD(TAG, "Video Path: "+shareContent.videoPath);
                // The video is passed as a file URI without any size check or compression.
                videoSourceObject.videoPath = Uri.fromFile(new File(shareContent.videoPath));
                weiboMessage.textObject = textObject;
                weiboMessage.videoSourceObject = videoSourceObject;
                isShared = true;
                isReceiveShareCallback = false;
                mWBAPI.shareMessage(mActivity, weiboMessage, false);
                break;
            }
        }
    }

    /**
     * Returns false for a null or empty name; getPackageInfo throws NameNotFoundException when the
     * package is absent, which leaves packageInfo null.
     */
    private boolean checkAppInstalled(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, pkgName + " isn't exist!");
        }
        return packageInfo != null;
    }

    @Override
    public void onComplete() {
        // Unlike onError and onCancel, success fires no action when no request is pending.
        if (MsgId == null) {
            return;
        }
        SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Succeeded");
        CISApiDispatcher.SetNextSendMsgId(MsgId);
        MsgId = null;
        SocialProtocol.Send_ShareContentResult(APIResult.Success());
        isReceiveShareCallback = true;
    }

    @Override
    public void onError(UiError uiError) {
        // The failure action fires even with no pending request; the reply carries the SDK's own
        // errorMessage and errorCode.
        SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Failed",APIError.create(SocialProtocol.CISSocialRetCode.Failed.getValue(), uiError.errorMessage,uiError.errorCode));
        if(MsgId == null)
            return;
        CISApiDispatcher.SetNextSendMsgId(MsgId);
        MsgId = null;
        SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), uiError.errorMessage,uiError.errorCode));
        isReceiveShareCallback = true;
    }

    @Override
    public void onCancel() {
        // A cancel is reported as the Cancel code with detail 0.
        SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Canceled",APIError.create(SocialProtocol.CISSocialRetCode.Cancel.getValue(), "User canceled", 0L));
        if(MsgId == null)
            return;
        CISApiDispatcher.SetNextSendMsgId(MsgId);
        MsgId = null;
        SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Cancel.getValue(), "User cancel", 0));
        isReceiveShareCallback = true;
    }

    /**
     * If a share is still pending when a new intent arrives, it is answered as a cancel with
     * detail 1; once a share callback has cleared MsgId, this sends nothing.
     */
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "OnNewIntent");
        if(MsgId == null)
            return;
        CISApiDispatcher.SetNextSendMsgId(MsgId);
        MsgId = null;
        SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Cancel.getValue(), "User cancel",1));
    }
}
