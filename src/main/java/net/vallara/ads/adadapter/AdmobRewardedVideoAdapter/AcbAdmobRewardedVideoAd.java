/*
 * Serves as the ad object given out after a successful rewarded load. Its show and release calls
 * go to the shared AcbAdmobRewardManager under identifier. In the other direction, the
 * onSingleInstance callbacks turn the manager's events into the display, reward, close and click
 * events of AcbRewardAd.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbSingleInstanceAdapterManager;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbAdmobRewardedVideoAd extends AcbRewardAd implements AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd {
    private static final String TAG = "AcbAdmobRewardAd";

    public AcbAdmobRewardedVideoAd(AcbVendorConfig config) {
        super(config);
    }

    public void show() {
        AcbLog.i(TAG, "show(), AcbAdmobRewardedVideoAd show ");
        AcbAdmobRewardManager.getInstance().showAd(AcbAdmobRewardManager.identifier, this);
    }

    /**
     * The base release runs first. After that the manager destroys the shared SDK instance.
     */
    public void doRelease() {
        super.doRelease();
        AcbLog.d(TAG, "on Ad released");
        AcbAdmobRewardManager.getInstance().releaseAd(AcbAdmobRewardManager.identifier, this);
    }

    protected void onAdClosed() {
        super.onAdClosed();
    }

    public void onSingleInstanceAdDisplayed() {
        onAdDisplay();
    }

    public void onSingleInstanceAdRewarded() {
        onRewarded();
    }

    public void onSingleInstanceAdClosed() {
        onAdClosed();
    }

    public void onSingleInstanceAdClicked() {
        onAdClicked();
    }
}
