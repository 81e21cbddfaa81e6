/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), which no public registry serves:
 * only the members CISDouyin calls. Sharing goes to the Douyin app by an intent; its answer comes
 * back by an intent to the caller's entry.
 */
package com.bytedance.sdk.open.aweme.base;

/** What a share carries: an ImageObject or a VideoObject. */
public class MediaContent {
    public Object mMediaObject;
}
