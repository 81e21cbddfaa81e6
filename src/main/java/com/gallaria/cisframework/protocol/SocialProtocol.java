/*
 * Bridges social-sharing requests from the CIS message dispatcher to the SDK handler registered
 * under each message's protocol name, and builds the messages those handlers send back.
 * RegisterProtocol stores a handler in a static map and registers one shared SocialProtocol
 * instance with the dispatcher for that name, so every registered name is served by the same
 * object. One-way messages arrive in processMessage and request/reply calls in processMessageCall.
 * Both decode integer fields into the nested enums and look up the handler by msg.Protocol.
 * Handlers report results through the Send_ helpers and build call replies with the Ret_ helpers,
 * all tagged with PROTOCOL, while the test hooks at the end act only when the dev-tool flag is on.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISUnitTest;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

public final class SocialProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Protocol name stamped on every outgoing message built by the Send_ and Ret_ helpers below;
     * incoming messages are routed by their own msg.Protocol instead.
     */
    public static String PROTOCOL = "com.gallaria.social";
    public static final String CATEGORY = Defines.ProtocolCategory.Social.toString();
    /**
     * Maps each registered protocol name to its handler and is filled only by RegisterProtocol, so
     * a second registration under the same name replaces the earlier handler. A lookup for a name
     * never registered returns null, which makes the handler call throw and the message be logged
     * and dropped.
     */
    private static HashMap<String, ISocialProtocol> SDKProtocolDict  = new HashMap<String, ISocialProtocol>();
    private static SocialProtocol instance;
    /**
     * Creates the shared instance on first call and returns that same object afterwards, so every
     * name passed to RegisterProtocol is registered with one receiver.
     */
    private static SocialProtocol GetInstance(){
        if (instance == null){
            instance = new SocialProtocol();
        }
        return instance;
    }

    /**
     * Numbering of the social SDK integrations; each constant's value equals its declaration
     * position, 0 to 15.
     */
    public enum SocialSDKEnum {
        DummySocialSDKInfo(0),
        ShareSocialSDKInfo(1),
        FacebookSocialSDKInfo(2),
        CoconutForumSocialSDKInfo(3),
        WeChatSocialSDKInfo(4),
        MSDKSocialSDKInfo(5),
        InstagramSocialSDKInfo(6),
        WeiboSocialSDKInfo(7),
        TwitterSocialSDKInfo(8),
        LineSocialSDKInfo(9),
        QQSocialSDKInfo(10),
        YSDKSocialSDKInfo(11),
        DouyinSocialSDKInfo(12),
        KwaiSocialSDKInfo(13),
        ShareSheetSocialSDKInfo(14),
        BilibiliSocialSDKInfo(15),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        SocialSDKEnum(final int newValue) {
            value = newValue;
        }

        /**
         * Maps a stored value back to its constant; any value outside 0 to 15, such as -1 or 16,
         * matches no case and returns null.
         */
        public static SocialSDKEnum fromInteger( int n ){
            SocialSDKEnum type = null;
            switch(n){
                case 0:
                    type = DummySocialSDKInfo;
                    break;
                case 1:
                    type = ShareSocialSDKInfo;
                    break;
                case 2:
                    type = FacebookSocialSDKInfo;
                    break;
                case 3:
                    type = CoconutForumSocialSDKInfo;
                    break;
                case 4:
                    type = WeChatSocialSDKInfo;
                    break;
                case 5:
                    type = MSDKSocialSDKInfo;
                    break;
                case 6:
                    type = InstagramSocialSDKInfo;
                    break;
                case 7:
                    type = WeiboSocialSDKInfo;
                    break;
                case 8:
                    type = TwitterSocialSDKInfo;
                    break;
                case 9:
                    type = LineSocialSDKInfo;
                    break;
                case 10:
                    type = QQSocialSDKInfo;
                    break;
                case 11:
                    type = YSDKSocialSDKInfo;
                    break;
                case 12:
                    type = DouyinSocialSDKInfo;
                    break;
                case 13:
                    type = KwaiSocialSDKInfo;
                    break;
                case 14:
                    type = ShareSheetSocialSDKInfo;
                    break;
                case 15:
                    type = BilibiliSocialSDKInfo;
                    break;
            }
            return type;
        }
    }
    /**
     * Target platforms for sharing, with sparse fixed codes rather than declaration positions;
     * these codes are what fromInteger reads from incoming messages.
     */
    public enum CISSocialType {
        SinaWeibo(1),
        QZone(6),
        Facebook(10),
        Twitter(11),
        LineChat(13),
        LineTimeLine(14),
        WeChat(22),
        WeChatMoments(23),
        QQ(24),
        Instagram(30),
        CoconutForum(1000),
        WeChatGames(1100),
        Douyin(1200),
        Kuaishou(1300),
        ShareSheet(1400),
        Bilibili(1401),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        CISSocialType(final int newValue) {
            value = newValue;
        }

        /**
         * Only the listed codes decode: fromInteger(13) returns LineChat, but fromInteger(12)
         * matches no case and returns null. That null is passed unchanged to the handler by both
         * message entry points.
         */
        public static CISSocialType fromInteger( int n ){
            CISSocialType type = null;
            switch(n){
                case 1:
                    type = SinaWeibo;
                    break;
                case 6:
                    type = QZone;
                    break;
                case 10:
                    type = Facebook;
                    break;
                case 11:
                    type = Twitter;
                    break;
                case 13:
                    type = LineChat;
                    break;
                case 14:
                    type = LineTimeLine;
                    break;
                case 22:
                    type = WeChat;
                    break;
                case 23:
                    type = WeChatMoments;
                    break;
                case 24:
                    type = QQ;
                    break;
                case 30:
                    type = Instagram;
                    break;
                case 1000:
                    type = CoconutForum;
                    break;
                case 1100:
                    type = WeChatGames;
                    break;
                case 1200:
                    type = Douyin;
                    break;
                case 1300:
                    type = Kuaishou;
                    break;
                case 1400:
                    type = ShareSheet;
                    break;
                case 1401:
                    type = Bilibili;
                    break;
            }
            return type;
        }
    }
    /**
     * Kind of content being shared, numbered 0 to 4; fromInteger returns null for any other value.
     */
    public enum CISShareType {
        Text(0),
        Image(1),
        Structure(2),
        Link(3),
        Video(4),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        CISShareType(final int newValue) {
            value = newValue;
        }

        public static CISShareType fromInteger( int n ){
            CISShareType type = null;
            switch(n){
                case 0:
                    type = Text;
                    break;
                case 1:
                    type = Image;
                    break;
                case 2:
                    type = Structure;
                    break;
                case 3:
                    type = Link;
                    break;
                case 4:
                    type = Video;
                    break;
            }
            return type;
        }
    }
    /**
     * Outcome codes 0 to 5 for a social operation; fromInteger returns null outside that range.
     */
    public enum CISSocialRetCode {
        Success(0),
        NotSupported(1),
        Failed(2),
        Cancel(3),
        AppNotInstalled(4),
        Unknown(5),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        CISSocialRetCode(final int newValue) {
            value = newValue;
        }

        public static CISSocialRetCode fromInteger( int n ){
            CISSocialRetCode type = null;
            switch(n){
                case 0:
                    type = Success;
                    break;
                case 1:
                    type = NotSupported;
                    break;
                case 2:
                    type = Failed;
                    break;
                case 3:
                    type = Cancel;
                    break;
                case 4:
                    type = AppNotInstalled;
                    break;
                case 5:
                    type = Unknown;
                    break;
            }
            return type;
        }
    }

    /**
     * Plain data holder decoded from the content property of a ShareContent message; no field is
     * checked here, so any may arrive null, and extra carries a raw untyped map.
     */
    public static class CISShareContent {
        public String text;
        public String imagePath;
        public String videoPath;
        public String title;
        public String url;
        public String site;
        public String imageURL;
        public HashMap extra;
    }

    /**
     * Handles one-way messages: the two known methods are decoded and forwarded to the handler
     * registered under msg.Protocol, and nothing is returned to the sender.
     */
    @Override
    public void processMessage(String method, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (method) {
                case "SDKInit_Social":
                    HashMap data = msg.getProperty("data", HashMap.class);
                    Defines.ProtocolCategory category = Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    // If no handler is registered under msg.Protocol, get returns null and this
                    // call throws, landing in the catch below.
                    SDKProtocolDict.get(msg.Protocol).Receive_SDKInit(data, category);
                    break;
                case "ShareContent":
                    CISSocialType socialType = CISSocialType.fromInteger(msg.getPropertyInt("socialType"));
                    CISShareType shareType = CISShareType.fromInteger(msg.getPropertyInt("shareType"));
                    CISShareContent content = msg.getProperty("content", CISShareContent.class);
                    SDKProtocolDict.get(msg.Protocol).Receive_ShareContent(socialType, shareType, content);
                    break;
            }
            // Runs for every method, including the two handled above; in this class it does
            // nothing and its result is ignored.
            Dispatch_Message(method, msg);
        }
        catch (Exception ex) {
            // Any failure, from a missing property to an unregistered protocol, is logged with the
            // protocol name as tag and swallowed, so the caller sees no error.
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Handles calls that expect a reply: each known method returns whatever message the handler
     * builds, and unknown methods fall through to Dispatch_MessageCall.
     */
    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg) {
        try{
            switch (method){
                case "GetSDKId":
                    Defines.ProtocolCategory category = Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSDKId(category);
                case "GetSupportedShareTypes":
                    CISSocialType socialType = CISSocialType.fromInteger(msg.getPropertyInt("socialType"));
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSupportedShareTypes(socialType);
                case "GetSupportedSocialTypes":
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSupportedSocialTypes();
            }
            // Reached only for method names not matched above; here it always returns null.
            return Dispatch_MessageCall(method, msg);
        }
        catch (Exception ex)
        {
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + ex);
            ex.printStackTrace();
        }
        // Reached only after an exception, so a failed call and an unhandled method both yield
        // null to the dispatcher.
        return null;
    }

    /**
     * Contract each SDK integration implements; the two void methods serve processMessage, and the
     * three message-returning ones serve processMessageCall, whose caller receives their result
     * unchanged.
     */
    public interface ISocialProtocol {
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);
        void Receive_ShareContent(CISSocialType socialType, CISShareType shareType, CISShareContent content);

        CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
        CISApiDispatcher.CISApiMessage Receive_GetSupportedShareTypes(CISSocialType socialType);
        CISApiDispatcher.CISApiMessage Receive_GetSupportedSocialTypes();
    }

    /**
     * Debug log under the fixed tag CISSocial, independent of the protocol name used as tag for
     * error logs in the message handlers.
     */
    public void Log(String message) {
        android.util.Log.d("CISSocial", message);
    }

    /**
     * Must run before any message for protocolName arrives, since routing depends on this map
     * entry; the dispatcher registration made on each call ties the name to the Social category.
     */
    public static  void RegisterProtocol(String protocolName, ISocialProtocol protocol){
        SDKProtocolDict.put(protocolName, protocol);
        CISApplication.Log("CIS", "Social regist:" + protocol);
        CISApiDispatcher.RegistReceiver(protocolName, GetInstance(), new Defines.ProtocolCategory[]{Defines.ProtocolCategory.Social});
    }

    /**
     * Sends an unsolicited SDKInitResult message; a null sdkId or extra is left out of the message
     * rather than stored, while success is always included.
     */
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra){
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKInitResult");
        if (sdkId != null)
            msg.putProperty("sdkId", sdkId);
        msg.putProperty("success", success);
        if (extra != null)
            msg.putProperty("extra", extra);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Reports a finished share as a ShareContentResult message, leaving out the result property
     * when result is null.
     */
    public static void Send_ShareContentResult(APIResult result){
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ShareContentResult");
        if (result != null)
            msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Builds the reply for GetSDKId under the method name ret, with the id stored as property id
     * and left out when null.
     */
    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String sdkId)
    {
        CISApiDispatcher.CISApiMessage ret = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (sdkId != null)
            ret.putProperty("id", sdkId);
        return ret;
    }

    /**
     * Reply for GetSupportedShareTypes under the method name ret; the result is stored under
     * result as given, with no null check.
     */
    public static CISApiDispatcher.CISApiMessage Ret_GetSupportedShareTypesRet(APIResult<CISShareType[]> result){
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }

    /**
     * Reply for GetSupportedSocialTypes, built the same way as the share-types reply.
     */
    public static CISApiDispatcher.CISApiMessage Ret_GetSupportedSocialTypesRet(APIResult<CISSocialType[]> result){
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }


    /**
     * Hook for methods this class does not decode; this version handles nothing and returns false.
     */
    public boolean Dispatch_Message(String method, CISApiDispatcher.CISApiMessage msg)
    {
        return false;
    }
    public CISApiDispatcher.CISApiMessage Dispatch_MessageCall(String method, CISApiDispatcher.CISApiMessage msg){
        return null;
    }

    /**
     * Registers the seven share test actions for protocol under the Social group; does nothing
     * unless the dev-tool flag is set.
     */
    public static void InitUnitTest(String protocol) {
        if (!CISApplication.s_devTool)
            return;
        CISApplication.LogD("SocialProtocol", "Init unittest " + protocol);

        CISUnitTest.InitAction("ShareContent_ShareImage_AppInstalled", protocol, "Social");
        CISUnitTest.InitAction("ShareContent_ShareImage_AppNotInstalled", protocol, "Social");
        CISUnitTest.InitAction("ShareContent_ShareText_AppInstalled", protocol, "Social");
        CISUnitTest.InitAction("ShareContent_ShareText_AppNotInstalled", protocol, "Social");

        CISUnitTest.InitAction("ShareContentResult_Succeeded", protocol, "Social");
        CISUnitTest.InitAction("ShareContentResult_Failed", protocol, "Social");
        CISUnitTest.InitAction("ShareContentResult_Canceled", protocol, "Social");
    }

    /**
     * Forwards a test action with an optional error to the unit-test runner under this protocol's
     * category; skipped unless the dev-tool flag is set.
     */
    public static void TriggerAction(String protocol, String action, APIError error) {
        if (!CISApplication.s_devTool)
            return;
        CISUnitTest.TriggerAction(action, protocol, CATEGORY, error);
    }
    /**
     * Same as the three-argument form with a null error.
     */
    public static void TriggerAction(String protocol, String action) {
        TriggerAction(protocol, action, null);
    }

    /**
     * Passes the action to the unit-test runner under CATEGORY; skipped unless the dev-tool flag
     * is set.
     */
    public static void AwakeAction(String protocol, String action)
    {
        if (!CISApplication.s_devTool)
            return;
        CISUnitTest.AwakeAction(action, protocol, CATEGORY);
    }
    /**
     * Counterpart of AwakeAction with the same dev-tool guard and category.
     */
    public static void KillAction(String protocol, String action)
    {
        if (!CISApplication.s_devTool)
            return;
        CISUnitTest.KillAction(action, protocol, CATEGORY);
    }
}
