package net.vallara.ads.interstitialad.ExpressInterstitial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.interstitialad.ExpressInterstitial.UI.ExpressAdViewFactory;
import net.vallara.ads.interstitialad.InterstitialAdActivity;

/**
 * A loaded 320x480 express ad shown as an interstitial, in the express effect layout that the
 * vendor config's uiStyle names.
 */
public class ExpressInterstitialAd extends AcbInterstitialAd implements InterstitialAdActivity.ScreenAd {
    private final AcbExpressAd expressAd;

    public ExpressInterstitialAd(AcbVendorConfig vendorConfig, AcbExpressAd expressAd) {
        super(vendorConfig);
        this.expressAd = expressAd;
        // Clicks on the express ad are reported as clicks on this interstitial.
        expressAd.setOnClickListener(new AcbExpressAd.AcbExpressAdOnClickListener() {
            @Override
            public void onExpressAdClicked(AcbExpressAd ad) {
                onAdClicked();
            }
        });
    }

    public AcbExpressAd getExpressAd() {
        return expressAd;
    }

    @Override
    public boolean isExpired() {
        return expressAd.isExpired();
    }

    @Override
    public long getExpiredTime() {
        return expressAd.getExpiredTime();
    }

    @Override
    public void show() {
        // The activity then calls back into createAdView, onScreenShown and onScreenClosed.
        InterstitialAdActivity.show(this);
    }

    @Override
    public View createAdView(Activity activity, ViewGroup container) {
        // The effect is looked up by the uiStyle name each time the screen is built.
        return ExpressAdViewFactory.createExpressAdView(activity, container,
                ExpressAdViewFactory.ExpressEffect.fromName(getVendorConfig().getUiStyle()), this);
    }

    @Override
    public void onScreenShown() {
        onAdDisplayed();
    }

    @Override
    public void onScreenClosed() {
        onAdClosed();
    }

    @Override
    protected void doRelease() {
        // The base release runs before the express ad is released.
        super.doRelease();
        expressAd.release();
    }
}
