// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads), not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad; shown once through AdActivity. Events go to the listener set at event time. */
public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // A missing ad unit id fails the load here with ERROR_CODE_INVALID_REQUEST; the real SDK
        // throws IllegalStateException.
        final int error = MobileAds.errorForLoad(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = error < 0;
            if (adListener == null) {
                return;
            }
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdActivity.show(context, new AdActivity.Session() {
            @Override
            public void opened() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }

            @Override
            public void clicked() {
                if (adListener != null) {
                    adListener.onAdLeftApplication();
                }
            }

            @Override
            public void closed(boolean played) {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
