/*
 * Typed native-ad front end over the generic AdLoader. It resolves its placement's controller
 * through the AcbNativeAdManager singleton and adapts the base load callback to a listener that
 * receives only native ads. The constructor is package-private, so the manager creates instances.
 */
package net.vallara.ads.nativead;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.PlacementController;

public class AcbNativeAdLoader extends AdLoader {

    public static final String configPath = "nativeAds";

    AcbNativeAdLoader(String placement) {
        super(placement);
    }

    @Override
    protected PlacementController getLoader() {
        // The controller is resolved on first use and kept in the inherited field. A null result
        // from the dispatcher is not kept, so the next call asks again.
        if (loader == null) {
            loader = AcbNativeAdManager.getInstance().dispatchController(context, placement);
        }
        return loader;
    }

    public void load(int maxNum, final AcbNativeAdLoadListener listener) {
        // A null listener stays null, so the base load runs with no callback.
        Listener innerListener = null;
        if (listener != null) {
            innerListener = new Listener() {

                @Override
                public void onAdsLoaded(AdLoader adLoader, List<AcbAd> ads) {
                    listener.onAdReceived((AcbNativeAdLoader) adLoader, AcbNativeAdManager.filterNativeAds(ads));
                }

                @Override
                public void onAdsFailed(AdLoader adLoader, AcbError error) {
                    listener.onAdFinished((AcbNativeAdLoader) adLoader, error);
                }
            };
        }
        load(maxNum, innerListener);
    }

    public interface AcbNativeAdLoadListener {
        void onAdReceived(AcbNativeAdLoader adLoader, List<AcbNativeAd> ads);

        void onAdFinished(AcbNativeAdLoader adLoader, AcbError error);
    }

}
