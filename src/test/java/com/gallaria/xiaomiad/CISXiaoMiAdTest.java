/*
 * Robolectric tests of the ad module that CONFIG registers, driven through the engine bridge by
 * the messages it receives and the ones it sends back. The helpers build on each other: init
 * starts the app and inits the ad category, show sends ShowVideoAd as a call with a fixed
 * MessageId and returns the reply's result, and finish plays the player's return and reads the
 * newest OnVideoAdFinish. The engine must be started before any send, and the module answers load,
 * ready and show only after SDKInit_AD with the ad category.
 */
package com.gallaria.xiaomiad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISTestRunner;
import com.gallaria.cisframework.EngineDriver;
import com.gallaria.engine.Engine;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@CISTestRunner.AppConfig(CISXiaoMiAdTest.CONFIG)
public class CISXiaoMiAdTest extends AppTest {
    /**
     * The vertical placement id is the pid expected while the app is in portrait, and the
     * horizontal one is expected after a landscape rotation.
     */
    static final String CONFIG = "{\"config\":{\"basic-orientation\":\"Portrait\"},\"sdk\":[{\"package\":"
            + "\"com.gallaria.xiaomiad.CISXiaoMiAd\",\"instancing\":true,\"data\":{\"AppID\":\"2882303761\","
            + "\"VerticalPlacementId\":\"vert-pid\",\"HorizontalPlacementId\":\"hori-pid\"}}]}";
    private static final String AD = "com.gallaria.xiaomiad";
    /**
     * SDKInit_AD with any other category, such as 0, gets no SDKInitResult, as the first test
     * checks.
     */
    private static final int AD_CATEGORY = 2;

    private void init() {
        engine.start();
        engine.send(AD, "SDKInit_AD", "category", AD_CATEGORY);
    }

    /** ShowVideoAd as a call with a known MessageId; returns the reply's result. */
    private JsonObject show(long id) {
        JsonObject msg = JsonParser.parseString(EngineDriver.message(AD, "ShowVideoAd", id)).getAsJsonObject();
        // Without "Call": true, Engine.line would dispatch the line as a plain message and return
        // null instead of the reply.
        msg.addProperty("Call", true);
        JsonObject reply = JsonParser.parseString(engine.engine.line(msg.toString())).getAsJsonObject();
        // The reply carries the MessageId of the call it answers.
        assertEquals(id, reply.get("MessageId").getAsLong());
        return reply.getAsJsonObject("Properties").getAsJsonObject("result");
    }

    /** The player comes back from the ad: the finish result follows a second after the resume. */
    private JsonObject finish() {
        // Engine.idle advances the main looper by one second. Without it the delayed finish would
        // not have run yet, and last would return null or an earlier finish.
        engine.engine.main.pause().resume();
        Engine.idle();
        return engine.last("OnVideoAdFinish");
    }

    @Test
    public void initSucceedsAndLoadsTheFirstAdOnlyForTheAdCategory() {
        engine.start();
        // An init for category 0 is ignored rather than failed: no SDKInitResult at all.
        engine.send(AD, "SDKInit_AD", "category", 0);
        assertEquals(0, engine.count("SDKInitResult"));

        engine.send(AD, "SDKInit_AD", "category", AD_CATEGORY);
        JsonObject init = engine.last("SDKInitResult");
        assertEquals("com.gallaria.ad", init.get("Protocol").getAsString());
        assertTrue(init.getAsJsonObject("Properties").get("success").getAsBoolean());
        assertEquals("XiaoMiAdSDKInfo", init.getAsJsonObject("Properties").get("sdkId").getAsString());
        JsonObject load = engine.last("OnVideoAdLoad").getAsJsonObject("Properties").getAsJsonObject("result");
        assertTrue(load.get("success").getAsBoolean());
        JsonObject data = load.getAsJsonObject("data");
        // The load after init reports phase 0, while a finished show reports phase 2.
        assertEquals(0, data.get("phase").getAsInt());
        assertEquals("XiaoMiAds", data.get("network").getAsString());
        assertEquals(AD, data.get("protocol").getAsString());
    }

    @Test
    @CISTestRunner.AppConfig("{\"config\":{},\"sdk\":[{\"package\":\"com.gallaria.xiaomiad.CISXiaoMiAd\","
            + "\"instancing\":true,\"data\":{\"VerticalPlacementId\":\"vert-pid\"}}]}")
    public void initWithoutAnAppIdFails() {
        init();
        // Without AppID the init reports failure, and no load is attempted.
        assertFalse(engine.last("SDKInitResult").getAsJsonObject("Properties").get("success").getAsBoolean());
        assertEquals(0, engine.count("OnVideoAdLoad"));
    }

    @Test
    public void videoAdIsReadyOnceLoaded() {
        engine.start();
        // Before init the module reports not ready. After init it is ready at once, because each
        // send idles the looper for a second.
        assertFalse(engine.call(AD, "IsVideoAdReady").get("ready").getAsBoolean());
        engine.send(AD, "SDKInit_AD", "category", AD_CATEGORY);
        assertTrue(engine.call(AD, "IsVideoAdReady").get("ready").getAsBoolean());
    }

    @Test
    public void showVideoAdRepliesThenReportsShowAndFinish() {
        engine.start();
        JsonObject refused = show(40);
        assertFalse(refused.get("success").getAsBoolean());
        // A show before init is refused with detail -3, and a show of a spent ad with -4.
        assertEquals(-3, refused.getAsJsonObject("error").get("detail").getAsLong());

        engine.send(AD, "SDKInit_AD", "category", AD_CATEGORY);
        JsonObject ret = show(41);
        assertTrue(ret.get("success").getAsBoolean());
        assertEquals(AD, ret.getAsJsonObject("data").get("protocol").getAsString());
        assertEquals(1, engine.count("OnVideoAdShow"));
        JsonObject shown = engine.last("OnVideoAdShow");
        assertEquals(41, shown.get("MessageId").getAsLong());
        // The pid is the vertical placement because CONFIG fixes the orientation to portrait.
        assertEquals("vert-pid", shown.getAsJsonObject("Properties").getAsJsonObject("data").get("pid").getAsString());
        // The finish arrives only once the player comes back to the app.
        assertNull(engine.last("OnVideoAdFinish"));

        JsonObject finish = finish();
        assertEquals(41, finish.get("MessageId").getAsLong());
        JsonObject result = finish.getAsJsonObject("Properties").getAsJsonObject("result");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals(2, result.getAsJsonObject("data").get("phase").getAsInt());
        assertEquals("vert-pid", result.getAsJsonObject("data").get("pid").getAsString());

        // The shown ad is spent: not ready, and a show before the next load is refused at once.
        assertFalse(engine.call(AD, "IsVideoAdReady").get("ready").getAsBoolean());
        JsonObject spent = show(42);
        assertFalse(spent.get("success").getAsBoolean());
        assertEquals(-4, spent.getAsJsonObject("error").get("detail").getAsLong());
        // A refused show sends no finish of its own: the newest OnVideoAdFinish still carries 41.
        assertEquals(41, finish().get("MessageId").getAsLong());
        engine.send(AD, "LoadVideoAd");
        assertTrue(show(43).get("success").getAsBoolean());
        // The count of 2 shows that the refused show(42) sent no OnVideoAdShow.
        assertEquals(2, engine.count("OnVideoAdShow"));
    }

    @Test
    public void anAdThatFailsToShowFinishesWithItsError() {
        init();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31)); // the loaded ad has expired
        // The reply is not checked here: the failure comes later, as an OnVideoAdFinish for this
        // MessageId.
        show(51);
        assertEquals(0, engine.count("OnVideoAdShow"));
        JsonObject finish = finish();
        assertEquals(51, finish.get("MessageId").getAsLong());
        JsonObject result = finish.getAsJsonObject("Properties").getAsJsonObject("result");
        assertFalse(result.get("success").getAsBoolean());
        assertEquals(-10006, result.getAsJsonObject("error").get("code").getAsInt());
        assertEquals("ad expired", result.getAsJsonObject("error").get("msg").getAsString());
    }

    @Test
    public void aLandscapeRotationMakesTheNextLoadUseTheHorizontalPlacement() {
        init();
        RuntimeEnvironment.setQualifiers("+land");
        // The test hands the new configuration to the application itself, so the module sees the
        // rotation.
        RuntimeEnvironment.getApplication().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // The ad loaded at init used the vertical placement. Only this reload after the rotation
        // picks the horizontal one.
        engine.send(AD, "LoadVideoAd");
        show(60);
        assertEquals("hori-pid", engine.last("OnVideoAdShow").getAsJsonObject("Properties").getAsJsonObject("data").get("pid").getAsString());
    }

    @Test
    public void getSDKIdNamesTheSDK() {
        engine.start();
        // GetSDKId answers right after start, without SDKInit_AD.
        assertEquals("XiaoMiAdSDKInfo", engine.call(AD, "GetSDKId", "category", AD_CATEGORY).get("id").getAsString());
    }
}
