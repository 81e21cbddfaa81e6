package com.gallaria.cisframework;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Carries JSON messages between the game engine and the native receivers.
 *
 * A message in JSON: {"Protocol":"com.gallaria.native.android","Method":"SharedPrefGet",
 * "MessageId":7,"Properties":{"key":"name"}}. The engine hands one to CISAPIProtocol_Receive
 * (no reply) or to CISAPIProtocol_Call (the reply, a message named "ret" carrying the request's
 * MessageId). Every receiver registered for the message's protocol gets it, in registration
 * order; a call takes the first reply. Messages sent with SendMessage go first to the internal
 * receivers of their protocol (one that returns true keeps the message), then to the engine's
 * INativeMethod.
 */
public final class CISApiDispatcher {
    private static final String TAG = "CISApiDispatcher";

    public interface CISApiProtocol {
        void processMessage(String method, CISApiMessage msg);

        CISApiMessage processMessageCall(String method, CISApiMessage msg);
    }

    public interface IInternalReceiver {
        /**
         * @return true to keep the message from the engine
         */
        boolean processMessage(String method, CISApiMessage msg);
    }

    public static class CISApiMessage {
        private static final Gson gson = new GsonBuilder().disableHtmlEscaping()
                .registerTypeAdapterFactory(new EnumCodes()).create();
        private static final AtomicLong s_lastId = new AtomicLong();

        public String Protocol;
        public String Method;
        public Long MessageId;
        private JsonObject Properties = new JsonObject();

        public static CISApiMessage create(String protocol, String method) {
            CISApiMessage msg = new CISApiMessage();
            msg.Protocol = protocol;
            msg.Method = method;
            msg.MessageId = s_lastId.incrementAndGet();
            return msg;
        }

        /**
         * A message with the given id (a new one when null) and properties (none when null).
         */
        public static CISApiMessage create(String protocol, String method, Long messageId, Map<String, ?> properties) {
            CISApiMessage msg = create(protocol, method);
            if (messageId != null) msg.MessageId = messageId;
            if (properties != null) {
                for (Map.Entry<String, ?> property : properties.entrySet()) {
                    msg.putProperty(property.getKey(), property.getValue());
                }
            }
            return msg;
        }

        /**
         * @return the message, or null when the text is not a message object
         */
        public static CISApiMessage fromJson(String json) {
            try {
                CISApiMessage msg = gson.fromJson(json, CISApiMessage.class);
                if (msg != null && msg.Properties == null) {
                    msg.Properties = new JsonObject();
                }
                if (msg != null && msg.MessageId != null) {
                    // Ids made here stay above every id the engine has used, so a message sent
                    // later never carries the id of a request still waiting for its answer.
                    s_lastId.accumulateAndGet(msg.MessageId, Math::max);
                }
                return msg;
            } catch (RuntimeException e) {
                Log.e(TAG, "not a message: " + json + " " + e);
                return null;
            }
        }

        public String convertToJson() {
            return gson.toJson(this);
        }

        public void putProperty(String name, Object value) {
            Properties.add(name, gson.toJsonTree(value));
        }

        public <T> T getProperty(String name, Class<T> cls) {
            return gson.fromJson(Properties.get(name), cls);
        }

        public <T> T getProperty(String name, Type type) {
            return gson.fromJson(Properties.get(name), type);
        }

        private JsonElement get(String name) {
            JsonElement e = Properties.get(name);
            return e == null || e.isJsonNull() ? null : e;
        }

        public String getPropertyString(String name) {
            JsonElement e = get(name);
            if (e == null) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        public boolean getPropertyBool(String name) {
            JsonElement e = get(name);
            return e != null && e.getAsBoolean();
        }

        public int getPropertyInt(String name) {
            JsonElement e = get(name);
            return e == null ? 0 : e.getAsInt();
        }

        public long getPropertyLong(String name) {
            JsonElement e = get(name);
            return e == null ? 0 : e.getAsLong();
        }

        public float getPropertyFloat(String name) {
            JsonElement e = get(name);
            return e == null ? 0 : e.getAsFloat();
        }

        public double getPropertyDouble(String name) {
            JsonElement e = get(name);
            return e == null ? 0 : e.getAsDouble();
        }
    }

    /**
     * An enum with an int getValue() travels as that code, as the engine reads it with
     * fromInteger; an unknown code reads as null.
     */
    private static class EnumCodes implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final Class<? super T> cls = type.getRawType();
            if (!cls.isEnum()) return null;
            final Method getValue;
            try {
                getValue = cls.getMethod("getValue");
            } catch (NoSuchMethodException e) {
                return null;
            }
            if (getValue.getReturnType() != int.class) return null;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) out.nullValue();
                    else out.value(code(value));
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    int code = in.nextInt();
                    for (Object constant : cls.getEnumConstants()) {
                        if (code(constant) == code) return (T) constant;
                    }
                    return null;
                }

                private int code(Object constant) {
                    try {
                        return (Integer) getValue.invoke(constant);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
        }
    }

    private static final HashMap<String, List<CISApiProtocol>> s_receivers = new HashMap<>();
    private static final HashMap<String, Defines.ProtocolCategory[]> s_categories = new HashMap<>();
    private static final HashMap<String, List<IInternalReceiver>> s_nativeReceivers = new HashMap<>();
    private static CISApiMessage s_msgCtx;
    private static Long s_nextSendMsgId;

    public static void RegistReceiver(String protocol, CISApiProtocol receiver) {
        List<CISApiProtocol> list = s_receivers.get(protocol);
        if (list == null) {
            s_receivers.put(protocol, list = new ArrayList<>());
        }
        // An SDK that registers again on each activity creation stays registered once.
        if (!list.contains(receiver)) {
            list.add(receiver);
        }
    }

    public static void RegistReceiver(String protocol, CISApiProtocol receiver, Defines.ProtocolCategory[] categories) {
        RegistReceiver(protocol, receiver);
        s_categories.put(protocol, categories);
    }

    public static void RegistNativeReceiver(String protocol, IInternalReceiver receiver) {
        List<IInternalReceiver> list = s_nativeReceivers.get(protocol);
        if (list == null) {
            s_nativeReceivers.put(protocol, list = new ArrayList<>());
        }
        if (!list.contains(receiver)) {
            list.add(receiver);
        }
    }

    public static boolean HasReceiver(String protocol) {
        return s_receivers.containsKey(protocol);
    }

    /**
     * @return the categories the protocol was registered under, or null
     */
    public static Defines.ProtocolCategory[] GetCategories(String protocol) {
        return s_categories.get(protocol);
    }

    /**
     * The message being handled, so a handler that answers later can keep its MessageId.
     */
    public static CISApiMessage MsgCtx() {
        return s_msgCtx;
    }

    /**
     * The next message sent takes this id, so the engine can match it to its request.
     */
    public static void SetNextSendMsgId(Long id) {
        s_nextSendMsgId = id;
    }

    /**
     * Engine to native, no reply.
     *
     * @return false when the text is not a message or no receiver has its protocol
     */
    public static boolean CISAPIProtocol_Receive(String json) {
        CISApiMessage msg = CISApiMessage.fromJson(json);
        List<CISApiProtocol> receivers = receiversOf(msg);
        if (receivers == null) return false;
        CISApplication.SdkInspectorCollectMessage(ISdkInspector.MessageType.Receive, msg);
        CISApiMessage outer = s_msgCtx;
        s_msgCtx = msg;
        try {
            for (CISApiProtocol receiver : receivers) {
                receiver.processMessage(msg.Method, msg);
            }
        } finally {
            s_msgCtx = outer;
        }
        return true;
    }

    /**
     * Engine to native, with a reply.
     *
     * @return the reply in JSON with the request's MessageId, or null when nobody answers
     */
    public static String CISAPIProtocol_Call(String json) {
        CISApiMessage msg = CISApiMessage.fromJson(json);
        List<CISApiProtocol> receivers = receiversOf(msg);
        if (receivers == null) return null;
        CISApplication.SdkInspectorCollectMessage(ISdkInspector.MessageType.Receive, msg);
        CISApiMessage outer = s_msgCtx;
        s_msgCtx = msg;
        try {
            for (CISApiProtocol receiver : receivers) {
                CISApiMessage ret = receiver.processMessageCall(msg.Method, msg);
                if (ret != null) {
                    ret.MessageId = msg.MessageId;
                    CISApplication.SdkInspectorCollectMessage(ISdkInspector.MessageType.Send, ret);
                    return ret.convertToJson();
                }
            }
        } finally {
            s_msgCtx = outer;
        }
        Log.e(TAG, "no reply to " + msg.Protocol + " " + msg.Method);
        return null;
    }

    private static List<CISApiProtocol> receiversOf(CISApiMessage msg) {
        if (msg == null) return null;
        List<CISApiProtocol> receivers = s_receivers.get(msg.Protocol);
        if (receivers == null) {
            Log.e(TAG, "no receiver for protocol " + msg.Protocol);
            return null;
        }
        // A copy, so a handler may register receivers while the message is delivered.
        return new ArrayList<>(receivers);
    }

    /**
     * Native to engine.
     */
    public static void SendMessage(CISApiMessage msg) {
        if (s_nextSendMsgId != null) {
            msg.MessageId = s_nextSendMsgId;
            s_nextSendMsgId = null;
        }
        CISApplication.SdkInspectorCollectMessage(ISdkInspector.MessageType.Send, msg);
        List<IInternalReceiver> internal = s_nativeReceivers.get(msg.Protocol);
        if (internal != null) {
            for (IInternalReceiver receiver : new ArrayList<>(internal)) {
                if (receiver.processMessage(msg.Method, msg)) return;
            }
        }
        INativeMethod engine = CISApplication.GetNativeMethod();
        if (engine == null) {
            Log.w(TAG, "no engine registered, dropped " + msg.Protocol + " " + msg.Method);
            return;
        }
        engine.SendMessage(msg.convertToJson());
    }
}
