/*
 * Tests the framework core on the app the test runner starts: SDK creation from a config, activity
 * callbacks reaching the SDKs, message ids on sends and replies, error replies to broken input,
 * deep links and the dev tool, protocol verification and unit-test actions. Tests marked with
 * CISTestRunner.AppConfig start with CONFIG as the app config. Each drives the engine through
 * EngineDriver, where start brings up the activity, send and call post messages, and last and
 * count read what went back to the engine.
 */
package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.gallaria.cisframework.protocol.SocialProtocol;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class BridgeCoreTest extends AppTest {
    /**
     * Three SDK entries: one created with data Key=value, one with instancing false that must not
     * be created, and one that is both early and multi-process.
     */
    private static final String CONFIG = "{\"config\":{\"basic-orientation\":\"Portrait\"},\"sdk\":["
            + "{\"package\":\"com.gallaria.cisframework.BridgeCoreTest$RecordingSDK\",\"instancing\":true,\"data\":{\"Key\":\"value\"}},"
            + "{\"package\":\"com.gallaria.cisframework.BridgeCoreTest$SkippedSDK\",\"instancing\":false},"
            + "{\"package\":\"com.gallaria.cisframework.BridgeCoreTest$EarlySDK\",\"instancing\":true}]}";

    /**
     * Records each callback it receives in order, so a test can compare the sequence with what the
     * activity went through.
     */
    public static class RecordingSDK extends CISCustomSDK {
        final List<String> calls = new ArrayList<>();

        @Override public void onCreate(Application app) { calls.add("onCreate"); }
        @Override public void onActivityCreated(Activity a) { calls.add("onActivityCreated " + a.getClass().getSimpleName()); }
        @Override public void onActivityResumed(Activity a) { calls.add("onActivityResumed"); }
        @Override public void onWindowFocusChanged(Activity a, boolean focus) { calls.add("onWindowFocusChanged " + focus); }
        @Override public void onActivityNewIntent(Activity a, Intent i) { calls.add("onActivityNewIntent " + i.getAction()); }
        @Override public void onBackPressed(Activity a) { calls.add("onBackPressed"); }
        @Override public void onRequestPermissionsResult(Activity a, int code, String[] p, int[] r) { calls.add("onRequestPermissionsResult " + code); }
        @Override public void onActivityResult(Activity a, int code, int result, Intent i) { calls.add("onActivityResult " + code); }
        @Override public void onActivityConfigurationChanged(Activity a, Configuration c) { calls.add("onActivityConfigurationChanged"); }
        @Override public void onActivityRestart(Activity a) { calls.add("onActivityRestart"); }
        @Override public void onActivityDestroyed(Activity a) { calls.add("onActivityDestroyed"); }
    }

    /**
     * Listed with instancing false; since it extends RecordingSDK, sdk() would find it if it were
     * created, which the first test rules out.
     */
    public static class SkippedSDK extends RecordingSDK { }

    /**
     * Implements both the base-context and multi-process interfaces, so the test can check it is
     * created once and gets attachBaseContext before onCreate.
     */
    public static class EarlySDK extends CISCustomSDK implements ICISAttachBaseContext, ICISMutltiProcessSDK {
        final List<String> calls = new ArrayList<>();

        @Override public void attachBaseContext(Application app, Context base) { calls.add("attachBaseContext"); }
        @Override public void onCreate(Application app) { calls.add("onCreate"); }
    }

    /**
     * First created SDK that is a RecordingSDK or subclass, or null when none exists.
     */
    private static RecordingSDK sdk() {
        for (ICIScustomSDK s : CISApplication.getInstance().mSDKs) {
            if (s instanceof RecordingSDK) return (RecordingSDK) s;
        }
        return null;
    }

    @Test
    @CISTestRunner.AppConfig(CONFIG)
    public void configNamesTheSDKsThatAreCreated() {
        // The exact class check tells RecordingSDK apart from its subclass SkippedSDK.
        assertTrue(sdk() != null && sdk().getClass() == RecordingSDK.class);
        for (ICIScustomSDK s : CISApplication.getInstance().mSDKs) assertFalse(s instanceof SkippedSDK);
        // One instance of an early multi-process SDK is created, in attachBaseContext, and started.
        List<ICIScustomSDK> early = new ArrayList<>(CISApplication.getInstance().mSDKs);
        // Keeps only EarlySDK instances to count them.
        early.removeIf(s -> !(s instanceof EarlySDK));
        assertEquals(1, early.size());
        assertEquals(List.of("attachBaseContext", "onCreate"), ((EarlySDK) early.get(0)).calls);
        // Top-level config keys are read by key alone, an SDK's data by its class name and key.
        assertEquals("Portrait", CISApplication.GetConfigData("basic-orientation"));
        assertEquals("value", CISApplication.GetConfigData(RecordingSDK.class.getName(), "Key"));
    }

    @Test
    @CISTestRunner.AppConfig(CONFIG)
    public void appStartsFromTheManifestAndTheActivityReachesTheSDKs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CISGameApplication);
        Activity activity = engine.start();
        assertTrue(activity instanceof CISActivity);
        // basic-orientation Portrait in CONFIG makes the default orientation portrait.
        assertTrue(CISApplication.getIsDefaultPortrait());

        engine.engine.main.newIntent(new Intent("again"));
        activity.onBackPressed();
        activity.onRequestPermissionsResult(7, new String[]{"p"}, new int[]{0});
        engine.engine.main.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // Pause, stop, restart and resume produce onActivityRestart; the later pause, stop and
        // destroy end the activity.
        engine.engine.main.pause().stop().restart().resume().pause().stop().destroy();
        // The second resume after the restart adds further entries, so only this prefix is
        // compared and the destroy is checked with contains.
        List<String> expected = List.of("onCreate", "onActivityCreated CISActivity", "onActivityResumed",
                "onWindowFocusChanged true", "onActivityNewIntent again", "onBackPressed",
                "onRequestPermissionsResult 7", "onActivityConfigurationChanged", "onActivityRestart");
        assertEquals(expected, sdk().calls.subList(0, expected.size()));
        assertTrue(sdk().calls.contains("onActivityDestroyed"));
        // The permission result also reaches the engine as OnRequestPermission with code 7 in its
        // Properties.
        assertEquals(7, engine.last("OnRequestPermission").getAsJsonObject("Properties").get("code").getAsInt());
        assertTrue(engine.last("ActivityOnConfigurationChange") != null);
    }

    @Test
    public void messagesCallsAndRepliesKeepTheirIds() {
        engine.start();
        // send is one-way and call returns the reply; the value set is read back through the
        // native protocol.
        engine.send(NATIVE, "SharedPrefSet", "key", "k", "value", "v");
        assertEquals("v", engine.call(NATIVE, "SharedPrefGet", "key", "k").get("value").getAsString());

        // held keeps the id the first receiver saw in its message context, to answer with later.
        final Long[] held = new Long[1];
        final List<String> second = new ArrayList<>();
        CISApiDispatcher.RegistReceiver("test.later", new CISApiDispatcher.CISApiProtocol() {
            public void processMessage(String method, CISApiDispatcher.CISApiMessage msg) { held[0] = CISApiDispatcher.MsgCtx().MessageId; }
            public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg) { return null; }
        });
        // A second receiver on the same protocol also gets Ask, so registering adds a receiver
        // rather than replacing one.
        CISApiDispatcher.RegistReceiver("test.later", new CISApiDispatcher.CISApiProtocol() {
            public void processMessage(String method, CISApiDispatcher.CISApiMessage msg) { second.add(method); }
            public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg) { return null; }
        });
        // send returns the id it gave the message, the same id the first receiver saw.
        long id = engine.send("test.later", "Ask");
        assertEquals(Long.valueOf(id), held[0]);
        assertEquals(List.of("Ask"), second);
        // Outside of dispatch the message context is null.
        assertNull(CISApiDispatcher.MsgCtx());

        // The marked id applies to one send only: Answer reuses the request's id, while Other gets
        // a new, larger one.
        CISApiDispatcher.SetNextSendMsgId(held[0]);
        CISApiDispatcher.SendMessage(CISApiDispatcher.CISApiMessage.create("test.later", "Answer"));
        CISApiDispatcher.SendMessage(CISApiDispatcher.CISApiMessage.create("test.later", "Other"));
        assertEquals(id, engine.last("Answer").get("MessageId").getAsLong());
        assertTrue(engine.last("Other").get("MessageId").getAsLong() > id);

        // A native receiver returning true keeps the message from the engine, so Keep never
        // arrives while Pass does.
        CISApiDispatcher.RegistNativeReceiver("test.later", (method, msg) -> method.equals("Keep"));
        CISApiDispatcher.SendMessage(CISApiDispatcher.CISApiMessage.create("test.later", "Keep"));
        CISApiDispatcher.SendMessage(CISApiDispatcher.CISApiMessage.create("test.later", "Pass"));
        assertNull(engine.last("Keep"));
        assertTrue(engine.last("Pass") != null);
    }

    @Test
    public void unknownProtocolsAndBrokenLinesAreErrorsAndTheSessionGoesOn() {
        engine.start();
        // A line that isn't JSON and a message for an unregistered protocol each get an error
        // reply, and the later call is still answered.
        assertTrue(engine.engine.line("not json").contains("Error"));
        assertTrue(engine.engine.line(EngineDriver.message("com.nobody", "X", 1)).contains("no receiver"));
        // A JSON array is not a message, so it is refused with false.
        assertFalse(CISApiDispatcher.CISAPIProtocol_Receive("[1]"));
        assertTrue(engine.call(NATIVE, "NativeIsSupport").get("supported").getAsBoolean());
    }

    @Test
    public void devToolLinkTurnsTheDevToolOn() {
        // The devtoolui link's logverb and sdkdbg flags are stored in the ciscfg preferences; the
        // whole URL is also recorded and sent as OnURLQuery.
        String url = "cisjiangnan://devtoolui?logverb=true&sdkdbg=true";
        engine.engine.start(url);
        assertTrue(engine.call(NATIVE, "GetDevToolStatus").get("enable").getAsBoolean());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ciscfg", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("logverb", false) && prefs.getBoolean("sdkdbg", false));
        assertEquals(url, engine.call(NATIVE, "GetURLQueryRecords").getAsJsonArray("urls").get(0).getAsString());
        assertEquals(url, engine.last("OnURLQuery").getAsJsonObject("Properties").get("url").getAsString());
    }

    @Test
    public void otherLinksAreRecordedWithoutTheDevTool() {
        // Any other link is still recorded but leaves the dev tool off.
        engine.engine.start("cisjiangnan://invite?code=7");
        assertFalse(engine.call(NATIVE, "GetDevToolStatus").get("enable").getAsBoolean());
        assertEquals(1, engine.call(NATIVE, "GetURLQueryRecords").getAsJsonArray("urls").size());
    }

    @Test
    public void protocolVerifyAnswersWhetherAProtocolHasAReceiver() {
        engine.start();
        // Registered with the Social category so Verify can list it.
        CISApiDispatcher.RegistReceiver("test.social", new CISProtocolVerify(), new Defines.ProtocolCategory[]{Defines.ProtocolCategory.Social});
        // Verify answers true for a registered protocol, false for an unknown one, and lists the
        // categories given at registration.
        assertTrue(engine.call(CISProtocolVerify.PROTOCOL, "Verify", "protocol", NATIVE).get("result").getAsBoolean());
        assertFalse(engine.call(CISProtocolVerify.PROTOCOL, "Verify", "protocol", "com.nobody").get("result").getAsBoolean());
        JsonObject social = engine.call(CISProtocolVerify.PROTOCOL, "Verify", "protocol", "test.social");
        assertEquals(Defines.ProtocolCategory.Social.getValue(), social.getAsJsonArray("categories").get(0).getAsInt());
    }

    @Test
    public void unitTestActionsAreSentInDevToolModeOnly() {
        engine.start();
        SocialProtocol.InitUnitTest("p");
        CISUnitTest.InitAction("a", "p", "Social");
        // Without dev tool mode, neither call sends a unit-test action.
        assertEquals(0, engine.count("UnitTestEmitAction"));

        engine.engine.start("cisjiangnan://devtoolui");
        SocialProtocol.InitUnitTest("p");
        // In dev tool mode, InitUnitTest for protocol p emits seven actions.
        assertEquals(7, engine.count("UnitTestEmitAction"));
        SocialProtocol.AwakeAction("p", "ShareContentResult_Failed");
        // AwakeAction sets the action's status data to 2 and KillAction to 1; TriggerAction with
        // an error reports success false and the error's detail 5.
        assertEquals(2, status(engine).get("data").getAsInt());
        SocialProtocol.TriggerAction("p", "ShareContentResult_Failed", APIError.create(2, "no", 5));
        JsonObject failed = status(engine);
        assertFalse(failed.get("success").getAsBoolean());
        assertEquals(5, failed.getAsJsonObject("error").get("detail").getAsInt());
        SocialProtocol.KillAction("p", "ShareContentResult_Failed");
        // Actions are named category/protocol/action.
        assertEquals("Social/p/ShareContentResult_Failed", engine.last("UnitTestEmitAction").getAsJsonObject("Properties").get("action").getAsString());
        assertEquals(1, status(engine).get("data").getAsInt());
    }

    /**
     * Status object of the latest UnitTestEmitAction sent to the engine.
     */
    private static JsonObject status(EngineDriver engine) {
        return engine.last("UnitTestEmitAction").getAsJsonObject("Properties").getAsJsonObject("status");
    }
}
