package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.CISApiDispatcher;

/**
 * Messages common to the SDKs of every category. Only the GetSDKConfig reply is used here.
 */
public final class SDKCoreProtocol {
    /**
     * Every Ret_ message below is created under this protocol name.
     */
    public static String PROTOCOL = "com.gallaria.sdkcore";

    ///
    /// GetSDKConfig 的返回：配置值（无此项时省略）与提供它的 SDK 协议名
    public static CISApiDispatcher.CISApiMessage Ret_GetSDKConfigRet(String value, String protocol) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if(value != null) {
            msg.putProperty("value", value);
        }
        if(protocol != null) {
            msg.putProperty("protocol", protocol);
        }
        return msg;
    }
}
