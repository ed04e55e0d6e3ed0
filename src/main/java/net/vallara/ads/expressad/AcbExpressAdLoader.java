/*
 * Loads ads for one placement and gives them to the caller as express ads. The controller comes
 * lazily from the AcbExpressAdManager singleton. load wraps the caller's listener in a base
 * AdLoader.Listener that converts each loaded AcbAd before forwarding it: express ads pass
 * through, and native ads are wrapped in a NativeAdExpressView.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.nativead.NativeAdExpressView;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.PlacementController;

/**
 * 新广告加载类，请使用这个类进行广告加载
 *
 */
public class AcbExpressAdLoader extends AdLoader {

    public static final String configPath = "expressAds";

    public AcbExpressAdLoader(String placement) {
        super(placement);
    }

    /**
     * An AcbExpressAd is returned by cast, and an AcbNativeAd gets a new NativeAdExpressView
     * around it. Null or any other type gives null.
     */
    static AcbExpressAd toExpressAd(AcbAd ad) {

        if (ad != null) {

            if (ad instanceof AcbExpressAd) {
                return (AcbExpressAd) ad;
            } else if (ad instanceof AcbNativeAd) {
                return new NativeAdExpressView((AcbNativeAd) ad);
            }

        }

        return null;
    }

    private static List<AcbExpressAd> toExpressAds(final List<AcbAd> ads) {

        List<AcbExpressAd> expressAds = new ArrayList<>();
        // Null inputs are skipped, but a non-null ad of neither supported type still adds the null
        // returned by toExpressAd.
        for (AcbAd acbAd : ads) {

            if (acbAd != null) {
                expressAds.add(toExpressAd(acbAd));
            }
        }
        return expressAds;
    }

    @Override
    protected PlacementController getLoader() {
        // The controller is resolved once and kept in the inherited field, so later calls reuse
        // what the manager's dispatcher gave for this placement.
        if (loader == null) {
            loader = AcbExpressAdManager.getInstance().getAdLoader(context, placement);
        }
        return loader;
    }

    /**
     * @param n                                  一次操作需要加载的广告
     * @param acbExpressAdLoadListener 广告加载监听器
     */
    public void load(int n,final AcbExpressAdLoadListener acbExpressAdLoadListener) {
        // Without a caller listener, null goes to the base load. Otherwise both callbacks cast the
        // loader back to AcbExpressAdLoader.
        AdLoader.Listener listener = acbExpressAdLoadListener != null ? new AdLoader.Listener() {
            @Override
            public void onAdsLoaded(AdLoader loader, List<AcbAd> ads) {
                acbExpressAdLoadListener.onAdReceived((AcbExpressAdLoader) loader, toExpressAds(ads));
            }

            @Override
            public void onAdsFailed(AdLoader loader, AcbError error) {
                acbExpressAdLoadListener.onAdFinished((AcbExpressAdLoader) loader, error);
            }
        } : null;
        load(n, listener);
    }

    public interface AcbExpressAdLoadListener {
        /**
         * 广告加载后会出发此回调
         */
        void onAdReceived(AcbExpressAdLoader acbExpressAdLoader, List<AcbExpressAd> ads);

        /**
         * 广告加载失败后会执行的回调
         */
        void onAdFinished(AcbExpressAdLoader acbExpressAdLoader, AcbError acbError);

    }


}
