package com.gallaria.cisframework;

/**
 * Answers the engine whether a protocol has a receiver, before it sends to it:
 * call Verify {"protocol": name} -> ret {"result": bool, "categories": [...] when registered
 * under any}.
 */
public class CISProtocolVerify implements CISApiDispatcher.CISApiProtocol {
    public static String PROTOCOL = "com.gallaria.protocolverify";

    @Override
    public void processMessage(String method, CISApiDispatcher.CISApiMessage msg) { }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg) {
        if (!"Verify".equals(method)) return null;
        String protocol = msg.getPropertyString("protocol");
        CISApiDispatcher.CISApiMessage ret = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        ret.putProperty("result", protocol != null && CISApiDispatcher.HasReceiver(protocol));
        Defines.ProtocolCategory[] categories = CISApiDispatcher.GetCategories(protocol);
        if (categories != null) {
            ret.putProperty("categories", categories);
        }
        return ret;
    }
}
