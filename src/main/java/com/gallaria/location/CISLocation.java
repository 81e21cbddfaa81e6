/*
 * Supplies device location data to the framework through SupplyProtocol. onCreate keeps the
 * Application and registers this object under PROTOCOL, so it must run before any handler that
 * reads m_app. Receive_Location_InitLocation then obtains the LocationManager.
 * Receive_Location_RequestLocation picks the most accurate last-known fix among the enabled
 * providers and reverse-geocodes it into a country code, locality and sub-locality. It reports the
 * outcome through Send_Location_RequestLocationRet rather than a return value.
 * Receive_Location_GetTelephonyCountryCode answers directly from the SIM's country ISO code.
 */
package com.gallaria.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CISLocation implements ICIScustomSDK, SupplyProtocol.ISupplyProtocol, SupplyProtocol.ISupplyLocationProtocol {

    /**
     * Routes every message through the framework logger, tagged with this class's simple name.
     */
    private static final void Log(String content){
        CISApplication.LogD(CISLocation.class.getSimpleName(), content);
    }

    /**
     * Key passed to SupplyProtocol.RegisterProtocol in onCreate.
     */
    public static String PROTOCOL = "com.gallaria.location";

    /**
     * Stays null until Receive_Location_InitLocation runs; a request made before that is reported
     * as Failed.
     */
    private LocationManager m_locationManager;
    private LocationListener m_locationListener;
    /**
     * Reused across requests and refilled on each one; created together with m_locationManager.
     */
    private List<String> m_providers;

    /**
     * Requires onCreate to have set m_app, since the system service is looked up through it.
     */
    @Override
    public CISApiDispatcher.CISApiMessage Receive_Location_InitLocation()
    {
        Log("sdk init location");
        m_locationManager = (LocationManager)m_app.getSystemService(Context.LOCATION_SERVICE);
        m_providers = new ArrayList<>();

        return SupplyProtocol.Ret_Location_InitLocationRet(true);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        // Only the Supply category gets an id; any other category gets null.
        if(category == Defines.ProtocolCategory.Supply)
            return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.LocationSupplementarySDKInfo.name());
        else
            return null;
    }

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {
        // Non-Supply categories are ignored; for Supply, success is reported at once and no extra
        // data is sent.
        if(category != Defines.ProtocolCategory.Supply)
            return;

        Log("sdk init");
        SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.LocationSupplementarySDKInfo.name(), true, null);
    }

    /**
     * Every failure path sends empty strings and zero coordinates, so receivers must check the
     * status before using the values.
     */
    @Override
    public void Receive_Location_RequestLocation() {
        // Only coarse location permission is checked; the caller gets PermissionRequired and must
        // obtain the permission itself.
        if(ContextCompat.checkSelfPermission(m_app, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log("ACCESS_COARSE_LOCATION permission required");
            SupplyProtocol.Send_Location_RequestLocationRet(Defines.LocationQueryStatus.PermissionRequired, "", "", "", 0d, 0d);
            return;
        }
        Log("start request permission");

        if(m_locationManager == null) {
            Log("m_locationManager == null");
            SupplyProtocol.Send_Location_RequestLocationRet(Defines.LocationQueryStatus.Failed, "", "", "", 0d, 0d);
            return;
        }

        // Clearing first keeps providers from an earlier call out of this scan.
        m_providers.clear();
        m_providers.addAll(m_locationManager.getProviders(true));

        // Keeps the fix with the smallest accuracy radius: a 20 m GPS fix beats a 500 m network
        // fix, and on a tie the provider listed first is kept.
        Location best = null;
        for(String provider : m_providers){
            Location cur = m_locationManager.getLastKnownLocation(provider);
            if(cur == null)
                continue;

            if(best == null || cur.getAccuracy() < best.getAccuracy()){
                best = cur;
            }
        }
        // None of the enabled providers had a cached fix; no fresh fix is requested here.
        if(best == null){
            Log("Can not get best location");
            SupplyProtocol.Send_Location_RequestLocationRet(Defines.LocationQueryStatus.Failed, "", "", "", 0d, 0d);
            return;
        }

        // A null result means geocoding found no address or threw.
        HashMap<String, String> parseRet = ParseLocationInfo(best);
        if(parseRet == null) {
            SupplyProtocol.Send_Location_RequestLocationRet(Defines.LocationQueryStatus.Failed, "", "", "", 0d, 0d);
            return;
        }
        // Any of these may be null when the address lacks that field; they are sent as they are.
        String countryCode = parseRet.get("CountryCode");
        String locality = parseRet.get("Locality");
        String subLocality = parseRet.get("SubLocality");

        // Longitude is passed before latitude.
        SupplyProtocol.Send_Location_RequestLocationRet(Defines.LocationQueryStatus.Success, countryCode, locality, subLocality, best.getLongitude(), best.getLatitude());
    }

    /**
     * Set in onCreate; used as the Context for system services, permission checks and the
     * Geocoder.
     */
    private Application m_app;

    /**
     * Reverse-geocodes one address in the default locale into five keys, of which the caller reads
     * only CountryCode, Locality and SubLocality. It returns null when there is no match or any
     * exception is thrown.
     */
    private HashMap<String, String> ParseLocationInfo(Location location)
    {
        Geocoder geocoder = new Geocoder(m_app, Locale.getDefault());
        HashMap<String, String> ret = new HashMap<>();

        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if(addresses == null || addresses.size() == 0) {
                return null;

            }
            Address address = addresses.get(0);

            ret.put("CountryName", address.getCountryName());
            ret.put("CountryCode", address.getCountryCode());
            ret.put("Locality", address.getLocality());
            ret.put("SubLocality", address.getSubLocality());
            if (address.getMaxAddressLineIndex() == -1) {
                ret.put("AddressLine", "");
            } else {
                ret.put("AddressLine", address.getAddressLine(0));
            }
            return ret;
        } catch (Exception e) {
            Log("parse location info failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_Location_GetTelephonyCountryCode() {
        Log("GetTelephonyCountryCode");
        TelephonyManager manager = (TelephonyManager) m_app.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode  = manager.getSimCountryIso();

        // A null code, or the empty one of a device without a SIM card, maps to Failed.
        return SupplyProtocol.Ret_Location_GetTelephonyCountryCodeRet(countryCode!=null && !countryCode.isEmpty()?Defines.LocationQueryStatus.Success : Defines.LocationQueryStatus.Failed, countryCode);
    }

    /**
     * m_app is stored before registering, so it is already set when the dispatcher calls in.
     */
    @Override
    public void onCreate(Application app) {
        m_app = app;
        Log("register");
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
    }

    /**
     * The activity lifecycle hooks are all empty; this component keeps no per-activity state.
     */
    @Override
    public void onActivityCreated(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}
