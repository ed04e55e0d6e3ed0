/*
 * Wraps a loaded Facebook SDK rewarded video so the shared ad base class can show it and learn
 * about its lifecycle. The constructor installs this class's own listener on the SDK object,
 * replacing the one the loading adapter used. That listener forwards impression, completion, close
 * and click to the base class hooks. Load callbacks are left empty here because loading has
 * already finished by the time this object is built. The SDK ad is destroyed when the video closes
 * and again on release.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class FacebookRewardAd extends AcbRewardAd {
    private RewardedVideoAd rewardedVideoAd;

    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {

        @Override
        public void onLoggingImpression(Ad ad) {
            AcbLog.i("AcbFBRewardAd", "RewardAd start to display");
            FacebookRewardAd.this.onAdDisplay();
        }

        @Override
        public void onRewardedVideoCompleted() {
            AcbLog.i("AcbFBRewardAd", "RewardAd play to end");
            // The reward is granted when playback completes, not on impression or on close.
            FacebookRewardAd.this.onRewarded();
        }

        @Override
        public void onRewardedVideoClosed() {
            AcbLog.i("AcbFBRewardAd", "RewardAd closed");
            FacebookRewardAd.this.onAdClosed();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
        }

        @Override
        public void onAdClicked(Ad ad) {
            AcbLog.i("AcbFBRewardAd", "RewardAd clicked");
            FacebookRewardAd.this.onAdClicked();
        }
    };

    public FacebookRewardAd(AcbVendorConfig vendorConfig, RewardedVideoAd rewardAd) {
        super(vendorConfig);
        this.rewardedVideoAd = rewardAd;
        // Replaces the loading adapter's listener, so from here on only this object receives the
        // SDK callbacks for this ad.
        this.rewardedVideoAd.setAdListener(this.adListener);
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        AcbLog.d("AcbFBRewardAd", "doRelease");
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
        }
    }

    @Override
    protected void onAdClosed() {
        super.onAdClosed();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
        }
    }

    @Override
    public void show() {
        AcbLog.i("AcbFBRewardAd", "show(), rewardAd = " + rewardedVideoAd + "; rewardedVideoAd.isAdLoaded() = " + rewardedVideoAd.isAdLoaded());
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
            // Nothing is shown if the SDK does not report the ad as loaded, and no callback
            // reports that case.
            rewardedVideoAd.show();
        }
    }
}
