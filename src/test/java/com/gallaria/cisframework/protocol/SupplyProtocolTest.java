package com.gallaria.cisframework.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.WindowManager;

import com.gallaria.cisframework.AppTest;
import com.gallaria.cisframework.CISProtocolVerify;
import com.gallaria.cisframework.CISTestRunner;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.EngineDriver;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Portrait orientation and three instanced SDKs with empty data; CISTestRunner hands this JSON to
 * the app in place of its CISFrameworkData asset.
 */
@CISTestRunner.AppConfig("{\"config\":{\"basic-orientation\":\"Portrait\"},\"sdk\":["
        + "{\"package\":\"com.gallaria.screenfit.CISScreenFit\",\"instancing\":true,\"data\":{}},"
        + "{\"package\":\"com.gallaria.location.CISLocation\",\"instancing\":true,\"data\":{}},"
        + "{\"package\":\"com.gallaria.msa.androidids.CISMSAAndroidIds\",\"instancing\":true,\"data\":{}}]}")
public class SupplyProtocolTest extends AppTest {
    /**
     * These are the Protocol values of the messages, the same strings as the packages of the three
     * SDK classes in the config.
     */
    private static final String FIT = "com.gallaria.screenfit", LOC = "com.gallaria.location", MSA = "com.gallaria.msa.androidids";
    /**
     * The numeric Supply category, sent with SDKInit_Supply and GetSDKId and expected first in
     * each protocol's Verify categories.
     */
    private static final int SUPPLY = Defines.ProtocolCategory.Supply.getValue();

    /**
     * CISLocation makes a new Geocoder for each request, and Robolectric's ShadowGeocoder holds its
     * addresses per Geocoder: every Geocoder of the app asks the one ShadowGeocoder the test sets up.
     */
    @Implements(Geocoder.class)
    public static class ShadowAppGeocoder {
        /**
         * Built with new rather than found through shadowOf, so it belongs to no Geocoder; tests
         * give it addresses with setFromLocation, and every app Geocoder reads them here.
         */
        static final ShadowGeocoder robolectric = new ShadowGeocoder();

        @Implementation
        @SuppressWarnings("unchecked")
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws Exception {
            // The shadow's getFromLocation can't be called from this class directly, so it is
            // looked up and forced accessible by reflection on each request.
            Method answer = ShadowGeocoder.class.getDeclaredMethod("getFromLocation", double.class, double.class, int.class);
            answer.setAccessible(true);
            try {
                return (List<Address>) answer.invoke(robolectric, latitude, longitude, max);
            } catch (InvocationTargetException e) {
                // Rethrows the shadow's own failure instead of the reflection wrapper, so the
                // app's error handling sees the same exception a direct call would raise.
                throw (Exception) e.getCause();
            }
        }
    }

    @Test
    public void screenFitSetsAndReportsFullScreenOnTheActivity() {
        Activity activity = engine.start();
        // SDKInit_Supply gets no call reply; its outcome arrives as a separate SDKInitResult
        // message, read with last.
        engine.send(FIT, "SDKInit_Supply", "category", SUPPLY);
        JsonObject init = engine.last("SDKInitResult").getAsJsonObject("Properties");
        assertEquals("AndroidScreenFitSupplementarySDKInfo", init.get("sdkId").getAsString());
        assertTrue(init.get("success").getAsBoolean());

        // The app reports full screen right after init, before any set.
        assertTrue(fullScreen());
        engine.send(FIT, "ScreenFit_SetFullScreen", "bFullScreen", false);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Leaving full screen also sets the window to never lay out into the display cutout.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, lp.layoutInDisplayCutoutMode);
        assertFalse(fullScreen());
        engine.send(FIT, "ScreenFit_SetFullScreen", "bFullScreen", true);
        assertTrue(fullScreen());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        Resources res = activity.getResources();
        // The expected height comes from the platform's status_bar_height dimen, the same resource
        // the SDK is checked against.
        int status = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        // A positive height keeps the next assertion from passing on two zeros.
        assertTrue(status > 0);
        assertEquals(status, engine.call(FIT, "ScreenFit_GetStatusHeight").get("height").getAsInt());
        // With no cutout on the display, the notch height is 0.
        assertEquals(0, engine.call(FIT, "ScreenFit_GetNotchHeight").get("height").getAsInt());
        // A cutout with a top safe inset of 84 px and a bounding rect from y 0 to 84 px must be
        // reported as a notch height of 84.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 84, 0, 0), null, new Rect(480, 0, 600, 84), null, null));
        assertEquals(84, engine.call(FIT, "ScreenFit_GetNotchHeight").get("height").getAsInt());
    }

    /**
     * Asks the SDK itself rather than reading window flags, so it checks what the SDK reports.
     */
    private boolean fullScreen() {
        return engine.call(FIT, "ScreenFit_GetFullScreenState").get("isFullScreen").getAsBoolean();
    }

    @Test
    @Config(shadows = ShadowAppGeocoder.class)
    public void locationAnswersTheBestFixOfTheEnabledProvidersGeocoded() {
        engine.start();
        Application app = RuntimeEnvironment.getApplication();
        // InitLocation succeeds even before any permission is granted; the permission check
        // happens on each request.
        assertTrue(engine.call(LOC, "Location_InitLocation").get("success").getAsBoolean());
        // Without location permissions, the request answers PermissionRequired.
        assertEquals(Defines.LocationQueryStatus.PermissionRequired.getValue(), request().get("status").getAsInt());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Permissions and enabled providers are not enough: with no last-known fix, the request
        // answers Failed.
        assertEquals(Defines.LocationQueryStatus.Failed.getValue(), request().get("status").getAsInt());

        // The network fix is given 1500 m accuracy and the GPS fix 20 m, so the answer's
        // coordinates show which fix was chosen.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.20, 121.40, 1500));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 20));
        Address address = new Address(Locale.CHINA);
        address.setCountryCode("CN");
        address.setLocality("Shanghai");
        address.setSubLocality("Huangpu");
        // The one address is returned for any coordinates, so it shows the geocoding step ran, not
        // where it looked.
        ShadowAppGeocoder.robolectric.setFromLocation(List.of(address));
        JsonObject found = request();
        assertEquals(Defines.LocationQueryStatus.Success.getValue(), found.get("status").getAsInt());
        assertEquals("CN", found.get("countryCode").getAsString());
        assertEquals("Shanghai", found.get("locality").getAsString());
        assertEquals("Huangpu", found.get("subLocality").getAsString());
        // Longitude 121.47 and latitude 31.23 are the GPS fix's, the more accurate of the two
        // enabled providers.
        assertEquals(121.47, found.get("longitude").getAsDouble(), 1e-9);
        assertEquals(31.23, found.get("latitude").getAsDouble(), 1e-9);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, only the network provider counts, so its longitude of 121.40 comes back.
        assertEquals(121.40, request().get("longitude").getAsDouble(), 1e-9);
        ShadowAppGeocoder.robolectric.setFromLocation(List.of());
        // A fix with no geocoded address still answers Failed.
        assertEquals(Defines.LocationQueryStatus.Failed.getValue(), request().get("status").getAsInt());

        // The country code comes back exactly as the SIM reports it, lowercase "cn".
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("cn");
        JsonObject country = engine.call(LOC, "Location_GetTelephonyCountryCode");
        assertEquals(Defines.LocationQueryStatus.Success.getValue(), country.get("status").getAsInt());
        assertEquals("cn", country.get("countryCode").getAsString());
    }

    /**
     * The request is sent without Call; the answer arrives later as its own
     * Location_RequestLocationRet message, and the last such message is taken.
     */
    private JsonObject request() {
        engine.send(LOC, "Location_RequestLocation");
        return engine.last("Location_RequestLocationRet").getAsJsonObject("Properties");
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Stamped with the current time, so each fix carries a real timestamp.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void deviceIdsComeThroughTheCallbackAfterInit() throws InterruptedException {
        engine.start();
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The id is set before any init, so the NotInited answer below can't come from a missing
        // value.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5f3c9a17e2b4d680");
        JsonObject early = id("GetOAID");
        assertFalse(early.get("success").getAsBoolean());
        // Before SDKInit_Supply, GetOAID fails with the NotInited error code.
        assertEquals(Defines.APICommonError.NotInited.getValue(), early.getAsJsonObject("error").get("code").getAsInt());

        engine.send(MSA, "SDKInit_Supply", "category", SUPPLY);
        // After init, the OAID equals the ANDROID_ID. The VAID and AAID differ from it and from
        // each other.
        assertEquals("5f3c9a17e2b4d680", id("GetOAID").get("data").getAsString());
        String vaid = id("GetVAID").get("data").getAsString(), aaid = id("GetAAID").get("data").getAsString();
        assertNotEquals(vaid, aaid);
        assertNotEquals("5f3c9a17e2b4d680", vaid);

        // Clearing ANDROID_ID and initializing again leads to a failure.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null);
        engine.send(MSA, "SDKInit_Supply", "category", SUPPLY);
        JsonObject error = null;
        // That failure may come after the init message returns, so GetAAID is polled up to 100
        // times 20 ms apart (about 2 s) until the error detail is 1008612.
        for (int i = 0; i < 100; i++) {
            error = id("GetAAID").getAsJsonObject("error");
            if (error.get("detail").getAsLong() == 1008612) break;
            Thread.sleep(20);
        }
        assertEquals(1008612, error.get("detail").getAsLong());
        assertEquals(Defines.APICommonError.OperationFailed.getValue(), error.get("code").getAsInt());
    }

    private JsonObject id(String method) {
        // Each id method answers with a result object holding success, data or error.
        return engine.call(MSA, method).getAsJsonObject("result");
    }

    @Test
    public void eachSupplySDKRegistersUnderSupplyAndGivesItsId() {
        engine.start();
        assertEquals("AndroidScreenFitSupplementarySDKInfo", sdkId(FIT));
        assertEquals("LocationSupplementarySDKInfo", sdkId(LOC));
        assertEquals("MSAAndroidIdsSDKInfo", sdkId(MSA));
        for (String protocol : new String[]{FIT, LOC, MSA}) {
            // Verify, asked about each SDK's protocol, must list Supply as its first category.
            JsonObject verify = engine.call(CISProtocolVerify.PROTOCOL, "Verify", "protocol", protocol);
            assertEquals(SUPPLY, verify.getAsJsonArray("categories").get(0).getAsInt());
        }
        // The message is built with a fixed id 1 and posted through the raw engine, because
        // EngineDriver.call would throw on a reply without the id.
        String other = EngineDriver.message(LOC, "GetSDKId", 1, "category", Defines.ProtocolCategory.Login.getValue());
        // The Call flag is spliced in at the first brace, which opens the outer message object.
        // The engine's "no reply" text shows the SDK doesn't answer GetSDKId for the Login
        // category.
        assertTrue(engine.engine.line(other.replace("{", "{\"Call\":true,")).contains("no reply"));
    }

    private String sdkId(String protocol) {
        return engine.call(protocol, "GetSDKId", "category", SUPPLY).get("id").getAsString();
    }
}
