/*
 * The analytics client here keeps one instance per app id in the static map, returning the same
 * one for later configs with that id whatever their URL or mode. Tracked events are logged and
 * appended to the instance's events list with the current distinct id (the device id when none is
 * set) and account id. Unlike the ThinkingData SDK, this stub never uploads events to the server
 * URL.
 */
package cn.thinkingdata.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands in for ThinkingData's ThinkingAnalyticsSDK (its Android analytics SDK is not served): an
 * analytics service that keeps and logs what it is given, one instance per app id. Each instance
 * keeps its events with their properties, time, distinct id and account id.
 */
public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalyticsSDK";

    public enum AutoTrackEventType {
        APP_START, APP_END, APP_CRASH, APP_INSTALL
    }

    /** A tracked event as the instance kept it; firstCheckId is set for first events only. */
    public static class Event {
        public final String name;
        public final JSONObject properties;
        public final Date time;
        public final TimeZone timeZone;
        public final String distinctId;
        public final String accountId;
        public final String firstCheckId;

        Event(String name, JSONObject properties, Date time, TimeZone timeZone, String distinctId, String accountId, String firstCheckId) {
            this.name = name;
            this.properties = properties;
            this.time = time;
            this.timeZone = timeZone;
            this.distinctId = distinctId;
            this.accountId = accountId;
            this.firstCheckId = firstCheckId;
        }
    }

    /** The instances by app id. */
    public static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    public final TDConfig config;
    public final List<Event> events = new ArrayList<>();
    public final Set<AutoTrackEventType> autoTrack = new HashSet<>();
    public final Set<Integer> thirdPartySharing = new HashSet<>();
    public String distinctId;
    public String accountId;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK sdk = instances.get(config.appId);
        if (sdk == null) {
            instances.put(config.appId, sdk = new ThinkingAnalyticsSDK(config));
            Log.d(TAG, "instance " + config.appId + " -> " + config.serverUrl + " mode " + config.mode);
        }
        return sdk;
    }

    /** A random id made on the first call and kept in the app's preferences. */
    public String getDeviceId() {
        SharedPreferences prefs = config.context.getSharedPreferences("thinkingdata", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public void track(String name, JSONObject properties, Date time, TimeZone timeZone) {
        keep(new Event(name, properties, time, timeZone, currentDistinctId(), accountId, null));
    }

    public void track(TDFirstEvent event) {
        keep(new Event(event.name, event.properties, event.time != null ? event.time : new Date(), event.timeZone,
                currentDistinctId(), accountId, event.checkId != null ? event.checkId : getDeviceId()));
    }

    public void identify(String distinctId) {
        Log.d(TAG, config.appId + " identify " + distinctId);
        this.distinctId = distinctId;
    }

    public void login(String accountId) {
        Log.d(TAG, config.appId + " login " + accountId);
        this.accountId = accountId;
    }

    public void logout() {
        Log.d(TAG, config.appId + " logout " + accountId);
        accountId = null;
    }

    public void enableAutoTrack(List<AutoTrackEventType> types) {
        Log.d(TAG, config.appId + " auto track " + types);
        autoTrack.addAll(types);
    }

    public void enableThirdPartySharing(int type) {
        Log.d(TAG, config.appId + " third party sharing " + type);
        thirdPartySharing.add(type);
    }

    private String currentDistinctId() {
        return distinctId != null ? distinctId : getDeviceId();
    }

    /**
     * Events are only logged and kept in memory here, and nothing is sent to config.serverUrl.
     */
    private void keep(Event event) {
        Log.d(TAG, config.appId + " track " + event.name + " " + event.properties + " at " + event.time.getTime()
                + " distinct " + event.distinctId + " account " + event.accountId
                + (event.firstCheckId != null ? " first " + event.firstCheckId : ""));
        events.add(event);
    }
}
