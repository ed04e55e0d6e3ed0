/*
 * Typed rewarded-ad front end over AdLoader. It gets its placement controller from the
 * AcbRewardAdManager singleton and turns the generic load callback into one that receives only
 * reward ads. The package-private constructor leaves creation to the manager.
 */
package net.vallara.ads.rewardad;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.loader.AdLoader;
import net.vallara.ads.loader.PlacementController;

public class AcbRewardAdLoader extends AdLoader {
    public static final String configPath = "rewardedAds";

    AcbRewardAdLoader(String placement) {
        super(placement);
    }


    @Override
    protected PlacementController getLoader() {
        // Cached in the inherited field after the first non-null result; a null result is looked
        // up again next time.
        if (loader == null) {
            loader = AcbRewardAdManager.getInstance().dispatchController(context, placement);
        }
        return loader;
    }

    public void load(int maxNum, final AcbRewardAdLoadListener listener) {
        // With a null listener, the base load is called with a null callback.
        Listener innerListener = null;
        if (listener != null) {
            innerListener = new Listener() {
                @Override
                public void onAdsLoaded(AdLoader adLoader, List<AcbAd> ads) {
                    listener.onAdReceived((AcbRewardAdLoader) adLoader, AcbRewardAdManager.filterRewardAds(ads));
                }

                @Override
                public void onAdsFailed(AdLoader adLoader, AcbError error) {
                    listener.onAdFinished((AcbRewardAdLoader) adLoader, error);
                }
            };
        }
        load(maxNum, innerListener);
    }


    public interface AcbRewardAdLoadListener {
        void onAdReceived(AcbRewardAdLoader adLoader, List<AcbRewardAd> ads);

        void onAdFinished(AcbRewardAdLoader adLoader, AcbError error);
    }


}
