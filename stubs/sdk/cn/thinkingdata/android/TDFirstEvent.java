package cn.thinkingdata.android;

import org.json.JSONObject;

import java.util.Date;
import java.util.TimeZone;

/**
 * Stands in for ThinkingData's TDFirstEvent (its Android analytics SDK is not served): an event
 * that counts once per check id (the device id when none is set), with its properties and time.
 */
public class TDFirstEvent {
    final String name;
    final JSONObject properties;
    String checkId;
    Date time;
    TimeZone timeZone;

    public TDFirstEvent(String name, JSONObject properties) {
        this.name = name;
        this.properties = properties;
    }

    public void setFirstCheckId(String checkId) {
        this.checkId = checkId;
    }

    public void setEventTime(Date time, TimeZone timeZone) {
        this.time = time;
        this.timeZone = timeZone;
    }
}
