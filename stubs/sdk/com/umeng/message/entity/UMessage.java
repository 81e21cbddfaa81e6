/*
 * Stand-in for Umeng push's UMessage (not served here): one notice, read from its JSON form
 * {"title":..., "text":..., "display_type":"notification"|"custom", "extra":{key: value}}.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String title;
    public String text;
    public String display_type;
    /** The notice's own key/value pairs, or null when it has none. */
    public Map<String, String> extra;
    private final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        title = raw.optString("title", null);
        text = raw.optString("text", null);
        display_type = raw.optString("display_type", "notification");
        JSONObject e = raw.optJSONObject("extra");
        if (e != null) {
            extra = new HashMap<>();
            for (Iterator<String> keys = e.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, e.optString(key));
            }
        }
    }

    public JSONObject getRaw() {
        return raw;
    }
}
