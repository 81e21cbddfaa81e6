/*
 * Tests the ThinkingData bridge by sending engine messages and reading back the SDK's instance map
 * and each instance's recorded events. Every test starts the engine and sends SDKInit_Analytics,
 * which builds one instance per distinct app ID from the class-level config. SetSDKConfig then
 * chooses the release or debug instance and sets the distinct ID and submission flag. LogEvent and
 * first-event messages sent before an instance is chosen are held and later delivered in order.
 * Sessions set the account ID on both instances.
 */
package com.gallaria.thinkingdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISTestRunner;

import org.junit.Test;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;
import cn.thinkingdata.android.ThinkingAnalyticsSDK.AutoTrackEventType;

@CISTestRunner.AppConfig(ThinkingDataTest.CONFIG)
public class ThinkingDataTest extends AppTest {
    /**
     * Public so that TrackingIOTest can run against the same app config; the second entry
     * configures TrackingIO for that class.
     */
    public static final String CONFIG = "{\"config\":{\"basic-orientation\":\"Portrait\"},\"sdk\":["
            + "{\"package\":\"com.gallaria.thinkingdata.CISThinkingData\",\"instancing\":true,\"data\":{\"AppID\":\"td-release\","
            + "\"DebugAppID\":\"td-debug\",\"ServerURL\":\"https://td.example.com\",\"AutoTrack\":\"true\",\"EnableAFSharing\":\"true\"}},"
            + "{\"package\":\"com.gallaria.trackingio.CISTrackingIO\",\"instancing\":true,\"data\":{\"AppKey\":\"reyun-key\",\"Channel\":\"config-channel\"}}]}";
    private static final String TD = "com.gallaria.thinkingdata";

    /**
     * Looks the instance up by app ID in the SDK's map, so it yields null before init has run or
     * for an ID with no instance, and names would then throw.
     */
    private static ThinkingAnalyticsSDK td(String appId) {
        return ThinkingAnalyticsSDK.instances.get(appId);
    }

    private static List<String> names(String appId) {
        return td(appId).events.stream().map(e -> e.name).collect(Collectors.toList());
    }

    private void init() {
        engine.start();
        // The engine has to be started before this message, because SDKInit_Analytics is what
        // creates the instances that td and names read.
        engine.send(TD, "SDKInit_Analytics", "data", Map.of(), "category", 3);
    }

    private void event(String name, Map<String, String> data) {
        engine.send(TD, "LogEvent", "name", name, "data", data);
    }

    private void config(String... pairs) {
        Map<String, String> config = new java.util.HashMap<>();
        // Arguments are taken as key and value in turn; an odd count runs past the array end on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) config.put(pairs[i], pairs[i + 1]);
        engine.send(TD, "SetSDKConfig", "config", config);
    }

    @Test
    public void sdkInitBuildsTheReleaseAndTheDebugInstance() {
        // Sent before init, yet both instances still come up with this distinct ID, so a
        // TrackingId is kept until the instances exist.
        config("TrackingId", "player-9");
        init();
        ThinkingAnalyticsSDK release = td("td-release"), debug = td("td-debug");
        assertEquals(2, ThinkingAnalyticsSDK.instances.size());
        assertEquals("https://td.example.com", release.config.serverUrl);
        assertEquals(TDConfig.ModeEnum.NORMAL, release.config.mode);
        assertEquals(TDConfig.ModeEnum.DEBUG, debug.config.mode);
        assertEquals("player-9", release.distinctId);
        assertEquals("player-9", debug.distinctId);
        // The asserts below expect auto tracking only on the debug instance and the same sharing
        // set on both.
        assertTrue(release.autoTrack.isEmpty());
        assertEquals(EnumSet.allOf(AutoTrackEventType.class), debug.autoTrack);
        assertEquals(Set.of(1), release.thirdPartySharing);
        assertEquals(Set.of(1), debug.thirdPartySharing);
    }

    @Test
    @CISTestRunner.AppConfig("{\"config\":{},\"sdk\":[{\"package\":\"com.gallaria.thinkingdata.CISThinkingData\",\"instancing\":true,"
            + "\"data\":{\"AppID\":\"td-release\",\"DebugAppID\":\"td-release\",\"AutoTrack\":\"true\"}}]}")
    public void aDebugAppIdLikeTheAppIdMakesNoDebugInstance() {
        // Here the data has no ServerURL or EnableAFSharing, and the single instance gets every
        // auto-track type and an empty sharing set.
        init();
        assertEquals(Set.of("td-release"), ThinkingAnalyticsSDK.instances.keySet());
        assertEquals(EnumSet.allOf(AutoTrackEventType.class), td("td-release").autoTrack);
        assertTrue(td("td-release").thirdPartySharing.isEmpty());
    }

    @Test
    public void eventsWaitForAnInstanceAndKeepTheirTime() {
        init();
        long before = new Date().getTime();
        event("level_up", Map.of("level", "3", "timestamp", "1700000000"));
        event("open", Map.of("from", "icon"));
        long after = new Date().getTime();
        // With no UseDebugApp choice yet, neither instance receives anything, and the events stay
        // queued.
        assertTrue(td("td-release").events.isEmpty() && td("td-debug").events.isEmpty());

        // Choosing the release app flushes the queue into it in send order. The timestamp field is
        // read in seconds, so 1700000000 becomes 1700000000000 ms, and its zone is GMT.
        config("UseDebugApp", "False", "TrackingId", "player-9");
        List<ThinkingAnalyticsSDK.Event> sent = td("td-release").events;
        assertEquals(List.of("level_up", "open"), names("td-release"));
        assertEquals("3", sent.get(0).properties.optString("level"));
        assertEquals(1700000000000L, sent.get(0).time.getTime());
        assertEquals("GMT", sent.get(0).timeZone.getID());
        long time = sent.get(1).time.getTime();
        // An event without a timestamp carries the time it was logged, not the time it was
        // flushed, so it must fall between before and after.
        assertTrue(before <= time && time <= after);
        assertEquals("player-9", sent.get(1).distinctId);

        // Later events go only to the debug instance, and the release list keeps its two entries.
        config("UseDebugApp", "True");
        event("close", Map.of());
        assertEquals(List.of("close"), names("td-debug"));
        assertEquals(2, sent.size());
    }

    @Test
    public void submitDataOtherThanTrueDropsEvents() {
        init();
        event("cached", Map.of());
        // A lowercase "true" does not count as true: submission is turned off, the flag is stored
        // as false in shared preferences, and the queued "cached" event is dropped as well.
        config("SubmitData", "true", "UseDebugApp", "True");
        event("dropped", Map.of());
        assertTrue(td("td-debug").events.isEmpty());
        assertFalse(CISApplication.getSharedPrefernce().getBoolean("cis.thinkingdata.submit", true));

        // Only the exact string "True" turns submission back on.
        config("SubmitData", "True");
        event("sent", Map.of());
        assertEquals(List.of("sent"), names("td-debug"));
    }

    @Test
    public void firstEventsAreSentOncePerKeyOrCheckId() {
        init();
        // Of the two install events queued before an app is chosen, only the first is delivered,
        // with its own timestamp. The third install is also dropped.
        engine.send(TD, "LogFirstEvent", "firstEventKey", "install", "extra", Map.of("timestamp", "1700000000"));
        engine.send(TD, "LogFirstEvent", "firstEventKey", "install", "extra", Map.of());
        config("UseDebugApp", "False");
        engine.send(TD, "LogFirstEvent", "firstEventKey", "install", "extra", Map.of());
        // A repeated check ID is sent once, while a new check ID under the same key is sent again.
        for (String checkId : new String[]{"c1", "c1", "c2"}) {
            engine.send(TD, "LogFirstEventWithCheckId", "firstEventKey", "pay", "firstCheckId", checkId, "extra", Map.of());
        }
        List<ThinkingAnalyticsSDK.Event> sent = td("td-release").events;
        assertEquals(List.of("install", "pay", "pay"), names("td-release"));
        assertEquals(1700000000000L, sent.get(0).time.getTime());
        assertEquals("c1", sent.get(1).firstCheckId);
        assertEquals("c2", sent.get(2).firstCheckId);
    }

    @Test
    public void sessionsLogInAndOutOfBothInstances() {
        init();
        config("UseDebugApp", "False");
        // StartSession logs the account into both instances, not only the chosen one. EndSession
        // logs both out, so later events carry no account.
        engine.send(TD, "StartSession", "userId", "acc-1");
        assertEquals("acc-1", td("td-debug").accountId);
        event("in", Map.of());
        engine.send(TD, "EndSession", "userId", "acc-1");
        event("out", Map.of());
        List<ThinkingAnalyticsSDK.Event> sent = td("td-release").events;
        assertEquals("acc-1", sent.get(0).accountId);
        assertNull(sent.get(1).accountId);
        assertNull(td("td-debug").accountId);
    }

    @Test
    public void getSdkIdNamesThinkingData() {
        // The call returns a JSON object whose "id" member names the SDK.
        assertEquals("ThinkingDataGASDKInfo", engine.call(TD, "GetSDKId", "category", 3).get("id").getAsString());
    }
}
