package com.gallaria.cisframework;

import android.app.Activity;

import com.gallaria.engine.Engine;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The tests' engine: the stand-in of stubs/engine with messages built from name/value pairs and
 * replies read as JSON.
 */
public class EngineDriver {
    private static final Gson gson = new Gson();
    public final Engine engine = new Engine(null);
    private long lastId = 1000;

    public Activity start() {
        return engine.start(null);
    }

    public static String message(String protocol, String method, long id, Object... props) {
        JsonObject msg = new JsonObject();
        msg.addProperty("Protocol", protocol);
        msg.addProperty("Method", method);
        msg.addProperty("MessageId", id);
        JsonObject properties = new JsonObject();
        for (int i = 0; i < props.length; i += 2) {
            properties.add((String) props[i], gson.toJsonTree(props[i + 1]));
        }
        msg.add("Properties", properties);
        return msg.toString();
    }

    /** Sends a message with no reply; returns its MessageId. */
    public long send(String protocol, String method, Object... props) {
        long id = ++lastId;
        engine.line(message(protocol, method, id, props));
        return id;
    }

    /** Calls and returns the reply's properties; the reply must carry the request's id. */
    public JsonObject call(String protocol, String method, Object... props) {
        long id = ++lastId;
        JsonObject msg = JsonParser.parseString(message(protocol, method, id, props)).getAsJsonObject();
        msg.addProperty("Call", true);
        JsonObject reply = JsonParser.parseString(engine.line(msg.toString())).getAsJsonObject();
        if (!reply.has("MessageId") || reply.get("MessageId").getAsLong() != id) {
            throw new AssertionError("reply to " + method + ": " + reply);
        }
        return reply.getAsJsonObject("Properties");
    }

    /** The last message the app sent with this method, or null. */
    public JsonObject last(String method) {
        for (int i = engine.sent.size() - 1; i >= 0; i--) {
            JsonObject msg = JsonParser.parseString(engine.sent.get(i)).getAsJsonObject();
            if (method.equals(msg.get("Method").getAsString())) return msg;
        }
        return null;
    }

    public int count(String method) {
        int n = 0;
        for (String json : engine.sent) {
            if (method.equals(JsonParser.parseString(json).getAsJsonObject().get("Method").getAsString())) n++;
        }
        return n;
    }
}
