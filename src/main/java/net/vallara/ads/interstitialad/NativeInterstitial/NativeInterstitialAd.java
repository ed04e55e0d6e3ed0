package net.vallara.ads.interstitialad.NativeInterstitial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.interstitialad.InterstitialAdActivity;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.AcbInterstitialLayout;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeAdViewFactory;

/**
 * A loaded native ad shown as an interstitial: a full screen in the layout that the vendor
 * config's uiStyle and closeButtonStyle name, or the custom layouts set for the placement and
 * style through AcbInterstitialAdManager.setCustomLayout.
 */
public class NativeInterstitialAd extends AcbInterstitialAd implements InterstitialAdActivity.ScreenAd {
    private final AcbNativeAd nativeAd;
    private String title;
    private String subtitle;

    public NativeInterstitialAd(AcbVendorConfig vendorConfig, AcbNativeAd nativeAd) {
        super(vendorConfig);
        this.nativeAd = nativeAd;
        // Clicks on the native ad are reported as clicks on this interstitial.
        nativeAd.setNativeClickListener(new AcbNativeAd.AcbNativeClickListener() {
            @Override
            public void onAdClick(AcbAd ad) {
                onAdClicked();
            }
        });
    }

    public AcbNativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Kept for the layouts to read through getInterstitialTitle; the title and subtitle both stay
     * null until set.
     */
    @Override
    public void setCustomTitle(String title) {
        this.title = title;
    }

    @Override
    public void setCustomSubtitle(String subTitle) {
        this.subtitle = subTitle;
    }

    public String getInterstitialTitle() {
        return title;
    }

    public String getInterstitialSubtitle() {
        return subtitle;
    }

    @Override
    public boolean isExpired() {
        return nativeAd.isExpired();
    }

    @Override
    public long getExpiredTime() {
        return nativeAd.getExpiredTime();
    }

    @Override
    public void show() {
        InterstitialAdActivity.show(this);
    }

    @Override
    public View createAdView(Activity activity, ViewGroup container) {
        String placement = getVendorConfig().getPlacementName();
        String style = getVendorConfig().getUiStyle();
        AcbInterstitialLayout interstitialLayout = AcbInterstitialAdManager.getInstance().getInterstitialLayout(placement, style);
        AcbContentLayout contentLayout = AcbInterstitialAdManager.getInstance().getContentLayout(placement, style);
        // Custom layouts are used only when both the interstitial and the content layout are set
        // for this placement and style. With either missing, the built-in layout named by uiStyle
        // and closeButtonStyle is used, and the config's name goes to the close-button lookup.
        if (interstitialLayout != null && contentLayout != null) {
            return NativeAdViewFactory.createNativeAdView(activity, container, interstitialLayout, contentLayout, this);
        }
        return NativeAdViewFactory.createNativeAdView(activity, container, NativeAdViewFactory.ViewType.get(style),
                NativeAdViewFactory.CloseButtonType.get(getVendorConfig().getCloseButtonStyle(), getVendorConfig().name()), this);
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
        // The base release runs before the native ad is released.
        super.doRelease();
        nativeAd.release();
    }
}
