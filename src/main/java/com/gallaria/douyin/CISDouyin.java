/*
 * Connects the framework's social protocol to the Douyin open SDK so that one image or one video
 * can be shared. onCreate registers the instance as a protocol handler, and Receive_SDKInit builds
 * the SDK client from the ClientKey config and the activity saved by onActivityCreated.
 * Receive_ShareContent stores the requesting message id in the static MsgId, turns the file path
 * into a content URI and starts the share. The answer comes back through onActivityNewIntent into
 * onResp. onResp, onActivityResumed and each early-error path send a result only while MsgId is
 * set, and they clear it, so a stored id gets at most one result.
 */
package com.gallaria.douyin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.SocialProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CISDouyin extends CISCustomSDK implements SocialProtocol.ISocialProtocol, IApiEventHandler {
    public static final String TAG = "[CISDouyin]";
    public static final String PROTOCOL = "com.gallaria.douyin";
    /**
     * Message id of the share in progress, or null when none is waiting for a result. Because it
     * is static, every instance shares it, and a new share overwrites it.
     */
    private static Long MsgId;
    /**
     * Set by onActivityCreated. It is used to create the SDK client, as the FileProvider context
     * and to grant URI read access.
     */
    private Activity mActivity;
    private Application mApp;
    /**
     * Set at the start of Receive_SDKInit, before the SDK calls, so a later call returns early
     * even if the first one threw.
     */
    private boolean m_inited;
    /**
     * Created by Receive_SDKInit and null before it. onActivityNewIntent passes incoming intents
     * to it only once it exists.
     */
    private DouYinOpenApi douYinOpenApi;
    @Override
    public void onCreate(Application application) {
        mApp = application;
        SocialProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // A pending MsgId here means no response cleared it before the activity came back to the
        // foreground, so the share is reported as a cancel with sub-code 0.
        if (MsgId != null) {
            CISApiDispatcher.SetNextSendMsgId(MsgId);
            SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Cancel.getValue(), "user cancel", 0));
            MsgId = null;
        }
    }

    public void onCreateInAllProcesses(Application application, boolean isMainProcess) {}

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
        if (douYinOpenApi != null) {
            // The SDK reads the intent and calls back onReq, onResp or onErrorIntent on this
            // object.
            douYinOpenApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        CISApplication.LogD(TAG, "onRep");
    }

    @Override
    public void onErrorIntent(Intent intent) {
        CISApplication.LogD(TAG, "Intent issue: " + intent);
    }

    @Override
    public void onResp(BaseResp resp) {
        CISApplication.LogD(TAG, "onResp");
        Share.Response response = (Share.Response) resp;
        CISApplication.LogD(TAG, "onResp" + resp.errorCode + " subCode" + response.subErrorCode + " msg " + resp.errorMsg);
        // Only response type 4 is handled. Other types are logged above and otherwise ignored.
        switch (resp.getType()) {
            // share response type
            case 4:
                // A response with no pending id is dropped, for example one that arrives after
                // onActivityResumed has already reported a cancel.
                if (MsgId == null) return;
                CISApiDispatcher.SetNextSendMsgId(MsgId);
                MsgId = null;

                // errorCode 0 maps to success, -2 to Cancel and any other value to Failed. In both
                // error cases the SDK's message and sub-code are passed on.
                switch (resp.errorCode) {
                    case 0:
                        CISApplication.LogD(TAG, "Share Succeed,Code: " + response.errorCode + "subCode" + response.subErrorCode + " Error Msg : " + response.errorMsg);
                        SocialProtocol.Send_ShareContentResult(APIResult.Success());
                        break;
                    case -2:
                        CISApplication.LogD(TAG, "Share Cancelled,errorCode: " + response.errorCode + "subCode" + response.subErrorCode + " Error Msg : " + response.errorMsg);
                        SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Cancel.getValue(), response.errorMsg, response.subErrorCode));
                        break;
                    default:
                        CISApplication.LogD(TAG, "Share Failed,errorCode: " + response.errorCode + "subCode" + response.subErrorCode + " Error Msg : " + response.errorMsg);
                        SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), response.errorMsg, response.subErrorCode));
                        break;
                }
                break;
        }
    }
    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {
        // Initialisation runs once per instance. Later calls return here, whatever
        // category they pass.
        if (m_inited) {
            return;
        }
        m_inited = true;
        // The key is read from the config entry keyed by this class's fully qualified name,
        // com.gallaria.douyin.CISDouyin.
        String clientKey = CISApplication.GetConfigData(CISDouyin.class.getName(), "ClientKey");
        CISApplication.LogD(TAG, "Douyin SDK Init with clientKey: " + clientKey);
        DouYinOpenConfig config = new DouYinOpenConfig(clientKey);
        DouYinOpenApiFactory.init(config);
        douYinOpenApi = DouYinOpenApiFactory.create(this.mActivity);
    }

    @Override
    public void Receive_ShareContent(SocialProtocol.CISSocialType socialType, SocialProtocol.CISShareType shareType, SocialProtocol.CISShareContent shareContent) {
        // The id of the message being handled is kept so that the asynchronous result can be sent
        // under it later.
        MsgId = CISApiDispatcher.MsgCtx().MessageId;
        CISApplication.LogD(TAG, "shareContent:" + socialType + " shareType:" + shareType + " msgId:" + MsgId);
        // If the app is missing, the AppNotInstalled result goes out at once and no request is
        // built.
        if (!douYinOpenApi.isAppInstalled()) {
            CISApplication.LogD(TAG, "App not install");
            if (MsgId == null) return;
            CISApiDispatcher.SetNextSendMsgId(MsgId);
            MsgId = null;
            SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.AppNotInstalled.getValue(), "App not installed", 0));
            return;
        }
        //分享参数，设置媒体类型
        Share.Request request = new Share.Request();
        //填写的资源路径必须位于FileProvider的targetPath中
        ArrayList<String> mediaUris = new ArrayList<>();
        // Image and Video are the only share types handled. For any other type the request gets no
        // media content and mediaUris stays empty, but the share is still started.
        if (shareType == SocialProtocol.CISShareType.Image) {
            if (shareContent.imagePath == null) {
                CISApplication.LogD(TAG, "image Path is null");
                if (MsgId == null) return;
                CISApiDispatcher.SetNextSendMsgId(MsgId);
                MsgId = null;
                SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), "Image Path is Null", 0));
                return;
            }
            CISApplication.LogD(TAG, "Path :"+shareContent.imagePath);
            // getFileUri returns null when no provider covers the path. That null is added to the
            // list and checked after both branches.
            mediaUris.add(getFileUri(shareContent.imagePath));
            //分享图片(单张)
            ImageObject imageObject = new ImageObject();
            imageObject.mImagePaths = mediaUris;

            MediaContent mediaContent = new MediaContent();
            mediaContent.mMediaObject = imageObject;
            request.mMediaContent = mediaContent;
        }
        if (shareType == SocialProtocol.CISShareType.Video) {
            if (shareContent.videoPath == null) {
                CISApplication.LogD(TAG, "video Path is null");
                if (MsgId == null) return;
                CISApiDispatcher.SetNextSendMsgId(MsgId);
                MsgId = null;
                SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), "Video Path is Null", 0));
                return;
            }
            CISApplication.LogD(TAG, "Path :"+shareContent.videoPath);
            mediaUris.add(getFileUri(shareContent.videoPath));
            //分享视频(单个)
            VideoObject videoObject = new VideoObject();
            videoObject.mVideoPaths = mediaUris;

            MediaContent mediaContent = new MediaContent();
            mediaContent.mMediaObject = videoObject;

            request.mMediaContent = mediaContent;
            request.mState = "ss";
        }

        // A path that neither file provider covers gives no URI, and the share fails.
        if (mediaUris.contains(null)) {
            CISApplication.LogD(TAG, "no file provider covers the path");
            if (MsgId == null) return;
            CISApiDispatcher.SetNextSendMsgId(MsgId);
            MsgId = null;
            SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), "File not shareable", 0));
            return;
        }

        request.callerLocalEntry = "com.gallaria.cisframework.CISActivity";//设置调用者入口的完整类名。

        // From here the result arrives asynchronously through onResp or onActivityResumed. MsgId
        // stays set until one of them runs.
        douYinOpenApi.share(request);
        CISApplication.LogD(TAG, "share done");

    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        // Only the Social category has an SDK id here; every other category gets null.
        switch (category) {
            case Social:
                return SocialProtocol.Ret_GetSDKIdRet(SocialProtocol.SocialSDKEnum.DouyinSocialSDKInfo.toString());
            default:
                break;
        }
        return null;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedShareTypes(SocialProtocol.CISSocialType socialType) {
        // This is a fixed answer, whatever socialType is passed: images and videos.
        return SocialProtocol.Ret_GetSupportedShareTypesRet(APIResult.Success(new SocialProtocol.CISShareType[]{SocialProtocol.CISShareType.Image, SocialProtocol.CISShareType.Video}));
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedSocialTypes() {
        return SocialProtocol.Ret_GetSupportedSocialTypesRet(APIResult.Success(new SocialProtocol.CISSocialType[]{SocialProtocol.CISSocialType.Douyin}));
    }
    // Tries the ".fileprovider" authority first, then ".file_provider"
    public String getFileUri(String filePath) {
        Uri uri = null;
        File file = new File(filePath);
        try {
            try {
                // For an app whose package is a.b, this asks for authority a.b.fileprovider. Any
                // exception falls through to a second try with a.b.file_provider.
                uri = FileProvider.getUriForFile(mActivity, CISApplication.getApplication().getPackageName() + ".fileprovider", file);
            } catch (Exception ex) {
                uri = FileProvider.getUriForFile(mActivity, CISApplication.getApplication().getPackageName() + ".file_provider", file);
            }
        } catch (Throwable t) {
            // neither authority worked; uri stays null
        }
        // Read access is granted only when a URI was produced. A null return reaches the caller's
        // mediaUris.contains(null) check.
        if (uri == null) return null;
        // let Douyin read the shared file
        mActivity.grantUriPermission("com.ss.android.ugc.aweme", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The caller puts this content URI string, not the file path, into the share request.
        return uri.toString();
    }
}
