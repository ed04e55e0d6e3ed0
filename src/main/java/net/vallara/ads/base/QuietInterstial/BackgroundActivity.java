/*
 * Hands an interstitial ad to a short-lived activity through a static slot: setPendingAd must run
 * before the activity is created, and onCreate consumes the slot, then finishes.
 */
package net.vallara.ads.base.QuietInterstial;

import android.app.Activity;
import android.os.Bundle;

import net.vallara.ads.base.AcbInterstitialAd;

public class BackgroundActivity extends Activity {
    private static AcbInterstitialAd pendingAd = null;

    public static void setPendingAd(AcbInterstitialAd ad) {
        pendingAd = ad;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the pending ad once, then close this helper activity
        AcbInterstitialAd ad = pendingAd;
        // Cleared before showing, so a recreated activity shows nothing.
        pendingAd = null;
        if (null != ad) {
            ad.doShowQuietly();
        }
        finish();
    }
}
