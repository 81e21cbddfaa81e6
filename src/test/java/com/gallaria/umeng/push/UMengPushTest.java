/*
 * Robolectric tests for the push module. All but the last test start the engine, drive the module
 * with protocol messages through engine.send or engine.call, and check the messages it sends back.
 * They also check what is recorded in MiPushRegistar.registered, in UTrack.aliases and in the
 * notification manager. The private helpers follow one pattern: send a request, keep the id that
 * send returns, then read engine.last for the reply and check that its MessageId matches. Tag,
 * account and notice calls come after init; two tests instead check what start alone does, with
 * and without stored consent.
 */
package com.gallaria.umeng.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.CISGameApplication;
import com.gallaria.cisframework.CISTestRunner;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.NotifyProtocol;
import com.gallaria.engine.Engine;
import com.google.gson.JsonObject;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import org.android.agoo.xiaomi.MiPushRegistar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The module gets an app key, a secret, a channel and two MiPush values; after registration the
 * tests expect MiPushRegistar.registered to hold XIAOMI_APPID and XIAOMI_APPKEY joined by a slash.
 */
@CISTestRunner.AppConfig("{\"config\":{\"basic-orientation\":\"Portrait\"},\"sdk\":[{\"package\":\"com.gallaria.umeng.push.CISUMengPush\","
        + "\"instancing\":true,\"data\":{\"AppKey\":\"5f1e2d3c4b5a\",\"Secret\":\"s3cr3t\",\"Channel\":\"mi\","
        + "\"XIAOMI_APPID\":\"2882303761\",\"XIAOMI_APPKEY\":\"5551234\"}}]}")
public class UMengPushTest extends AppTest {
    /**
     * Protocol name that every request in this class is addressed to.
     */
    private static final String PUSH = "com.gallaria.umeng.push";
    /**
     * Notice body whose title, text and extra the tests expect back as title, content and a
     * customContent string.
     */
    private static final String NOTICE = "{\"title\":\"Sale\",\"text\":\"Today only\",\"extra\":{\"page\":\"shop\"}}";

    /** Consent stored by an earlier run: the preference is there before the app's onCreate. */
    public static class ConsentGiven extends CISGameApplication {
        @Override
        public void onCreate() {
            // The flag is written with commit before super.onCreate, so it is already readable
            // while the framework starts and the module can init without an SDKInit_Notify
            // request.
            getSharedPreferences("ciscfg", MODE_PRIVATE).edit().putBoolean("CIS_PRIVACY_STATUS", true).commit();
            super.onCreate();
        }
    }

    /**
     * Starts the engine, then asks the module to init under the Notify category; tests that use
     * this expect a token and a successful SDKInitResult afterwards.
     */
    private void init() {
        engine.start();
        engine.send(PUSH, "SDKInit_Notify", "category", Defines.ProtocolCategory.Notify.getValue());
    }

    /**
     * Synchronous call; the tests expect an empty string until the push SDK has registered.
     */
    private String token() {
        return engine.call(PUSH, "NotifyGetToken").get("token").getAsString();
    }

    /** The properties of the last message sent with this method, which must answer request id. */
    private JsonObject answer(String method, long id) {
        JsonObject msg = engine.last(method);
        // Checking the protocol and the message id makes a stale reply to an earlier request fail
        // the test instead of passing by chance.
        assertEquals(NotifyProtocol.PROTOCOL, msg.get("Protocol").getAsString());
        assertEquals(id, msg.get("MessageId").getAsLong());
        return msg.getAsJsonObject("Properties");
    }

    private JsonObject notice(String method) {
        // Success is asserted before data is read, so a failed delivery is not mistaken for a
        // notice with empty data.
        JsonObject result = engine.last(method).getAsJsonObject("Properties").getAsJsonObject("result");
        assertTrue(result.get("success").getAsBoolean());
        return result.getAsJsonObject("data");
    }

    private static Intent tapped() {
        // Built the way the push SDK hands a tapped notice to the entry activity, carrying the
        // NOTICE body under EXTRA_BODY.
        return new Intent().putExtra(PushAgent.EXTRA_BODY, NOTICE);
    }

    @Test
    public void withoutConsentInitRegistersOnceOnRequest() {
        // Without stored consent, start alone must register nothing and leave the token empty.
        engine.start();
        assertEquals("", token());
        assertTrue(MiPushRegistar.registered.isEmpty());

        init();
        JsonObject result = engine.last("SDKInitResult").getAsJsonObject("Properties");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("UMengNotificationSDKInfo", result.get("sdkId").getAsString());
        assertFalse(token().isEmpty());
        assertEquals(List.of("2882303761/5551234"), MiPushRegistar.registered);

        // A second init request is answered again, giving two SDKInitResult messages, but it must
        // not register a second time or change the token.
        String token = token();
        engine.send(PUSH, "SDKInit_Notify", "category", Defines.ProtocolCategory.Notify.getValue());
        assertEquals(2, engine.count("SDKInitResult"));
        assertEquals(1, MiPushRegistar.registered.size());
        assertEquals(token, token());
    }

    @Test
    @Config(application = ConsentGiven.class)
    public void storedConsentInitsAtStart() {
        // With consent already stored, the module inits during start: a token and one registration
        // exist, yet no SDKInitResult is sent because nobody asked for one.
        engine.start();
        assertFalse(token().isEmpty());
        assertEquals(List.of("2882303761/5551234"), MiPushRegistar.registered);
        assertEquals(0, engine.count("SDKInitResult"));

        // A later request still gets a successful answer without a second registration.
        engine.send(PUSH, "SDKInit_Notify", "category", Defines.ProtocolCategory.Notify.getValue());
        assertTrue(engine.last("SDKInitResult").getAsJsonObject("Properties").get("success").getAsBoolean());
        assertEquals(1, MiPushRegistar.registered.size());
    }

    @Test
    public void tagsAreAddedDeletedAndListedInAnswerToTheirRequests() {
        init();
        // send returns the message id that the matching OnNotifyReturnMessage must carry.
        long add = engine.send(PUSH, "NotifyAddTags", "tags", List.of("vip", "beta"));
        JsonObject added = answer("OnNotifyReturnMessage", add);
        assertEquals("AddTags", added.get("method").getAsString());
        assertTrue(added.getAsJsonObject("result").get("success").getAsBoolean());

        long delete = engine.send(PUSH, "NotifyDeleteTags", "tags", List.of("beta"));
        assertEquals("DeleteTags", answer("OnNotifyReturnMessage", delete).get("method").getAsString());

        // After adding vip and beta and then deleting beta, the listed tags must be exactly vip.
        long get = engine.send(PUSH, "NotifyGetTags");
        JsonObject tags = answer("OnNotifyGetTags", get).getAsJsonObject("result");
        assertEquals("[\"vip\"]", tags.get("data").toString());
    }

    @Test
    public void aRefusedTagAnswersOperateFailedWithTheServersCode() {
        init();
        // An empty tag is expected to be refused; the reply carries OperateFailed as its code and
        // the server's own nonzero code as detail.
        long add = engine.send(PUSH, "NotifyAddTags", "tags", List.of(""));
        JsonObject result = answer("OnNotifyReturnMessage", add).getAsJsonObject("result");
        assertFalse(result.get("success").getAsBoolean());
        JsonObject error = result.getAsJsonObject("error");
        assertEquals(NotifyProtocol.CISNotifyRetCode.OperateFailed.getValue(), error.get("code").getAsInt());
        assertNotEquals(0, error.get("detail").getAsLong());
    }

    @Test
    public void accountsBindTheFirstEntryAsTypeAndAlias() {
        init();
        // The first map entry is bound with its key as the alias type and its value as the alias.
        long set = engine.send(PUSH, "NotifySetAccounts", "accounts", Map.of("uid", "123"));
        JsonObject answer = answer("OnNotifyReturnMessage", set);
        assertEquals("SetAccounts", answer.get("method").getAsString());
        assertTrue(answer.getAsJsonObject("result").get("success").getAsBoolean());
        engine.send(PUSH, "NotifyAddAccounts", "accounts", Map.of("uid", "456"));
        long del = engine.send(PUSH, "NotifyDelAccounts", "accounts", Map.of("uid", "123"));
        assertEquals("DelAccounts", answer("OnNotifyReturnMessage", del).get("method").getAsString());
        // After setting 123, adding 456 and deleting 123, the aliases recorded for this device
        // token hold only 456 under uid.
        assertEquals(Map.of("uid", Set.of("456")), UTrack.aliases.get(token()));

        // An empty accounts map has no first entry to bind, and the test expects no reply at all,
        // so the reply count is unchanged.
        int answers = engine.count("OnNotifyReturnMessage");
        engine.send(PUSH, "NotifySetAccounts", "accounts", Map.of());
        assertEquals(answers, engine.count("OnNotifyReturnMessage"));
    }

    @Test
    public void anArrivingNoticeAndItsTapReachTheEngine() throws Exception {
        init();
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package, as the push SDK delivers an arriving
        // message; Engine.idle lets the posted work run before the check.
        app.sendBroadcast(new Intent(PushAgent.ACTION_MESSAGE).setPackage(app.getPackageName()).putExtra(PushAgent.EXTRA_BODY, NOTICE));
        Engine.idle();
        JsonObject received = notice("OnNotifyReceived");
        assertEquals("Sale", received.get("title").getAsString());
        assertEquals("Today only", received.get("content").getAsString());
        assertEquals("{\"page\":\"shop\"}", received.get("customContent").getAsString());
        // Arrival alone must not count as a tap.
        assertEquals(0, engine.count("OnNotifyReceivedClick"));

        // Sending the content intent of the first shown notification plays the user's tap on it.
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
        Engine.idle();
        assertEquals("Sale", notice("OnNotifyReceivedClick").get("title").getAsString());
    }

    @Test
    public void aTapBeforeInitIsKeptUntilFetchedOnce() {
        engine.start();
        // The entry activity gets a tap while the module is not yet inited, and init alone must
        // not forward it.
        Robolectric.buildActivity(UmengPushEntryActivity.class, tapped()).setup();
        init();
        assertEquals(0, engine.count("OnNotifyReceivedClick"));

        // FetchCacheMsg hands the kept tap over once; a second fetch finds nothing, so the click
        // count stays at one.
        engine.send(PUSH, "FetchCacheMsg");
        assertEquals("Sale", notice("OnNotifyReceivedClick").get("title").getAsString());
        engine.send(PUSH, "FetchCacheMsg");
        assertEquals(1, engine.count("OnNotifyReceivedClick"));
    }

    @Test
    public void theEntryActivityHandsOnTheTapOpensTheGameAndFinishes() {
        init();
        Activity entry = Robolectric.buildActivity(UmengPushEntryActivity.class, tapped()).setup().get();
        // The entry starts the game's CISActivity and finishes itself; since the module is already
        // inited, the tap reaches the engine at once.
        assertEquals(CISActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
        assertEquals("Today only", notice("OnNotifyReceivedClick").get("content").getAsString());
    }

    @Test
    public void getSDKIdAnswersForTheNotifyCategoryOnly() {
        assertEquals("UMengNotificationSDKInfo",
                engine.call(PUSH, "GetSDKId", "category", Defines.ProtocolCategory.Notify.getValue()).get("id").getAsString());
        // A raw call line with the Social category instead of Notify; the engine's output for it
        // is expected to say that no reply came.
        String other = "{\"Call\":true,\"Protocol\":\"" + PUSH + "\",\"Method\":\"GetSDKId\",\"MessageId\":9,\"Properties\":{\"category\":"
                + Defines.ProtocolCategory.Social.getValue() + "}}";
        assertTrue(engine.engine.line(other).contains("no reply"));
    }
}
