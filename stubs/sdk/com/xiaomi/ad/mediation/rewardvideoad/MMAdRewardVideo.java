/*
 * Stand-in for the Xiaomi mediation ads SDK (not served): the loader of reward videos for one
 * placement. It answers on the main thread after load has returned: a placement id gives an ad
 * for it, none fails.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMAdRewardVideo {
    /** The code a load gives when no placement id was given. */
    private static final int NO_PLACEMENT_ID = 2001;
    private final String placementId;

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }

    public MMAdRewardVideo(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** Nothing to set up here. */
    public void onCreate() {
    }

    public void load(MMAdConfig config, final RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    listener.onRewardVideoAdLoadError(new MMAdError(NO_PLACEMENT_ID, "no placement id"));
                } else {
                    listener.onRewardVideoAdLoaded(new MMRewardVideoAd(placementId));
                }
            }
        });
    }
}
