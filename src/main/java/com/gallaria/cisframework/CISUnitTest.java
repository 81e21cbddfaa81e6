/*
 * Reports the steps of a test action to the engine as statuses. Init gives Inited, Awake gives
 * Pending, Trigger gives Touched (sent as an error when one is passed), and Kill gives UnTouched.
 * Every report goes through Emit, which joins the action name and drops the report when nativeImpl
 * is null.
 */
package com.gallaria.cisframework;

/**
 * Dev-tool unit-test actions: in dev-tool mode each state change of an action goes to the engine
 * as UnitTestEmitAction, named category/protocol/action. Outside dev-tool mode nothing is sent.
 */
public class CISUnitTest {
    private static final String TAG = "CISUnitTest";

    public static void Init() {
        // Only logs whether dev-tool mode is on; it sets up nothing that the other methods rely
        // on.
        CISApplication.LogD(TAG, "unit test actions " + (CISApplication.getIsDevTool() ? "on" : "off"));
    }

    public static void InitAction(String action, String protocol, String category) {
        Emit(action, protocol, category, APIResult.Success(Defines.CISNativeUnitTestStatus.Inited));
    }

    public static void AwakeAction(String action, String protocol, String category) {
        Emit(action, protocol, category, APIResult.Success(Defines.CISNativeUnitTestStatus.Pending));
    }

    /**
     * Sends two reports in this order: Inited, then Pending.
     */
    public static void InitAndAwakeAction(String action, String protocol, String category) {
        InitAction(action, protocol, category);
        AwakeAction(action, protocol, category);
    }

    public static void TriggerAction(String action, String protocol, String category) {
        TriggerAction(action, protocol, category, null);
    }

    /**
     * With an error the action is touched and failed.
     */
    public static void TriggerAction(String action, String protocol, String category, APIError error) {
        APIResult<Defines.CISNativeUnitTestStatus> status = APIResult.Success(Defines.CISNativeUnitTestStatus.Touched);
        if (error != null) {
            // Error leaves success false, yet data still carries Touched, so the engine sees that
            // the action was reached and failed with the given code, message and detail.
            status = APIResult.Error(error.code, error.msg, error.detail, Defines.CISNativeUnitTestStatus.Touched);
        }
        Emit(action, protocol, category, status);
    }

    public static void KillAction(String action, String protocol, String category) {
        Emit(action, protocol, category, APIResult.Success(Defines.CISNativeUnitTestStatus.UnTouched));
    }

    private static void Emit(String action, String protocol, String category, APIResult<Defines.CISNativeUnitTestStatus> status) {
        if (!CISApplication.getIsDevTool() || CISApplication.nativeImpl == null) return;
        // For example, action "show", protocol "com.gallaria.ad" and category "ad" give the name
        // "ad/com.gallaria.ad/show".
        CISApplication.nativeImpl.Send_UnitTestEmitAction(category + "/" + protocol + "/" + action, status);
    }
}
