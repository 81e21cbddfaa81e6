/*
 * Collects the package's integer-coded enums and plain field-holder classes as nested types of the
 * abstract class Defines, which has no fields or methods of its own. Every enum follows one
 * pattern: each constant passes an int to its constructor, getValue returns that int, and a static
 * fromInteger turns an int back into a constant through a switch, returning null for any int it
 * does not list. The switch cases repeat the constructor arguments, so fromInteger(c.getValue())
 * gives back c for every constant here, and a constant can be stored or passed as a plain int and
 * recovered later. The holder classes have public mutable fields and no constructors, so a new
 * instance holds zeroes and nulls until a caller fills it.
 */
package com.gallaria.cisframework;

import java.util.HashMap;

/**
 * Used only as a namespace: the nested enums and static classes are reached as Defines.Name
 * without any instance of Defines, and being abstract it cannot be instantiated directly.
 */
public abstract class Defines {
    /**
     * Its four codes are not contiguous: 0, -1806, -1805 and -1. For example, fromInteger(-1805)
     * returns Cancel, while fromInteger(-1804), which sits between two listed codes, returns null.
     */
    public enum PermissionStatus {
        Granted(0),
        Unknown(-1806),
        Cancel(-1805),
        Denied(-1);

        /**
         * Final and set once by the constructor. It is the number getValue reports and the number
         * the matching case in fromInteger must repeat.
         */
        private final int value;

        public int getValue() {
            return value;
        }

        /**
         * Only the constant declarations above can call this constructor. The int given to each
         * constant here is the sole source of its code.
         */
        private PermissionStatus(int value) {
            this.value = value;
        }

        /**
         * Matches on the literal codes rather than on ordinal(), so reordering the constants does
         * not change the mapping. Adding a constant also needs a matching case, or fromInteger
         * returns null for that constant's own code. A null result passed straight into a switch
         * statement throws NullPointerException, so callers should check for null first.
         */
        public static PermissionStatus fromInteger(int value) {
            switch (value) {
                case 0:
                    return PermissionStatus.Granted;
                case -1806:
                    return PermissionStatus.Unknown;
                case -1805:
                    return PermissionStatus.Cancel;
                case -1:
                    return PermissionStatus.Denied;
                default:
                    // Any int not listed above, including values between listed codes, ends here.
                    return null;
            }
        }
    }

    /**
     * Holds one custom haptic step as six public fields split by prefix: four floats under ios_
     * and an int plus a long under android_. Nothing checks or clamps the values, and any field
     * left unset reads as 0.
     */
    public static class CISCustomHapticEvent {
        public float ios_duration;
        public float ios_intensity;
        public float ios_relativeTime;
        public float ios_sharpness;
        public int android_amplitude;
        public long android_timing;
    }

    /**
     * The codes run from 0 to 9 in declaration order, so each code currently equals the constant's
     * ordinal(). fromInteger does not rely on that, so inserting a constant mid-list shifts
     * ordinals but keeps every existing code.
     */
    public enum CISHapticsPredefined {
        Light(0),
        Medium(1),
        Heavy(2),
        Rigid(3),
        Soft(4),
        Success(5),
        Warning(6),
        Error(7),
        Selection(8),
        DoubleClick(9);

        private final int value;

        public int getValue() {
            return value;
        }

        private CISHapticsPredefined(int value) {
            this.value = value;
        }

        /**
         * Returns null for anything outside 0 to 9. For example, fromInteger(9) gives DoubleClick
         * and fromInteger(10) gives null.
         */
        public static CISHapticsPredefined fromInteger(int value) {
            switch (value) {
                case 0:
                    return CISHapticsPredefined.Light;
                case 1:
                    return CISHapticsPredefined.Medium;
                case 2:
                    return CISHapticsPredefined.Heavy;
                case 3:
                    return CISHapticsPredefined.Rigid;
                case 4:
                    return CISHapticsPredefined.Soft;
                case 5:
                    return CISHapticsPredefined.Success;
                case 6:
                    return CISHapticsPredefined.Warning;
                case 7:
                    return CISHapticsPredefined.Error;
                case 8:
                    return CISHapticsPredefined.Selection;
                case 9:
                    return CISHapticsPredefined.DoubleClick;
                default:
                    return null;
            }
        }
    }

    /**
     * Four public int fields. Position is a plain int rather than an enum, so any int value is
     * accepted and nothing limits its range.
     */
    public static class CISNativeRoundedCorner {
        public int Position;
        public int X;
        public int Y;
        public int Radius;
    }
    /**
     * Two public int fields, both 0 until assigned. The field name votage is used as it stands.
     */
    public static class BatteryInfoOnBatteryChange {
        public int votage;
        public int temperature;
    }
    /**
     * A single public int field that defaults to 0, so a value that was never set reads the same
     * as a real zero.
     */
    public static class BatteryInfo {
        public int current_now;
    }

    /**
     * Uses long fields, so values above Integer.MAX_VALUE (2,147,483,647) fit without overflow.
     * All three start at 0.
     */
    public static class CISNativeMemoryInfo {
        public long totalMem;
        public long availMem;
        public long threshold;
    }

    /**
     * No constant has code 0, so fromInteger(0) returns null. A zero-initialized int therefore
     * does not map to any result. Positive codes 1 to 4 come first, and the negative codes -3 to
     * -1 follow in descending order.
     */
    public enum QueryUpdateResult {
        UnknownError(1),
        NoUpdates(2),
        HasNotForceUpdate(3),
        HasForceUpdate(4),
        SDKDisabled(-3),
        SDKIsNotReady(-2),
        RequestFailed(-1);

        private final int value;

        public int getValue() {
            return value;
        }

        private QueryUpdateResult(int value) {
            this.value = value;
        }

        /**
         * For example, fromInteger(-2) returns SDKIsNotReady and fromInteger(5) returns null.
         */
        public static QueryUpdateResult fromInteger(int value) {
            switch (value) {
                case 1:
                    return QueryUpdateResult.UnknownError;
                case 2:
                    return QueryUpdateResult.NoUpdates;
                case 3:
                    return QueryUpdateResult.HasNotForceUpdate;
                case 4:
                    return QueryUpdateResult.HasForceUpdate;
                case -3:
                    return QueryUpdateResult.SDKDisabled;
                case -2:
                    return QueryUpdateResult.SDKIsNotReady;
                case -1:
                    return QueryUpdateResult.RequestFailed;
                default:
                    return null;
            }
        }
    }

    /**
     * Three codes run from 0 to 2, and Unknown takes -1, so an int of -2 or 3 maps to null rather
     * than to Unknown.
     */
    public enum CISNetworkStatus {
        NotReachable(0),
        CarrierNetwork(1),
        LocalAreaNetwork(2),
        Unknown(-1);

        private final int value;

        public int getValue() {
            return value;
        }

        private CISNetworkStatus(int value) {
            this.value = value;
        }

        /**
         * Unknown is returned only for exactly -1. Every other unlisted int returns null, so
         * callers who treat both as unknown must check for null as well.
         */
        public static CISNetworkStatus fromInteger(int value) {
            switch (value) {
                case 0:
                    return CISNetworkStatus.NotReachable;
                case 1:
                    return CISNetworkStatus.CarrierNetwork;
                case 2:
                    return CISNetworkStatus.LocalAreaNetwork;
                case -1:
                    return CISNetworkStatus.Unknown;
                default:
                    return null;
            }
        }
    }

    /**
     * Seventeen constants: Success at 0, Unknown at -1, and fifteen contiguous codes from -10015
     * up to -10001, declared in descending order.
     */
    public enum APICommonError {
        Success(0),
        NoPermission(-10015),
        SigInvalid(-10014),
        NeedLogin(-10013),
        NoSDKSupported(-10012),
        AccessForbidden(-10011),
        DevError(-10010),
        DataEmpty(-10009),
        ParamInvalid(-10008),
        ParamMissing(-10007),
        OperationFailed(-10006),
        NotInited(-10005),
        NetworkError(-10004),
        NotFound(-10003),
        ParseFailed(-10002),
        RequestError(-10001),
        Unknown(-1);

        private final int value;

        public int getValue() {
            return value;
        }

        private APICommonError(int value) {
            this.value = value;
        }

        /**
         * For example, fromInteger(-10004) returns NetworkError. fromInteger(-10000) and
         * fromInteger(-10016) fall just outside the contiguous block and return null.
         */
        public static APICommonError fromInteger(int value) {
            switch (value) {
                case 0:
                    return APICommonError.Success;
                case -10015:
                    return APICommonError.NoPermission;
                case -10014:
                    return APICommonError.SigInvalid;
                case -10013:
                    return APICommonError.NeedLogin;
                case -10012:
                    return APICommonError.NoSDKSupported;
                case -10011:
                    return APICommonError.AccessForbidden;
                case -10010:
                    return APICommonError.DevError;
                case -10009:
                    return APICommonError.DataEmpty;
                case -10008:
                    return APICommonError.ParamInvalid;
                case -10007:
                    return APICommonError.ParamMissing;
                case -10006:
                    return APICommonError.OperationFailed;
                case -10005:
                    return APICommonError.NotInited;
                case -10004:
                    return APICommonError.NetworkError;
                case -10003:
                    return APICommonError.NotFound;
                case -10002:
                    return APICommonError.ParseFailed;
                case -10001:
                    return APICommonError.RequestError;
                case -1:
                    return APICommonError.Unknown;
                default:
                    return null;
            }
        }
    }

    /**
     * Five public String fields, each null until assigned. No format or length is checked here.
     */
    public static class CISNativeDeviceInfo {
        public String AdID;
        public String IMEI;
        public String SSAID;
        public String IDFA;
        public String IDFV;
    }
    /**
     * Six public String fields describing a locale, all null until a caller sets them. Nothing
     * ties the parts together, so they can disagree with one another.
     */
    public static class CISNativeLocaleInfo {
        public String Identifier;
        public String DisplayName;
        public String Language;
        public String Script;
        public String Country;
        public String Variant;
    }

    /**
     * Codes run from 0 to 7 with None at 0, so a zero-initialized int maps to None instead of
     * null.
     */
    public enum AnalyticsSpecialEvent {
        None(0),
        AchieveLevel(1),
        AdClick(2),
        AdImpression(3),
        CompletedTutorial(4),
        UnlockedAchievement(5),
        RoleLvUp(6),
        RoleCreate(7);

        private final int value;

        public int getValue() {
            return value;
        }

        private AnalyticsSpecialEvent(int value) {
            this.value = value;
        }

        /**
         * Returns null for negative ints and for anything above 7.
         */
        public static AnalyticsSpecialEvent fromInteger(int value) {
            switch (value) {
                case 0:
                    return AnalyticsSpecialEvent.None;
                case 1:
                    return AnalyticsSpecialEvent.AchieveLevel;
                case 2:
                    return AnalyticsSpecialEvent.AdClick;
                case 3:
                    return AnalyticsSpecialEvent.AdImpression;
                case 4:
                    return AnalyticsSpecialEvent.CompletedTutorial;
                case 5:
                    return AnalyticsSpecialEvent.UnlockedAchievement;
                case 6:
                    return AnalyticsSpecialEvent.RoleLvUp;
                case 7:
                    return AnalyticsSpecialEvent.RoleCreate;
                default:
                    return null;
            }
        }
    }

    /**
     * Four codes run from 0 to 3 in declaration order. Touched takes 0, so a default int maps to
     * Touched rather than null.
     */
    public enum CISNativeUnitTestStatus {
        Touched(0),
        UnTouched(1),
        Pending(2),
        Inited(3);

        private final int value;

        public int getValue() {
            return value;
        }

        private CISNativeUnitTestStatus(int value) {
            this.value = value;
        }

        public static CISNativeUnitTestStatus fromInteger(int value) {
            switch (value) {
                case 0:
                    return CISNativeUnitTestStatus.Touched;
                case 1:
                    return CISNativeUnitTestStatus.UnTouched;
                case 2:
                    return CISNativeUnitTestStatus.Pending;
                case 3:
                    return CISNativeUnitTestStatus.Inited;
                default:
                    return null;
            }
        }
    }

    /**
     * Has the same four names and codes as PermissionStatus but is a separate type, so the two can
     * only be converted through their ints. For example,
     * PermissionStatus.fromInteger(AndroidPermissionStatus.Cancel.getValue()) passes -1805 and
     * yields PermissionStatus.Cancel.
     */
    public enum AndroidPermissionStatus {
        Granted(0),
        Unknown(-1806),
        Cancel(-1805),
        Denied(-1);

        private final int value;

        public int getValue() {
            return value;
        }

        private AndroidPermissionStatus(int value) {
            this.value = value;
        }

        public static AndroidPermissionStatus fromInteger(int value) {
            switch (value) {
                case 0:
                    return AndroidPermissionStatus.Granted;
                case -1806:
                    return AndroidPermissionStatus.Unknown;
                case -1805:
                    return AndroidPermissionStatus.Cancel;
                case -1:
                    return AndroidPermissionStatus.Denied;
                default:
                    return null;
            }
        }
    }

    /**
     * Success is 0, and the other eight codes run contiguously from 9001 to 9008.
     */
    public enum CISIAPRetCode {
        Success(0),
        ProductNotFound(9001),
        SDKNotSupported(9002),
        PurchaseFailed(9003),
        PurchaseCancel(9004),
        PurchasePending(9005),
        CreateOrderFailed(9006),
        RequirePermissionGP(9007),
        QRNotSupport(9008);

        private final int value;

        public int getValue() {
            return value;
        }

        private CISIAPRetCode(int value) {
            this.value = value;
        }

        /**
         * fromInteger(9005) returns PurchasePending, while 9000 and 9009 both return null.
         */
        public static CISIAPRetCode fromInteger(int value) {
            switch (value) {
                case 0:
                    return CISIAPRetCode.Success;
                case 9001:
                    return CISIAPRetCode.ProductNotFound;
                case 9002:
                    return CISIAPRetCode.SDKNotSupported;
                case 9003:
                    return CISIAPRetCode.PurchaseFailed;
                case 9004:
                    return CISIAPRetCode.PurchaseCancel;
                case 9005:
                    return CISIAPRetCode.PurchasePending;
                case 9006:
                    return CISIAPRetCode.CreateOrderFailed;
                case 9007:
                    return CISIAPRetCode.RequirePermissionGP;
                case 9008:
                    return CISIAPRetCode.QRNotSupport;
                default:
                    return null;
            }
        }
    }

    /**
     * Four codes run from 0 to 3, with Success at 0. Timeout here is 3, while RatingQueryStatus
     * uses 4 for its Timeout, so the two must not be converted by raw int.
     */
    public enum LocationQueryStatus {
        Success(0),
        Failed(1),
        PermissionRequired(2),
        Timeout(3);

        private final int value;

        public int getValue() {
            return value;
        }

        private LocationQueryStatus(int value) {
            this.value = value;
        }

        public static LocationQueryStatus fromInteger(int value) {
            switch (value) {
                case 0:
                    return LocationQueryStatus.Success;
                case 1:
                    return LocationQueryStatus.Failed;
                case 2:
                    return LocationQueryStatus.PermissionRequired;
                case 3:
                    return LocationQueryStatus.Timeout;
                default:
                    return null;
            }
        }
    }

    /**
     * Codes start at 1, so 0, including a zero-initialized int, maps to null.
     */
    public enum RatingPlatform {
        AppStore(1),
        GooglePlay(2),
        Taptap(3);

        private final int value;

        public int getValue() {
            return value;
        }

        private RatingPlatform(int value) {
            this.value = value;
        }

        /**
         * For example, fromInteger(2) returns GooglePlay and fromInteger(0) returns null.
         */
        public static RatingPlatform fromInteger(int value) {
            switch (value) {
                case 1:
                    return RatingPlatform.AppStore;
                case 2:
                    return RatingPlatform.GooglePlay;
                case 3:
                    return RatingPlatform.Taptap;
                default:
                    return null;
            }
        }
    }

    /**
     * Five codes run from 0 to 4. Timeout is 4 here, one higher than in LocationQueryStatus,
     * because AppRequired and SystemUnavailable sit between Failed and Timeout.
     */
    public enum RatingQueryStatus {
        Success(0),
        Failed(1),
        AppRequired(2),
        SystemUnavailable(3),
        Timeout(4);

        private final int value;

        public int getValue() {
            return value;
        }

        private RatingQueryStatus(int value) {
            this.value = value;
        }

        /**
         * Returns null for negative ints and for values above 4.
         */
        public static RatingQueryStatus fromInteger(int value) {
            switch (value) {
                case 0:
                    return RatingQueryStatus.Success;
                case 1:
                    return RatingQueryStatus.Failed;
                case 2:
                    return RatingQueryStatus.AppRequired;
                case 3:
                    return RatingQueryStatus.SystemUnavailable;
                case 4:
                    return RatingQueryStatus.Timeout;
                default:
                    return null;
            }
        }
    }

    /**
     * Four public fields that are null or 0 until set. tbl is a raw HashMap, so its keys and
     * values are untyped, and a reader must cast each entry it takes out.
     */
    public static class ProtoVerifyStruct {
        public HashMap tbl;
        public int fieldInt;
        public String fieldStr;
        public float[] vecary;
    }
    /**
     * Has the same four fields, with the same names and types, as ProtoVerifyStruct, but it is a
     * separate class. An instance of one cannot be assigned to the other, and values must be
     * copied field by field.
     */
    public static class ProtoVerifyClass {
        public HashMap tbl;
        public int fieldInt;
        public String fieldStr;
        public float[] vecary;
    }

    /**
     * Three codes: OK at 0, Cancel at 1 and Failed at -1. The declaration order does not follow
     * the numeric order.
     */
    public enum ProtoVerifyEnum {
        OK(0),
        Cancel(1),
        Failed(-1);

        private final int value;

        public int getValue() {
            return value;
        }

        private ProtoVerifyEnum(int value) {
            this.value = value;
        }

        /**
         * Returns null for anything other than 0, 1 or -1. For example, fromInteger(2) returns
         * null.
         */
        public static ProtoVerifyEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return ProtoVerifyEnum.OK;
                case 1:
                    return ProtoVerifyEnum.Cancel;
                case -1:
                    return ProtoVerifyEnum.Failed;
                default:
                    return null;
            }
        }
    }

    /**
     * Twenty-six constants with contiguous codes from 0 to 25 in declaration order. Each constant
     * is named as it stands, and its code is the only identity fromInteger uses.
     */
    public enum AdSDKEnum {
        DummyAdSDKInfo(0),
        ChartboostAdSDKInfo(1),
        UnityAdsAdSDKInfo(2),
        VungleAdSDKInfo(3),
        AdMobAdSDKInfo(4),
        TapjoyAdSDKInfo(5),
        ChanceAdSDKInfo(6),
        MeiZuAdSDKInfo(7),
        WZAdSDKInfo(8),
        HeyzapAdSDKInfo(9),
        YoMobAdSDKInfo(10),
        MobvistaAdSDKInfo(11),
        ApplovinAdSDKInfo(12),
        ToutiaoAdSDKInfo(13),
        IronSourceAdSDKInfo(14),
        NGAdSDKInfo(15),
        OppoAdSDKInfo(16),
        VivoAdSDKInfo(17),
        GDTAdSDKInfo(18),
        BaiduAdSDKInfo(19),
        FacebookAdSDKInfo(20),
        TradPlusAdSDKInfo(21),
        RocketCnAdSDKInfo(22),
        KwaiAdSDKInfo(23),
        XiaoMiAdSDKInfo(24),
        HuaweiAdDKInfo(25);

        private final int value;

        public int getValue() {
            return value;
        }

        private AdSDKEnum(int value) {
            this.value = value;
        }

        /**
         * fromInteger(25) returns the last constant, and any int outside 0 to 25 returns null.
         */
        public static AdSDKEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return AdSDKEnum.DummyAdSDKInfo;
                case 1:
                    return AdSDKEnum.ChartboostAdSDKInfo;
                case 2:
                    return AdSDKEnum.UnityAdsAdSDKInfo;
                case 3:
                    return AdSDKEnum.VungleAdSDKInfo;
                case 4:
                    return AdSDKEnum.AdMobAdSDKInfo;
                case 5:
                    return AdSDKEnum.TapjoyAdSDKInfo;
                case 6:
                    return AdSDKEnum.ChanceAdSDKInfo;
                case 7:
                    return AdSDKEnum.MeiZuAdSDKInfo;
                case 8:
                    return AdSDKEnum.WZAdSDKInfo;
                case 9:
                    return AdSDKEnum.HeyzapAdSDKInfo;
                case 10:
                    return AdSDKEnum.YoMobAdSDKInfo;
                case 11:
                    return AdSDKEnum.MobvistaAdSDKInfo;
                case 12:
                    return AdSDKEnum.ApplovinAdSDKInfo;
                case 13:
                    return AdSDKEnum.ToutiaoAdSDKInfo;
                case 14:
                    return AdSDKEnum.IronSourceAdSDKInfo;
                case 15:
                    return AdSDKEnum.NGAdSDKInfo;
                case 16:
                    return AdSDKEnum.OppoAdSDKInfo;
                case 17:
                    return AdSDKEnum.VivoAdSDKInfo;
                case 18:
                    return AdSDKEnum.GDTAdSDKInfo;
                case 19:
                    return AdSDKEnum.BaiduAdSDKInfo;
                case 20:
                    return AdSDKEnum.FacebookAdSDKInfo;
                case 21:
                    return AdSDKEnum.TradPlusAdSDKInfo;
                case 22:
                    return AdSDKEnum.RocketCnAdSDKInfo;
                case 23:
                    return AdSDKEnum.KwaiAdSDKInfo;
                case 24:
                    return AdSDKEnum.XiaoMiAdSDKInfo;
                case 25:
                    return AdSDKEnum.HuaweiAdDKInfo;
                default:
                    return null;
            }
        }
    }
    /**
     * Thirty-three constants with contiguous codes from 0 to 32 in declaration order. A new entry
     * needs both a fresh constructor argument and a matching case.
     */
    public enum IAPSDKEnum {
        DummyIAPSDKInfo(0),
        HuaWeiIAPSDKInfo(1),
        YiJieIAPSDKInfo(2),
        UnityIAPSDKInfo(3),
        JinLiIAPSDKInfo(4),
        OppoIAPSDKInfo(5),
        VivoIAPSDKInfo(6),
        MeiZuIAPSDKInfo(7),
        UCIAPSDKInfo(8),
        WDJIAPSDKInfo(9),
        MidasIAPSDKInfo(10),
        ZSYIAPSDKInfo(11),
        YSDKIAPSDKInfo(12),
        DangLeIAPSDKInfo(13),
        AlipayIAPSDKInfo(14),
        Unity2017IAPSDKInfo(15),
        OppoOLIAPSDKInfo(16),
        XiaoMiIAPSDKInfo(17),
        UCOLIAPSDKInfo(18),
        M4399IAPSDKInfo(19),
        TaptapDLCIAPSDKInfo(20),
        BilibiliIAPSDKInfo(21),
        MeiZuOLIAPSDKInfo(22),
        VivoOLIAPSDKInfo(23),
        M4399OLIAPSDKInfo(24),
        WXPayIAPSDKInfo(25),
        ToutiaoIAPSDKInfo(26),
        GuoPanIAPSDKInfo(27),
        WeGameIAPSDKInfo(28),
        SteamIAPSDKInfo(29),
        GoogleIAPSDKInfo(30),
        StoreKitIAPSDKInfo(31),
        RocketCNPayIAPSDKInfo(32);

        private final int value;

        public int getValue() {
            return value;
        }

        private IAPSDKEnum(int value) {
            this.value = value;
        }

        /**
         * fromInteger(32) returns RocketCNPayIAPSDKInfo, and any int outside 0 to 32 returns null.
         */
        public static IAPSDKEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return IAPSDKEnum.DummyIAPSDKInfo;
                case 1:
                    return IAPSDKEnum.HuaWeiIAPSDKInfo;
                case 2:
                    return IAPSDKEnum.YiJieIAPSDKInfo;
                case 3:
                    return IAPSDKEnum.UnityIAPSDKInfo;
                case 4:
                    return IAPSDKEnum.JinLiIAPSDKInfo;
                case 5:
                    return IAPSDKEnum.OppoIAPSDKInfo;
                case 6:
                    return IAPSDKEnum.VivoIAPSDKInfo;
                case 7:
                    return IAPSDKEnum.MeiZuIAPSDKInfo;
                case 8:
                    return IAPSDKEnum.UCIAPSDKInfo;
                case 9:
                    return IAPSDKEnum.WDJIAPSDKInfo;
                case 10:
                    return IAPSDKEnum.MidasIAPSDKInfo;
                case 11:
                    return IAPSDKEnum.ZSYIAPSDKInfo;
                case 12:
                    return IAPSDKEnum.YSDKIAPSDKInfo;
                case 13:
                    return IAPSDKEnum.DangLeIAPSDKInfo;
                case 14:
                    return IAPSDKEnum.AlipayIAPSDKInfo;
                case 15:
                    return IAPSDKEnum.Unity2017IAPSDKInfo;
                case 16:
                    return IAPSDKEnum.OppoOLIAPSDKInfo;
                case 17:
                    return IAPSDKEnum.XiaoMiIAPSDKInfo;
                case 18:
                    return IAPSDKEnum.UCOLIAPSDKInfo;
                case 19:
                    return IAPSDKEnum.M4399IAPSDKInfo;
                case 20:
                    return IAPSDKEnum.TaptapDLCIAPSDKInfo;
                case 21:
                    return IAPSDKEnum.BilibiliIAPSDKInfo;
                case 22:
                    return IAPSDKEnum.MeiZuOLIAPSDKInfo;
                case 23:
                    return IAPSDKEnum.VivoOLIAPSDKInfo;
                case 24:
                    return IAPSDKEnum.M4399OLIAPSDKInfo;
                case 25:
                    return IAPSDKEnum.WXPayIAPSDKInfo;
                case 26:
                    return IAPSDKEnum.ToutiaoIAPSDKInfo;
                case 27:
                    return IAPSDKEnum.GuoPanIAPSDKInfo;
                case 28:
                    return IAPSDKEnum.WeGameIAPSDKInfo;
                case 29:
                    return IAPSDKEnum.SteamIAPSDKInfo;
                case 30:
                    return IAPSDKEnum.GoogleIAPSDKInfo;
                case 31:
                    return IAPSDKEnum.StoreKitIAPSDKInfo;
                case 32:
                    return IAPSDKEnum.RocketCNPayIAPSDKInfo;
                default:
                    return null;
            }
        }
    }
    /**
     * Twenty-seven constants with contiguous codes from 0 to 26. Its numbering is independent of
     * IAPSDKEnum and GASDKEnum, so equal codes in different enums do not refer to the same entry.
     */
    public enum LoginSDKEnum {
        DummyLoginSDKInfo(0),
        HuaWeiLoginSDKInfo(1),
        DouYuLoginSDKInfo(2),
        WeChatLoginSDKInfo(3),
        YiJieLoginSDKInfo(4),
        SMSLoginSDKInfo(5),
        MsdkLoginSDKInfo(6),
        DeviceLoginSDKInfo(7),
        FacebookLoginSDKInfo(8),
        YsdkLoginSDKInfo(9),
        OppoOLLoginSDKInfo(10),
        XiaoMiLoginSDKInfo(11),
        UCOLLoginSDKInfo(12),
        BilibiliLoginSDKInfo(13),
        MeiZuOLLoginSDKInfo(14),
        M4399OLLoginSDKInfo(15),
        VivoOLLoginSDKInfo(16),
        ToutiaoLoginSDKInfo(17),
        GoogleLoginSDKInfo(18),
        GuoPanLoginSDKInfo(19),
        WeGameLoginSDKInfo(20),
        SteamLoginSDKInfo(21),
        AppleLoginSDKInfo(22),
        UsernameLoginSDKInfo(23),
        QQLoginSDKInfo(24),
        TapTapLoginSDKInfo(25),
        RocketCNLoginSDKInfo(26);

        private final int value;

        public int getValue() {
            return value;
        }

        private LoginSDKEnum(int value) {
            this.value = value;
        }

        /**
         * fromInteger(26) returns RocketCNLoginSDKInfo, and any int outside 0 to 26 returns null.
         */
        public static LoginSDKEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return LoginSDKEnum.DummyLoginSDKInfo;
                case 1:
                    return LoginSDKEnum.HuaWeiLoginSDKInfo;
                case 2:
                    return LoginSDKEnum.DouYuLoginSDKInfo;
                case 3:
                    return LoginSDKEnum.WeChatLoginSDKInfo;
                case 4:
                    return LoginSDKEnum.YiJieLoginSDKInfo;
                case 5:
                    return LoginSDKEnum.SMSLoginSDKInfo;
                case 6:
                    return LoginSDKEnum.MsdkLoginSDKInfo;
                case 7:
                    return LoginSDKEnum.DeviceLoginSDKInfo;
                case 8:
                    return LoginSDKEnum.FacebookLoginSDKInfo;
                case 9:
                    return LoginSDKEnum.YsdkLoginSDKInfo;
                case 10:
                    return LoginSDKEnum.OppoOLLoginSDKInfo;
                case 11:
                    return LoginSDKEnum.XiaoMiLoginSDKInfo;
                case 12:
                    return LoginSDKEnum.UCOLLoginSDKInfo;
                case 13:
                    return LoginSDKEnum.BilibiliLoginSDKInfo;
                case 14:
                    return LoginSDKEnum.MeiZuOLLoginSDKInfo;
                case 15:
                    return LoginSDKEnum.M4399OLLoginSDKInfo;
                case 16:
                    return LoginSDKEnum.VivoOLLoginSDKInfo;
                case 17:
                    return LoginSDKEnum.ToutiaoLoginSDKInfo;
                case 18:
                    return LoginSDKEnum.GoogleLoginSDKInfo;
                case 19:
                    return LoginSDKEnum.GuoPanLoginSDKInfo;
                case 20:
                    return LoginSDKEnum.WeGameLoginSDKInfo;
                case 21:
                    return LoginSDKEnum.SteamLoginSDKInfo;
                case 22:
                    return LoginSDKEnum.AppleLoginSDKInfo;
                case 23:
                    return LoginSDKEnum.UsernameLoginSDKInfo;
                case 24:
                    return LoginSDKEnum.QQLoginSDKInfo;
                case 25:
                    return LoginSDKEnum.TapTapLoginSDKInfo;
                case 26:
                    return LoginSDKEnum.RocketCNLoginSDKInfo;
                default:
                    return null;
            }
        }
    }
    /**
     * Twenty-one constants with contiguous codes from 0 to 20, with the dummy entry at 0, as in
     * the other SDK enums.
     */
    public enum GASDKEnum {
        DummyGASDKInfo(0),
        GoogleGASDKInfo(1),
        UMengGASDKInfo(2),
        FirebaseGASDKInfo(3),
        AdjustGASDKInfo(4),
        GameGASDKInfo(5),
        CoconutGASDKInfo(6),
        FacebookGASDKInfo(7),
        TDMGASDKInfo(8),
        ToutiaoGASDKInfo(9),
        RangersAppLogGASDKInfo(10),
        TapDBGASDKInfo(11),
        CMTrackGASDKInfo(12),
        TrackingIOGASDKInfo(13),
        BuglyGASDKInfo(14),
        AppsFlyerGASDKInfo(15),
        ThinkingDataGASDKInfo(16),
        RocketCNGASDKInfo(17),
        KwaiGASDKInfo(18),
        HuaweiGASDKInfo(19),
        HarmonyGASDKInfo(20);

        private final int value;

        public int getValue() {
            return value;
        }

        private GASDKEnum(int value) {
            this.value = value;
        }

        /**
         * fromInteger(20) returns HarmonyGASDKInfo, and any int outside 0 to 20 returns null.
         */
        public static GASDKEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return GASDKEnum.DummyGASDKInfo;
                case 1:
                    return GASDKEnum.GoogleGASDKInfo;
                case 2:
                    return GASDKEnum.UMengGASDKInfo;
                case 3:
                    return GASDKEnum.FirebaseGASDKInfo;
                case 4:
                    return GASDKEnum.AdjustGASDKInfo;
                case 5:
                    return GASDKEnum.GameGASDKInfo;
                case 6:
                    return GASDKEnum.CoconutGASDKInfo;
                case 7:
                    return GASDKEnum.FacebookGASDKInfo;
                case 8:
                    return GASDKEnum.TDMGASDKInfo;
                case 9:
                    return GASDKEnum.ToutiaoGASDKInfo;
                case 10:
                    return GASDKEnum.RangersAppLogGASDKInfo;
                case 11:
                    return GASDKEnum.TapDBGASDKInfo;
                case 12:
                    return GASDKEnum.CMTrackGASDKInfo;
                case 13:
                    return GASDKEnum.TrackingIOGASDKInfo;
                case 14:
                    return GASDKEnum.BuglyGASDKInfo;
                case 15:
                    return GASDKEnum.AppsFlyerGASDKInfo;
                case 16:
                    return GASDKEnum.ThinkingDataGASDKInfo;
                case 17:
                    return GASDKEnum.RocketCNGASDKInfo;
                case 18:
                    return GASDKEnum.KwaiGASDKInfo;
                case 19:
                    return GASDKEnum.HuaweiGASDKInfo;
                case 20:
                    return GASDKEnum.HarmonyGASDKInfo;
                default:
                    return null;
            }
        }
    }
    /**
     * Eight categories with codes from 0 to 7, plus Default at -1. A zero-initialized int maps to
     * Login, not Default.
     */
    public enum ProtocolCategory {
        Login(0),
        IAP(1),
        AD(2),
        Analytics(3),
        Social(4),
        Notify(5),
        Supply(6),
        SMS(7),
        Default(-1);

        private final int value;

        public int getValue() {
            return value;
        }

        private ProtocolCategory(int value) {
            this.value = value;
        }

        /**
         * Default is returned only for exactly -1. Any other unlisted int, such as 8 or -2,
         * returns null.
         */
        public static ProtocolCategory fromInteger(int value) {
            switch (value) {
                case 0:
                    return ProtocolCategory.Login;
                case 1:
                    return ProtocolCategory.IAP;
                case 2:
                    return ProtocolCategory.AD;
                case 3:
                    return ProtocolCategory.Analytics;
                case 4:
                    return ProtocolCategory.Social;
                case 5:
                    return ProtocolCategory.Notify;
                case 6:
                    return ProtocolCategory.Supply;
                case 7:
                    return ProtocolCategory.SMS;
                case -1:
                    return ProtocolCategory.Default;
                default:
                    return null;
            }
        }
    }
}
