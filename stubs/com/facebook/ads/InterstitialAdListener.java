// Stand-in of Facebook Audience Network (com.facebook.ads), not the real SDK.
package com.facebook.ads;

/** Shown interstitial: displayed, impression, clicks, dismissed. */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
