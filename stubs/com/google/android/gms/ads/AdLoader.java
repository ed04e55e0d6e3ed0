// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads), not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Loads native ads of one ad unit. A fill is an app-install ad when that format was asked for,
 * else a content ad; clicks on it go to the loader's AdListener.
 */
public final class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest adRequest) {
        final int error = MobileAds.errorForLoad(builder.adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error >= 0) {
                if (builder.adListener != null) {
                    builder.adListener.onAdFailedToLoad(error);
                }
            } else if (builder.appInstallListener != null) {
                builder.appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(builder.adUnitId, builder.adListener));
            } else if (builder.contentListener != null) {
                builder.contentListener.onContentAdLoaded(new NativeContentAd(builder.adUnitId, builder.adListener));
            }
        });
    }

    public static final class Builder {
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
