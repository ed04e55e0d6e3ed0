// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads.reward), not the real SDK.
package com.google.android.gms.ads.reward;

/**
 * Rewarded video events, in show order: opened, started, left application (a tap), rewarded
 * (the video was watched), closed.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdLeftApplication();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdClosed();
}
