package com.gallaria.cisframework.module;

/**
 * Shared helpers of the ad SDKs.
 */
public final class CISModuleAD {
    /**
     * A show request: the placement asked for and the protocol of the SDK that shows it.
     */
    public static class CISAdShowReqData {
        public String pid;
        public String protocol;
    }

    /**
     * The data of a show request, as Ret_ShowVideoAdRet carries it.
     */
    public static CISAdShowReqData CreateShowReqData(String placementId, String protocol) {
        CISAdShowReqData data = new CISAdShowReqData();
        data.pid = placementId;
        data.protocol = protocol;
        return data;
    }
}
