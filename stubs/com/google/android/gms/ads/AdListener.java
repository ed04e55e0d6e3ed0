// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads), not the real SDK.
package com.google.android.gms.ads;

/** Receives an ad's load and display events; every method does nothing unless overridden. */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    /** The user tapped the ad, which takes them out of the app. */
    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
