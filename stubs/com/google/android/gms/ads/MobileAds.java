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
