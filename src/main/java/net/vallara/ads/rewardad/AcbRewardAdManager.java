/*
 * Process-wide entry point for rewarded ads: a lazily created singleton owns one
 * RewardAdDispatcher, and the static preload and fetch helpers and each loader use it to reach
 * placement controllers. init, run once, links config changes and country-code broadcasts to
 * dispatcher.refresh, and activePlacementInProcess calls init before enabling placements. The
 * class also keeps a static list of activity classes that containsPlacementActivity checks by
 * class name.
 */
package net.vallara.ads.rewardad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loader.PlacementController;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

public class AcbRewardAdManager {
    private boolean initialized;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AcbRewardAdManager instance;
    private RewardAdDispatcher dispatcher;
    /**
     * Static, so it is shared across callers whichever instance set it; it is null until
     * setPlacementActivities is called.
     */
    private static Class[] placementActivities = null;

    private AcbRewardAdManager() {
        dispatcher = new RewardAdDispatcher();
    }

    /**
     * Keeps only AcbRewardAd items, in their original order; for example reward, native, reward
     * returns two.
     */
    static List<AcbRewardAd> filterRewardAds(List<AcbAd> ads) {
        List<AcbRewardAd> res = new ArrayList<>();
        for (AcbAd ad : ads) {
            if (ad instanceof AcbRewardAd) {
                res.add((AcbRewardAd) ad);
            }
        }
        return res;
    }

    public static AcbRewardAdManager getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two threads from each creating one.
        if (instance == null) {
            synchronized (AcbRewardAdManager.class) {
                if (instance == null) {
                    instance = new AcbRewardAdManager();
                }
            }
        }
        return instance;
    }

    public static AcbRewardAdLoader createLoaderWithPlacement(String placement) {
        return new AcbRewardAdLoader(placement);
    }

    public static void preload(int maxCacheSize, String placement) {
        // A non-positive size or an empty name is logged and ignored.
        if (maxCacheSize <= 0 || placement.length() == 0) {
            AcbLog.d("Parameter is not legal");
            return;
        }
        Context context = AcbApplicationHelper.getContext();
        PlacementController loader = getInstance().dispatchController(context, placement);
        if (loader == null) {
            return;
        }
        loader.preloadAds(AcbApplicationHelper.getContext(), maxCacheSize);
    }


    public static List<AcbRewardAd> fetch(String placement, int maxFetchNum) {
        Context context = AcbApplicationHelper.getContext();
        PlacementController loader = getInstance().dispatchController(context, placement);
        // A placement with no controller gives an empty list, never null.
        if (loader == null) {
            return new ArrayList<>();
        }
        return filterRewardAds(loader.fetchAds(maxFetchNum, false));
    }

    public boolean containsPlacementActivity(String name) {
        // Before any activities are set, every name is reported absent.
        if (placementActivities == null) {
            return false;
        }
        // Matching uses fully qualified names from Class.getName, so a class
        // com.example.RewardActivity matches only that exact string.
        List<String> names = new ArrayList<String>();
        for (Class clazz : placementActivities) {
            names.add(clazz.getName());
        }
        return names.contains(name);

    }


    public void setPlacementActivities(Class... activities) {
        // The varargs array is stored as given and replaces any earlier list.
        AcbRewardAdManager.placementActivities = activities;
    }

    public PlacementController dispatchController(Context context, String placement) {
        return dispatcher.loadController(context, placement);
    }


    public void activePlacementInProcess(String... placements) {
        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  activePlacementInProcess ");
        // init runs even with no placements, and its flag makes repeated calls return early.
        AcbRewardAdManager.getInstance().init(AcbApplicationHelper.getApplication());
        if (placements != null && placements.length > 0) {
            dispatcher.enablePlacements(placements);
            AdConfig.putExtraData("CONFIG_PLACEMENTS", placements);
        }
        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  activePlacementInProcess  end");
    }

    public void deactivePlacementInProcess(String... placements) {
        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  deactivePlacementInProcess ");
        if (placements != null && placements.length > 0) {
            dispatcher.disablePlacements(placements);
        }
        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  deactivePlacementInProcess  end");
    }

    public RewardAdDispatcher getDispatcher() {
        return dispatcher;
    }

    public synchronized void init(Application application) {
        // Later calls return at once, keeping one config listener and one receiver.
        if (initialized) {
            return;
        }
        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  init ");
        initialized = true;
        AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {
                dispatcher.refresh();
            }
        });

        // Register for receiving message
        IntentFilter newFilter = new IntentFilter();
        newFilter.addAction("net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED");
        countryCodeReceiver = new RewardCountryCodeReceiver();
        // Only local broadcasts reach it, and the receiver is held in the instance field.
        LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(countryCodeReceiver, newFilter);
        AcbLog.i("SelmeTraInit", "AcbRewardAdManager  init  end");

    }

    class RewardCountryCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatcher.refresh();
        }

    }

    private RewardCountryCodeReceiver countryCodeReceiver;

}
