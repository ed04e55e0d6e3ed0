package net.vallara.ads.interstitialad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbExpressVendorConfig;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;
import net.vallara.ads.loader.PoolConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** What an interstitial placement hands on from the ads its vendors load. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialWrappingTest {
    /**
     * A vendor entry with an ad type, one unit id and a network type, shared by every config here.
     */
    private static final Map<String, Object> VENDOR = Map.of("adType", "AdmobNative", "ids", List.of("unit"), "networkType", "0");

    private static PoolConfig.PreCacheConfig preCache() {
        return PoolConfig.create("Interstitial", VENDOR).getPreCache();
    }

    /**
     * No view is built, because the test only checks how an express ad of this size is handled.
     */
    private static AcbExpressAd express(int width, int height) {
        return new AcbExpressAd(AcbExpressVendorConfig.createVendorConfig(VENDOR, "Interstitial",
                new AcbExpressVendorConfig.AdSize(width, height), preCache())) {
            @Override
            public View getExpressAdView(Context context) {
                return null;
            }
        };
    }

    @Test
    public void nativeAndFullScreenExpressAdsAreWrappedAndA300x250ExpressAdIsSkipped() {
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        AcbVendorConfig config = AcbVendorConfig.createVendorConfig(VENDOR, "Interstitial", preCache());
        // This ad is already an interstitial, and show is never called here.
        AcbInterstitialAd interstitial = new AcbInterstitialAd(config) {
            @Override
            public void show() {
            }
        };
        // A native ad with only a title; none of its other parts is used here.
        AcbNativeAd nativeAd = new AcbNativeAd(config) {
            public String getTitle() { return "title"; }
            public String getSubtitle() { return null; }
            public String getBody() { return null; }
            public String getCallToAction() { return null; }
            public String getImageUrl() { return null; }
            public String getIconUrl() { return null; }
            public String getPackageName() { return null; }
            public void unregister() { }
            protected void onRegister(View adContainerView, List<View> extraClickableViews) { }
            protected boolean needShowFullAd(AcbNativeAdContainerView view) { return false; }
        };
        AcbExpressAd fullScreen = express(320, 480);

        // The input order is interstitial, 300x250 express, native, 320x480 express. The 300x250
        // ad is dropped and the rest keep their order, which gives 3.
        List<AcbInterstitialAd> result = AcbInterstitialAdManager.toInterstitialAds(
                List.<AcbAd>of(interstitial, express(300, 250), nativeAd, fullScreen));
        assertEquals(3, result.size());
        // An interstitial is handed on as the same object, not wrapped.
        assertSame(interstitial, result.get(0));
        assertTrue(result.get(1) instanceof NativeInterstitialAd);
        // The wrapper keeps the original native ad.
        assertSame(nativeAd, ((NativeInterstitialAd) result.get(1)).getNativeAd());
        assertTrue(result.get(2) instanceof ExpressInterstitialAd);
    }
}
