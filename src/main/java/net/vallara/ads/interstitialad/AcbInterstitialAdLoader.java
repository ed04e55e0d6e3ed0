/*
 * A loader bound to one placement that gets its controller from the AcbInterstitialAdManager
 * singleton. It turns the generic load callbacks into interstitial-typed ones.
 */
package net.vallara.ads.interstitialad;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.PlacementController;

public class AcbInterstitialAdLoader extends AdLoader {
    public static final String configPath = "interstitialAds";

    AcbInterstitialAdLoader(String placement) {
        super(placement);
    }

    @Override
    protected PlacementController getLoader() {
        // The controller is looked up once and kept in the inherited field; a null result is
        // looked up again on the next call.
        if (loader == null) {
            loader = AcbInterstitialAdManager.getInstance().dispatchController(context, placement);
        }
        return loader;
    }

    public interface AcbInterstitialAdLoadListener {
        void onAdFinished(AcbInterstitialAdLoader loader, AcbError error);

        void onAdReceived(AcbInterstitialAdLoader loader, List<AcbInterstitialAd> ads);
    }

    public void load(int count, final AcbInterstitialAdLoadListener listener) {
        // Stays null when no listener is given, and null is then passed to the inherited load.
        AdLoader.Listener innerListener = null;
        if (listener != null) {
            innerListener = new AdLoader.Listener() {
                @Override // net.vallara.ads.loader.AdLoader.Listener
                public void onAdsLoaded(AdLoader loader, List<AcbAd> ads) {
                    // The loaded list goes through toInterstitialAds, which drops ads it cannot
                    // show as interstitials, so the list received may be shorter or empty.
                    listener.onAdReceived((AcbInterstitialAdLoader) loader, AcbInterstitialAdManager.toInterstitialAds(ads));
                }

                @Override // net.vallara.ads.loader.AdLoader.Listener
                public void onAdsFailed(AdLoader loader, AcbError error) {
                    listener.onAdFinished((AcbInterstitialAdLoader) loader, error);
                }
            };
        }
        load(count, innerListener);
    }
}
