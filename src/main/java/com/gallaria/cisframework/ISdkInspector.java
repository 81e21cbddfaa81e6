package com.gallaria.cisframework;

import android.app.Activity;

/**
 * The optional SDK inspector module (com.gallaria.sdkinspector.CISSdkInspector) that shows the
 * messages in sdkdbg mode. This build does not hold it, so VoidImplementation takes its place.
 */
public interface ISdkInspector {
    enum MessageType {
        Receive,
        Send
    }

    void Activate();

    void Show(Activity activity);

    void Close();

    void CollectMessage(MessageType messageType, CISApiDispatcher.CISApiMessage message);

    class VoidImplementation implements ISdkInspector {
        @Override
        public void Activate() { }

        @Override
        public void Show(Activity activity) { }

        @Override
        public void Close() { }

        @Override
        public void CollectMessage(MessageType messageType, CISApiDispatcher.CISApiMessage message) { }
    }
}
