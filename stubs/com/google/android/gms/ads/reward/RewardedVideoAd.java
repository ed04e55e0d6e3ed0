// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads.reward), not the real SDK.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/** The rewarded video ad that MobileAds.getRewardedVideoAdInstance hands out. */
public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest adRequest);

    boolean isLoaded();

    void show();

    void destroy(Context context);
}
