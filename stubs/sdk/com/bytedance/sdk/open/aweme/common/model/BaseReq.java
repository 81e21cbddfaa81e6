/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), which no public registry serves:
 * only the members CISDouyin calls. Sharing goes to the Douyin app by an intent; its answer comes
 * back by an intent to the caller's entry.
 */
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
    /** Full class name of the caller's activity that gets the answer. */
    public String callerLocalEntry;
}
