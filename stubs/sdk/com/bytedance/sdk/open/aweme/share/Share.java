/*
 * Stand-in for the Douyin open SDK (com.bytedance.sdk.open), which no public registry serves:
 * only the members CISDouyin calls. Sharing goes to the Douyin app by an intent; its answer comes
 * back by an intent to the caller's entry.
 */
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Share {
    /** The type of a share answer. */
    public static final int TYPE_SHARE = 4;

    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        public String mState;
    }

    public static class Response extends BaseResp {
        public int subErrorCode;
        public String mState;

        @Override
        public int getType() {
            return TYPE_SHARE;
        }
    }
}
