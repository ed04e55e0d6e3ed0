// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads.formats), not the real SDK.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

/** A native ad for an app to install. */
public class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public NativeAppInstallAd(String adUnitId, AdListener adListener) {
        super(adUnitId, adListener);
    }

    /** The icon set through MobileAds.setNativeAdImages, or null. */
    public Image getIcon() {
        return icon();
    }
}
