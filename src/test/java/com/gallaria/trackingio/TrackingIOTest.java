/*
 * Tests the TrackingIO bridge by reading the static fields the Tracking class records: the init
 * flag, app key, channel, pre-init key and a list of events, each event a list starting with its
 * kind. The app config is the one shared with ThinkingDataTest. By default the app is
 * ConsentedApp, which stores the privacy flag before the base application starts, so pre-init
 * happens during app creation and init when the engine starts. One test runs plain
 * CISGameApplication to show that without that flag nothing is initialised or sent.
 */
package com.gallaria.trackingio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISGameApplication;
import com.gallaria.cisframework.CISTestRunner;
import com.gallaria.thinkingdata.ThinkingDataTest;
import com.reyun.tracking.sdk.Tracking;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@CISTestRunner.AppConfig(ThinkingDataTest.CONFIG)
@Config(application = TrackingIOTest.ConsentedApp.class)
public class TrackingIOTest extends AppTest {
    private static final String TIO = "com.gallaria.trackingio";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The app after an earlier launch in which the engine stored the player's consent. */
    public static class ConsentedApp extends CISGameApplication {
        @Override
        public void onCreate() {
            // commit writes the flag synchronously, so it is already stored when the base onCreate
            // reads consent.
            getSharedPreferences("ciscfg", MODE_PRIVATE).edit().putBoolean("CIS_PRIVACY_STATUS", true).commit();
            super.onCreate();
        }
    }

    @Test
    public void initOnTheActivityTakesTheConfigChannel() {
        // A transaction sent before engine.start is not recorded, since the event list is still
        // empty after init.
        engine.send(TIO, "LogTransection", "item", "gems", "transId", "early", "price", 6.0);
        engine.start();
        assertTrue(Tracking.inited);
        assertEquals("reyun-key", Tracking.appKey);
        // With no channel asset present, the channel comes from the config's Channel value.
        assertEquals("config-channel", Tracking.channelId);
        assertTrue(Tracking.events.isEmpty());
    }

    @Test
    @Config(application = CISGameApplication.class)
    public void withoutConsentTheSdkIsNeitherPreInitedNorInited() {
        engine.start();
        engine.send(TIO, "LogTransection", "item", "gems", "transId", "t-1", "price", 6.0);
        assertNull(Tracking.preInitAppKey);
        assertFalse(Tracking.inited);
        assertTrue(Tracking.events.isEmpty());
    }

    /** The channel asset comes from an APK of assets made here, added to the app's assets. */
    @Test
    @Config(application = ConsentedApp.class)
    public void storedConsentPreInitsAndTheChannelAssetComesFirst() throws Exception {
        // Pre-init has already run with the config key during app creation, but full init waits
        // for engine.start.
        assertEquals("reyun-key", Tracking.preInitAppKey);
        assertFalse(Tracking.inited);
        // A zip holding assets/TrackingIOChannel is added as an extra asset path; addAssetPath
        // returns a positive cookie on success. Its text then overrides the config channel.
        File apk = folder.newFile("channel.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/TrackingIOChannel"));
            zip.write("asset-channel".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath()) > 0);
        engine.start();
        assertTrue(Tracking.inited);
        assertEquals("asset-channel", Tracking.channelId);
    }

    @Test
    public void transactionsDefaultTheirPaymentTypeAndCurrency() {
        engine.start();
        engine.send(TIO, "LogTransection", "item", "gems", "transId", "t-1", "sku", "cn", "price", 6.0);
        engine.send(TIO, "LogTransection", "item", "gems", "transId", "t-2", "sku", "cn", "price", 0.99,
                "currencyCode", "USD", "data", Map.of("paymentType", "alipay"));
        // A missing paymentType becomes "CISUnknown" and a missing currency "CNY". The price is
        // recorded as a float, so 6.0 becomes 6.0f, and sku does not appear in the event.
        assertEquals(List.of(List.of("payment", "t-1", "CISUnknown", "CNY", 6.0f),
                List.of("payment", "t-2", "alipay", "USD", 0.99f)), Tracking.events);
    }

    @Test
    public void onlyAdClickOfTheSpecialEventsIsSent() {
        engine.start();
        // Of event types 0, 3 and 2, only type 2 is recorded, as adClick with its platform and ad
        // ID.
        engine.send(TIO, "LogSpecialEvent", "eventType", 0, "data", Map.of());
        engine.send(TIO, "LogSpecialEvent", "eventType", 3, "data", Map.of("adPlatform", "mi", "adID", "b-0"));
        engine.send(TIO, "LogSpecialEvent", "eventType", 2, "data", Map.of("adPlatform", "mi", "adID", "b-1"));
        assertEquals(List.of(List.of("adClick", "mi", "b-1")), Tracking.events);
    }

    @Test
    public void accountRegistrationAndSessionStartAreSent() {
        engine.start();
        engine.send(TIO, "RegisterAccount", "userId", "acc-1");
        engine.send(TIO, "StartSession", "userId", "acc-1");
        assertEquals(List.of(List.of("register", "acc-1"), List.of("login", "acc-1")), Tracking.events);
    }

    @Test
    public void theActivityDestroyExitsTheSdk() {
        engine.start();
        // Drives the main activity through pause, stop and destroy; after destroy the SDK reports
        // itself no longer inited.
        engine.engine.main.pause().stop().destroy();
        assertFalse(Tracking.inited);
    }

    @Test
    public void getSdkIdNamesTrackingIO() {
        assertEquals("TrackingIOGASDKInfo", engine.call(TIO, "GetSDKId", "category", 3).get("id").getAsString());
    }
}
