/*
 * Stand-in for the Xiaomi mediation ads SDK (not served): a loaded reward video. showAd plays the
 * ad's events on the main thread after it has returned, as the ad's own screen would: shown, video
 * complete, reward, closed. A loaded ad shows once, within 30 minutes of its load; showing it
 * again, or later, gives an error and closes.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.xiaomi.ad.mediation.MMAdError;

public class MMRewardVideoAd {
    /** The code a show gives when the ad was shown before. */
    private static final int ALREADY_SHOWN = 3001;
    /** The code a show gives when the ad was loaded too long before. */
    private static final int EXPIRED = 3002;
    private static final long LIFETIME_MS = 30 * 60 * 1000;
    private final long loadedAt = SystemClock.elapsedRealtime();
    private final String placementId;
    private RewardVideoAdInteractionListener listener;
    private boolean shown;

    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);
    }

    MMRewardVideoAd(String placementId) {
        this.placementId = placementId;
    }

    public String getPlaceMentId() {
        return placementId;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        final boolean again = shown;
        final boolean expired = SystemClock.elapsedRealtime() - loadedAt > LIFETIME_MS;
        shown = true;
        final RewardVideoAdInteractionListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l == null) return;
                if (again) {
                    l.onAdError(MMRewardVideoAd.this, new MMAdError(ALREADY_SHOWN, "ad already shown"));
                } else if (expired) {
                    l.onAdError(MMRewardVideoAd.this, new MMAdError(EXPIRED, "ad expired"));
                } else {
                    l.onAdShown(MMRewardVideoAd.this);
                    l.onAdVideoComplete(MMRewardVideoAd.this);
                    l.onAdReward(MMRewardVideoAd.this, new MMAdReward());
                }
                l.onAdClosed(MMRewardVideoAd.this);
            }
        });
    }
}
