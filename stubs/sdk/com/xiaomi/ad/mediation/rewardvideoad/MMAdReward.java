/*
 * Stand-in for the Xiaomi mediation ads SDK (not served): the reward a watched video gives.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
}
