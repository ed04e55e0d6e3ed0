// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads.reward), not the real SDK.
package com.google.android.gms.ads.reward;

/** The reward of a watched video; the code reads nothing from it. */
public interface RewardItem {
}
