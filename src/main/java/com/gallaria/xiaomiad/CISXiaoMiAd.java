/*
 * Bridges a Xiaomi mediation reward-video SDK into the CIS ad protocol, keeping at most one loaded
 * ad at a time. onCreate reads the app and placement ids from config. onActivityCreated stores the
 * activity and orientation, then registers the protocol. Receive_SDKInit starts the SDK, and its
 * success callback enables loading and preloads the first ad. Receive_ShowVideoAd uses up the
 * loaded ad and records the request's message id. The interaction listener records whether a
 * reward or an error happened, and onActivityResumed reports the finish result one second after
 * the activity returns. The listeners and request handlers share placementId, adFinish, m_error
 * and the two message ids.
 */
package com.gallaria.xiaomiad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICISCustomSDK2;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.module.CISModuleAD;
import com.gallaria.cisframework.protocol.ADProtocol;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import java.util.HashMap;

public class CISXiaoMiAd implements ICIScustomSDK , ICISCustomSDK2 , ADProtocol.IADProtocol {
    private static final String TAG = "CISXiaoMiAd" ;
    /**
     * Becomes true only in the SDK init success callback. Until then, loads do nothing and shows
     * return error -3.
     */
    private boolean m_InitResult = false;
    private static final String NETWORK="XiaoMiAds";
    private static final String PROTOCOL="com.gallaria.xiaomiad";
    private static final String PROVIDER="XiaoMiAd";
    private static final String SDKId="XiaoMiAdSDKInfo";

    private String appId;
    private String placementId;
    private String vertPlacementId;
    private String horiPlacementId;
    /**
     * Both ids are set to the same request id by Receive_ShowVideoAd, and null means no reply is
     * pending. showAdMsgId is cleared once the show event is sent, and finishAdMsgId once the
     * finish event is sent.
     */
    private Long showAdMsgId;
    private Long finishAdMsgId;

    /**
     * Non-null means an ad is ready. It is set by the load callback and cleared as soon as it is
     * shown.
     */
    private MMRewardVideoAd m_rewardVideoAd;
    private Activity m_Activity;
    private boolean isHorizontal = false; //default is a vertical video
    /**
     * m_error and adFinish are reset on each show and read only when the finish result is built.
     */
    private MMAdError m_error;
    private boolean adFinish = false;

    private MMAdRewardVideo.RewardVideoAdListener mRewardVideoAdListener = new MMAdRewardVideo.RewardVideoAdListener() {

        @Override
        public void onRewardVideoAdLoaded(MMRewardVideoAd ad) {
            // The result is built before the null check, so both branches report the placement
            // picked by the latest Receive_LoadVideoAd.
            ADProtocol.CISAdResultData resultData = CreateResult(ADProtocol.CISAdResultPhase.Load, placementId);
            if (ad != null) {
                m_rewardVideoAd = ad;
                CISApplication.LogD(TAG, "Load Reward Video Success");
                ADProtocol.Send_OnVideoAdLoad(APIResult.Success(resultData));
            } else {
                CISApplication.LogD(TAG, "Load Reward Video Failed");
                ADProtocol.Send_OnVideoAdLoad(APIResult.Error(Defines.APICommonError.RequestError.getValue(), "Load Reward Video Failed", 1, resultData));
            }
        }

        @Override
        public void onRewardVideoAdLoadError(MMAdError error) {
            ADProtocol.CISAdResultData resultData = CreateResult(ADProtocol.CISAdResultPhase.Load, placementId);
            CISApplication.LogD(TAG, "onRewardVideoAdLoadError code:" + error.errorCode + " Msg: " + error.errorMessage + " external Code: " + error.externalErrorCode);
            CISApplication.LogD(TAG, "Load Reward Video Failed");
            ADProtocol.Send_OnVideoAdLoad(APIResult.Error(Defines.APICommonError.RequestError.getValue(), error.errorMessage, error.errorCode, resultData));
        }
    };
    private MMRewardVideoAd.RewardVideoAdInteractionListener mRewardVideoAdInteractionListener  = new MMRewardVideoAd.RewardVideoAdInteractionListener() {

        @Override
        public void onAdShown(MMRewardVideoAd ad) {
            CISApplication.LogD(TAG, "onAdShown");
            // Only the first onAdShown after a show request sends an event. Clearing the id stops
            // a second callback from sending a duplicate. SetNextSendMsgId ties the reply to the
            // request that asked for the show.
            if (showAdMsgId != null) {
                CISApiDispatcher.SetNextSendMsgId(showAdMsgId);
                showAdMsgId = null;
                ADProtocol.Send_OnVideoAdShow(CreateResult(ADProtocol.CISAdResultPhase.Show, ad.getPlaceMentId()));
            }
        }

        @Override
        public void onAdClicked(MMRewardVideoAd ad) {
            CISApplication.LogD(TAG, "onAdClicked");
        }

        @Override
        public void onAdVideoComplete(MMRewardVideoAd ad) {
            CISApplication.LogD(TAG, "onAdVideoComplete");
            // Overwrites the placement chosen at load with the one the ad reports, so the finish
            // result names the ad actually played.
            placementId = ad.getPlaceMentId();
        }

        @Override
        public void onAdError(MMRewardVideoAd ad, MMAdError error) {
            CISApplication.LogD(TAG, "onAdError code:" + error.errorCode + " Msg: " + error.errorMessage + " external Code: " + error.externalErrorCode);
            m_error = error;
            placementId = ad.getPlaceMentId();
        }

        @Override
        public void onAdClosed(MMRewardVideoAd ad) {
            CISApplication.LogD(TAG, "onAdClosed");
        }

        @Override
        public void onAdVideoSkipped(MMRewardVideoAd ad) {
            CISApplication.LogD(TAG, "onAdVideoSkipped");
        }

        @Override
        public void onAdReward(MMRewardVideoAd ad, MMAdReward reward) {
            CISApplication.LogD(TAG, "onAdReward");
            // This is the only place adFinish turns true, so the finish event reports success only
            // after a reward callback.
            adFinish = true;
            placementId = ad.getPlaceMentId();
        }
    };

    @Override
    public  void onCreate(Application application) {
        // Config values are looked up under this class's fully qualified name.
        appId = CISApplication.GetConfigData(this.getClass().getName(), "AppID");
        vertPlacementId = CISApplication.GetConfigData(this.getClass().getName(), "VerticalPlacementId");
        horiPlacementId = CISApplication.GetConfigData(this.getClass().getName(), "HorizontalPlacementId");
        CISApplication.LogD(TAG, "appid:" + appId+ " - vertPlacementId:"+vertPlacementId+" - horiPlacementId:"+horiPlacementId);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        m_Activity = activity;
        // Orientation is captured once here, and onConfigurationChanged keeps it current
        // afterward.
        isHorizontal = m_Activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        //注册广告协议
        ADProtocol.RegisterProtocol(PROTOCOL,this);
        CISApplication.LogD(TAG, "onActivityCreated: " + PROTOCOL);
    }

    @Override
    public void onConfigurationChanged(Application application, Configuration configuration) {
        // Any orientation other than landscape, including undefined, counts as vertical.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            isHorizontal = true;
        } else {
            isHorizontal = false;
        }
        CISApplication.LogD(TAG, "onConfigurationChanged orientation isHorizontal: " + isHorizontal);
    }

    @Override
    public  void onActivityResumed(Activity activity) {
        // With no show pending there is nothing to report, so ordinary resumes post no task.
        if (finishAdMsgId == null) return;
        // deliver the finish result shortly after the game activity is back in front
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-checked because several resumes within the delay each post a task. The first
                // task clears the id, and any later task does nothing.
                if (finishAdMsgId != null) {
                    CISApiDispatcher.SetNextSendMsgId(finishAdMsgId);
                    finishAdMsgId = null;
                    showAdMsgId = null;
                    // With no error callback the error fields default. For example, an ad closed
                    // without a reward or error yields OperationFailed with an empty message and
                    // code 0.
                    String errMsg =  (m_error==null)?"":m_error.errorMessage;
                    int errCode = (m_error==null)?0:m_error.errorCode;
                    ADProtocol.CISAdResultData resultData = CreateResult(ADProtocol.CISAdResultPhase.Finish, placementId);
                    ADProtocol.Send_OnVideoAdFinish(adFinish ? APIResult.Success(resultData) : APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), errMsg, errCode, resultData));
                    // Cleared after reporting. The next Receive_LoadVideoAd sets it again.
                    placementId = null;
                }
            }
        }, 1000);
    }

    @Override
    public void Receive_SDKInit(HashMap data,Defines.ProtocolCategory category){
        // Init requests for other categories are ignored, so the SDK starts only for AD.
        if(category != Defines.ProtocolCategory.AD){
            return;
        }
        CISApplication.LogD(TAG, "Receive_SDKInit: " + data + category);
        CISApplication.LogD(TAG, "appId:" + appId);

        // Init is asynchronous and uses m_Activity, so onActivityCreated must have run first. The
        // outcome arrives only through the listener below.
        MiMoNewSdk.init(m_Activity, appId, "appName", new MIMOAdSdkConfig.Builder()
                .setDebug(CISApplication.getSDKDbg()).build(), new IMediationConfigInitListener(){

            @Override
            public void onSuccess(){ //全部渠道SDK初始化成功
                //初始化成功之后才能获取为true
                ADProtocol.Send_SDKInitResult(SDKId, true,null);
                CISApplication.LogD(TAG, "SDK Init success");
                m_InitResult = true;

                // Preloads right after init so an ad can be ready before the first show. The null
                // argument is fine because loading picks the placement from the orientation.
                Receive_LoadVideoAd(null);
            }

            @Override
            public void onFailed(int code){ //SDK初始化失败
                ADProtocol.Send_SDKInitResult(SDKId, false,null);
                CISApplication.LogD(TAG, "SDK Init failed code: " + code);
            }
        });
    }

    @Override
    public void Receive_InitPlacements(String[] placements){}

    @Override
    public void Receive_LoadVideoAd(String requestedPlacementId)
    {
        // Before init succeeds a load is dropped silently, and no load event is sent.
        if (!m_InitResult) {
            return;
        }
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageHeight = 1920; //图片高度
        adConfig.imageWidth = 1080; //图片宽度
        adConfig.viewWidth = 1080; //自渲染容器宽度
        adConfig.viewHeight = 1920; //自渲染容器高度
        adConfig.rewardCount = 5;
        adConfig.rewardName = "金币";
        adConfig.userId = "test1234";
        CISApplication.LogD(TAG, "set RewardActivty" + m_Activity);
        // The stored activity is handed to the SDK as the host for the reward video.
        adConfig.setRewardVideoActivity(m_Activity);
        MMAdRewardVideo mmAdRewardVideo;
        // The current orientation picks the placement. The same value is stored in placementId for
        // the load callbacks and the show reply.
        if (isHorizontal) {
            placementId = horiPlacementId;
            mmAdRewardVideo = new MMAdRewardVideo(m_Activity, horiPlacementId);
        } else {
            placementId = vertPlacementId;
            mmAdRewardVideo = new MMAdRewardVideo(m_Activity, vertPlacementId);
        }
        // onCreate is called on each new MMAdRewardVideo before load. Every load builds a fresh
        // instance.
        mmAdRewardVideo.onCreate();
        mmAdRewardVideo.load(adConfig, mRewardVideoAdListener);
    }

    /**
     * Every event payload carries the same fixed network, protocol, provider and sdk ids. Only the
     * phase and placement vary.
     */
    private ADProtocol.CISAdResultData CreateResult(ADProtocol.CISAdResultPhase phase, String placeId)
    {
        ADProtocol.CISAdResultData result = new ADProtocol.CISAdResultData();
        result.phase = phase;
        result.pid = placeId;
        result.network = NETWORK;
        result.protocol = PROTOCOL;
        result.provider = PROVIDER;
        result.sdkid = SDKId;
        return result;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_ShowVideoAd(String requestedPlacementId)
    {
        if(!m_InitResult){
            // -3 means init has not succeeded. -4 below means no ad is loaded.
            return ADProtocol.Ret_ShowVideoAdRet(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "init failed, try init first", -3));
        }
        CISApplication.LogD(TAG, "ShowVideoAd");
        if (m_rewardVideoAd == null) {
            // No ad has loaded since init or since the last one was shown.
            return ADProtocol.Ret_ShowVideoAdRet(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "no ad loaded, try load first", -4));
        }

        // The current request's context. Its id is kept so the show and finish events, which come
        // later, reply to this request.
        CISApiDispatcher.CISApiMessage ctx = CISApiDispatcher.MsgCtx();
        adFinish = false;
        m_error = null;
        showAdMsgId = ctx.MessageId;
        finishAdMsgId = ctx.MessageId;
        m_rewardVideoAd.setInteractionListener(mRewardVideoAdInteractionListener);
        // showAd returns at once. The show and finish outcomes arrive later through the
        // interaction listener and onActivityResumed.
        m_rewardVideoAd.showAd(m_Activity);
        // A shown ad is spent: it isn't ready again, and the next show needs a new load.
        m_rewardVideoAd = null;

        // Success here only means the show was started. The payload uses the placement from the
        // last load, not requestedPlacementId.
        return ADProtocol.Ret_ShowVideoAdRet(APIResult.Success(CISModuleAD.CreateShowReqData(placementId, PROTOCOL)));

    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category)
    {
        // The category is ignored. Every category gets the same SDK id.
        return ADProtocol.Ret_GetSDKIdRet(SDKId);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(String requestedPlacementId)
    {
        // Reports ready while a loaded ad waits to be shown.
        boolean isReady = (m_rewardVideoAd != null);
        CISApplication.LogD(TAG, "isReady: "+isReady+" rewardVideo: "+m_rewardVideoAd);
        // requestedPlacementId is ignored, and readiness reflects the single ad slot.
        return ADProtocol.Ret_IsVideoAdReadyRet(isReady);
    }

    /**
     * The remaining lifecycle hooks do nothing. Only create, configuration change and resume
     * matter to this class.
     */
    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {}
    @Override
    public  void onActivityStarted(Activity activity) {}
    @Override
    public  void onActivityConfigurationChanged(Activity activity, Configuration configuration) {}
    @Override
    public  void onActivityPaused(Activity activity) {}
    @Override
    public  void onActivityStopped(Activity activity) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}
    @Override
    public  void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {}
    @Override
    public  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
    @Override
    public  void onActivityRestart(Activity activity) {}
    @Override
    public  void onWindowFocusChanged(Activity activity, boolean hasFocus) {}
    @Override
    public  void onBackPressed(Activity activity) {}
    @Override
    public void onTerminate(Application application) {}

}
