/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), which no public registry serves:
 * only the members CISDouyin calls. Sharing goes to the Douyin app by an intent; its answer comes
 * back by an intent to the caller's entry.
 */
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    /** 0 success, -2 cancel, anything else a failure. */
    public int errorCode;
    public String errorMsg;

    public abstract int getType();
}
