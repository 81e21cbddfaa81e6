package com.gallaria.cisframework;

/**
 * The engine's side of the bridge, registered with CISApplication.RegistNativeMothod: it gets
 * each message the native side sends, in JSON.
 */
public interface INativeMethod {
    void SendMessage(String json);
}
