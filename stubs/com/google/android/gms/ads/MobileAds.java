// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads), not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * SDK-wide entry points. There is no ad service behind the stand-in: every load of a non-empty ad
 * unit id fills, unless a test has called setNextLoadFails first.
 */
public class MobileAds {
    private static RewardedVideoAdInstance rewardedVideoAd;
    private static int nextLoadError = -1;
    private static String nativeIconUrl;
    private static String nativeImageUrl;

    /** Nothing to set up: the stand-in talks to no service. */
    public static void initialize(Context context, String applicationCode) {
    }

    /** The one rewarded video ad of the process. */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAdInstance(context.getApplicationContext());
        }
        return rewardedVideoAd;
    }

    /** For tests: the next load of any GMS ad fails with this AdRequest.ERROR_CODE_*. */
    public static synchronized void setNextLoadFails(int errorCode) {
        nextLoadError = errorCode;
    }

    /** For tests: the icon and main image URLs of the native ads loaded from now on (null: none). */
    public static synchronized void setNativeAdImages(String iconUrl, String imageUrl) {
        nativeIconUrl = iconUrl;
        nativeImageUrl = imageUrl;
    }

    /** The URLs set by setNativeAdImages, read by the stand-in's native ads when they are made. */
    public static synchronized String nativeIconUrl() {
        return nativeIconUrl;
    }

    public static synchronized String nativeImageUrl() {
        return nativeImageUrl;
    }

    /** The error a load of this ad unit id ends with, or -1 when it fills. */
    static synchronized int errorForLoad(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        int error = nextLoadError;
        nextLoadError = -1;
        return error;
    }
}
