/*
 * Stand-in for the Xiaomi mediation ads SDK (not served): the settings of an ad request.
 */
package com.xiaomi.ad.mediation;

import android.app.Activity;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageHeight;
    public int imageWidth;
    public int viewWidth;
    public int viewHeight;
    public int rewardCount;
    public String rewardName;
    public String userId;
    Activity rewardVideoActivity;

    /** The activity over which a reward video of this request is shown. */
    public void setRewardVideoActivity(Activity activity) {
        rewardVideoActivity = activity;
    }
}
