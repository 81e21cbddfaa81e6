/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), which no public registry serves:
 * only the members CISDouyin calls. Sharing goes to the Douyin app by an intent; its answer comes
 * back by an intent to the caller's entry.
 */
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/** Images to share, as content URIs. */
public class ImageObject {
    public ArrayList<String> mImagePaths;
}
