/*
 * A process-wide singleton that connects interstitial placements to its dispatcher and keeps
 * custom layouts per placement and style. The static fetch and preload methods get a
 * PlacementController through the dispatcher. Fetched AcbAd lists are narrowed to interstitial ads
 * by toInterstitialAds. init registers an AdConfig change listener and a local country-code
 * receiver, and each of them makes the dispatcher rebuild its configs. activePlacementInProcess
 * calls init itself before it enables placements.
 */
package net.vallara.ads.interstitialad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.AcbInterstitialLayout;
import net.vallara.ads.loader.PlacementController;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

public class AcbInterstitialAdManager {
    private static AcbInterstitialAdManager instance;
    /**
     * Static, so it is shared across all callers, and setPlacementActivities replaces the whole
     * array.
     */
    private static Class[] placementActivities;
    private CountryCodeReceiver countryCodeReceiver;
    private boolean initialized = false;
    /**
     * The outer key is the lower-cased placement and the inner key is the lower-cased style.
     * "default" at either level is the fallback used by the getters.
     */
    private Map<String, Map<String, AcbInterstitialLayout>> interstitialLayouts = new HashMap();
    private Map<String, Map<String, AcbContentLayout>> contentLayouts = new HashMap();
    private AcbInterstitialAdDispatcher dispatcher = new AcbInterstitialAdDispatcher();

    private AcbInterstitialAdManager() {
    }

    /**
     * Interstitial ads are kept as they are and native ads are wrapped. Express ads are wrapped
     * only at exactly 320 by 480, and anything else is skipped. Example: an express ad of 300 by
     * 250 is dropped, so three input ads can give two results.
     */
    static List<AcbInterstitialAd> toInterstitialAds(List<AcbAd> ads) {
        List<AcbInterstitialAd> result = new ArrayList<>();
        for (AcbAd ad : ads) {
            if (ad instanceof AcbInterstitialAd) {
                result.add((AcbInterstitialAd) ad);
            } else if (ad instanceof AcbNativeAd) {
                result.add(new NativeInterstitialAd(ad.getVendorConfig(), (AcbNativeAd) ad));
            } else if ((ad instanceof AcbExpressAd) && ((AcbExpressAd) ad).getAdSize().getWidth() == 320 && ((AcbExpressAd) ad).getAdSize().getHeight() == 480) {
                result.add(new ExpressInterstitialAd(ad.getVendorConfig(), (AcbExpressAd) ad));
            }
        }
        return result;
    }

    public static AcbInterstitialAdLoader createLoaderWithPlacement(String placement) {
        return new AcbInterstitialAdLoader(placement);
    }

    public static List<AcbInterstitialAd> fetch(String placement, int count) {
        PlacementController loader = getInstance().dispatchController(AcbApplicationHelper.getContext(), placement);
        if (loader == null) {
            return new ArrayList();
        }
        // Returns an empty list rather than null when no controller is found.
        return toInterstitialAds(loader.fetchAds(count, false));
    }

    public static synchronized AcbInterstitialAdManager getInstance() {
        // The static synchronized modifier and this block lock the same class object, so only one
        // instance is ever created.
        synchronized (AcbInterstitialAdManager.class) {
            if (instance == null) {
                instance = new AcbInterstitialAdManager();
            }
            return instance;
        }
    }

    public static void preload(int count, String placement) {
        // A count of zero or less, or an empty placement, is only logged and nothing is preloaded.
        if (count <= 0 || placement.length() == 0) {
            AcbLog.d("Parameter is not legal");
            return;
        }
        PlacementController loader = getInstance().dispatchController(AcbApplicationHelper.getContext(), placement);
        if (loader == null) {
            return;
        }
        loader.preloadAds(AcbApplicationHelper.getContext(), count);
    }

    public void activePlacementInProcess(String... placements) {
        AcbLog.i("SelmeTraInit", "AcbInterstitialAdManager  activePlacementInProcess");
        // init guards itself with a flag, so calling this method repeatedly registers the
        // listeners only once.
        getInstance().init(AcbApplicationHelper.getApplication());
        if (placements != null && placements.length > 0) {
            this.dispatcher.enablePlacements(placements);
            AdConfig.putExtraData("CONFIG_PLACEMENTS", placements);
        }
        AcbLog.i("SelmeTraInit", "AcbInterstitialAdManager  activePlacementInProcess end");
    }

    public void deactivePlacementInProcess(String... placements) {
        AcbLog.i("SelmeTraInit", "AcbInterstitialAdManager  deactivePlacementInProcess");
        if (placements != null && placements.length > 0) {
            this.dispatcher.disablePlacements(placements);
        }
        AcbLog.i("SelmeTraInit", "AcbInterstitialAdManager  deactivePlacementInProcess end");
    }

    public PlacementController dispatchController(Context context, String placement) {
        return this.dispatcher.getController(context, placement);
    }

    public AcbContentLayout getContentLayout(@NonNull String placement, @NonNull String style) {
        // Fallback order: an unknown placement gets the default placement's default style. A known
        // placement gets the requested style if one is set, otherwise its own default style, which
        // may be null.
        Map<String, AcbContentLayout> layouts = this.contentLayouts.get(placement.toLowerCase());
        if (layouts == null) {
            return this.contentLayouts.get("default") == null ? null : this.contentLayouts.get("default").get("default");
        }
        // Example: with only home/default registered, ("HOME", "Dark") finds home, misses dark and
        // returns the home/default layout.
        return layouts.get(layouts.get(style.toLowerCase()) == null ? "default" : style.toLowerCase());
    }

    public AcbInterstitialAdDispatcher getDispatcher() {
        return this.dispatcher;
    }

    public AcbInterstitialLayout getInterstitialLayout(@NonNull String placement, @NonNull String style) {
        Map<String, AcbInterstitialLayout> layouts = this.interstitialLayouts.get(placement.toLowerCase());
        if (layouts == null) {
            // Uses the same fallback rules as getContentLayout, applied to the interstitial layout
            // map.
            return this.interstitialLayouts.get("default") == null ? null : this.interstitialLayouts.get("default").get("default");
        }
        return layouts.get(layouts.get(style.toLowerCase()) == null ? "default" : style.toLowerCase());
    }

    public Class[] getPlacementActivityClasses() {
        return placementActivities;
    }

    public synchronized void init(Application application) {
        // The flag makes later calls no-ops, so the listener and receiver are registered once per
        // instance.
        if (!this.initialized) {
            AcbLog.i("SelmeTraInit", "AcbInterstitialAdManager  init");
            this.initialized = true;
            AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
                @Override // net.vallara.goldeneye.config.AcbConfigChangeListener
                public void onChanged() {
                    // Any config change rebuilds every cached placement config in the dispatcher.
                    AcbInterstitialAdManager.this.dispatcher.reloadConfigs();
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED");
            this.countryCodeReceiver = new CountryCodeReceiver();
            // Uses LocalBroadcastManager, so only broadcasts sent through the same in-process
            // manager reach the receiver.
            LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(this.countryCodeReceiver, intentFilter);
            AcbLog.i("SelmeTraInit", "AcbInterstitialAdManager  init  end");
        }
    }

    /**
     * Keys are lower-cased here and in the getters, so lookups ignore case. Storing a null layout
     * still counts as absent in the getters, which then fall back to "default".
     */
    public void setCustomLayout(@NonNull String placement, @NonNull String style, AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        Map<String, AcbInterstitialLayout> interstitialLayouts = this.interstitialLayouts.get(placement.toLowerCase());
        if (interstitialLayouts == null) {
            interstitialLayouts = new HashMap<>();
            this.interstitialLayouts.put(placement.toLowerCase(), interstitialLayouts);
        }
        interstitialLayouts.put(style.toLowerCase(), interstitialLayout);
        Map<String, AcbContentLayout> contentLayouts = this.contentLayouts.get(placement.toLowerCase());
        if (contentLayouts == null) {
            contentLayouts = new HashMap<>();
            this.contentLayouts.put(placement.toLowerCase(), contentLayouts);
        }
        contentLayouts.put(style.toLowerCase(), contentLayout);
    }

    public void setCustomLayout(@NonNull String placement, AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        // Registers under the "default" style, which is the fallback for any unset style of this
        // placement.
        setCustomLayout(placement, "default", interstitialLayout, contentLayout);
    }

    public void setCustomLayout(AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        // Registers the default/default pair, the fallback for placements that have no layouts of
        // their own.
        setCustomLayout("default", interstitialLayout, contentLayout);
    }

    public void setPlacementActivities(Class... activities) {
        placementActivities = activities;
    }

    class CountryCodeReceiver extends BroadcastReceiver {
        CountryCodeReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's contents; any country-code broadcast triggers the same rebuild
            // as a config change.
            AcbInterstitialAdManager.this.dispatcher.reloadConfigs();
        }
    }
}
