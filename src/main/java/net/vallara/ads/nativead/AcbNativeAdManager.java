/*
 * Process-wide entry point for native ads: a lazily created singleton owns one NativeAdDispatcher,
 * and the static preload and fetch helpers and each loader's getLoader reach placement controllers
 * through it. init hooks both config changes and country-code broadcasts to dispatcher.refresh, so
 * cached placement settings are rebuilt when either changes. activePlacementInProcess calls init
 * itself before enabling placements.
 */
package net.vallara.ads.nativead;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loader.PlacementController;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

public class AcbNativeAdManager {
    /**
     * Guarded by the synchronized init, so the listener and receiver are registered once per
     * instance.
     */
    private boolean initialized = false;
    private NativeAdDispatcher dispatcher;
    private static AcbNativeAdManager instance;

    private AcbNativeAdManager() {
        dispatcher = new NativeAdDispatcher();
    }

    /**
     * Keeps only AcbNativeAd items, in their original order; for example native, other, native
     * gives a list of two. A null list throws on iteration.
     */
    static List<AcbNativeAd> filterNativeAds(List<AcbAd> ads) {
        List<AcbNativeAd> res = new ArrayList<>();
        for (AcbAd ad : ads) {
            if (ad instanceof AcbNativeAd) {
                res.add((AcbNativeAd) ad);
            }
        }
        return res;
    }

    public static AcbNativeAdLoader createLoaderWithPlacement(String placement) {
        return new AcbNativeAdLoader(placement);
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AcbNativeAdManager getInstance() {
        if (instance == null) {
            instance = new AcbNativeAdManager();
        }
        return instance;
    }

    public static void preload(int maxCacheSize, String placement) {
        // Rejects a non-positive cache size or an empty placement name before any controller is
        // looked up.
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

    public static List<AcbNativeAd> fetch(String placement, int maxFetchNum) {
        AcbLog.w(AcbNativeAdLoader.class.getSimpleName(), "Please use the \"fetch\" interface in caution");
        Context context = AcbApplicationHelper.getContext();
        PlacementController loader = getInstance().dispatchController(context, placement);
        // Callers get an empty list rather than null when the placement has no controller.
        if (loader == null) {
            return new ArrayList<>();
        }
        return filterNativeAds(loader.fetchAds(maxFetchNum, false));
    }

    public void activePlacementInProcess(String... placements) {
        AcbLog.i("SelmeTraInit", "AcbNativeAdManager  activePlacementInProcess ");
        // init runs even when no placements are given, and its own flag makes repeat calls return
        // early.
        getInstance().init(AcbApplicationHelper.getApplication());
        if (placements != null && placements.length > 0) {
            dispatcher.enablePlacements(placements);
            // The enabled names are also stored in AdConfig under the CONFIG_PLACEMENTS key.
            AdConfig.putExtraData("CONFIG_PLACEMENTS", placements);
        }
        AcbLog.i("SelmeTraInit", "AcbNativeAdManager  activePlacementInProcess end");
    }

    public void deactivePlacementInProcess(String... placements) {
        AcbLog.i("SelmeTraInit", "AcbNativeAdManager  deactivePlacementInProcess ");
        if (placements != null && placements.length > 0) {
            dispatcher.disablePlacements(placements);
        }
        AcbLog.i("SelmeTraInit", "AcbNativeAdManager  deactivePlacementInProcess end");
    }

    public PlacementController dispatchController(Context context, String placement) {
        return dispatcher.loadController(context, placement);
    }

    public NativeAdDispatcher getDispatcher() {
        return dispatcher;
    }

    public synchronized void init(Application application) {
        // Second and later calls return at once, keeping a single config listener and receiver.
        if (initialized) {
            return;
        }
        AcbLog.i("SelmeTraInit", "AcbNativeAdManager  init ");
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

        countryCodeReceiver = new NativeCountryCodeReceiver();
        // Registered with the local broadcast manager, so only broadcasts sent through that
        // manager in this process reach it.
        LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(countryCodeReceiver, newFilter);
        AcbLog.i("SelmeTraInit", "AcbNativeAdManager  init  end");

    }

    class NativeCountryCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A country code change triggers the same rebuild as a config change.
            dispatcher.refresh();
        }

    }

    private NativeCountryCodeReceiver countryCodeReceiver;


}
