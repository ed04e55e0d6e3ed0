/*
 * Builds and caches interstitial pool configs per placement from the interstitialAds section of
 * AdConfig, and hands them to the inherited loader code. createConfig fills the cache lazily.
 * reloadConfigs rebuilds every cached entry after a change, drops placements whose section is now
 * missing or empty, then calls refreshAll.
 */
package net.vallara.ads.interstitialad;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.loader.AdLoaderManager;
import net.vallara.ads.loader.PlacementController;
import net.vallara.ads.loader.PoolConfig;

public class AcbInterstitialAdDispatcher extends AdLoaderManager {
    private HashMap<String, ExpressInterstitialConfig> configs = new HashMap<>();

    protected PlacementController getController(Context context, String placement) {
        // Passes on whatever createConfig returns, including null when the placement has no config
        // section.
        return createLoader(context, createConfig(placement));
    }

    protected synchronized void reloadConfigs() {
        Iterator<Map.Entry<String, ExpressInterstitialConfig>> iterator = this.configs.entrySet().iterator();
        while (iterator.hasNext()) {
            String placement = iterator.next().getKey();
            ExpressInterstitialConfig config = ExpressInterstitialConfig.create(placement, AdConfig.getMap(AcbInterstitialAdLoader.configPath, placement));
            if (config != null) {
                // Replacing the value of an existing key is not a structural change, so the
                // iterator stays valid.
                this.configs.put(placement, config);
            } else {
                // Removing through the iterator rather than the map avoids
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        // Runs after the cache is rebuilt, so the refresh sees the new configs.
        refreshAll();
    }

    @Override // net.vallara.ads.loader.AdLoaderManager
    protected boolean shouldLoad(String placement) {
        // With the empty default, a missing preload strategy yields false; only "app" or
        // "session", in any letter case, give true.
        String strategy = AdConfig.optString("", AcbInterstitialAdLoader.configPath, placement, "preload", "strategy");
        if ("app".equalsIgnoreCase(strategy)) {
            return true;
        }
        return "session".equalsIgnoreCase(strategy);
    }

    @Override // net.vallara.ads.loader.AdLoaderManager
    protected PoolConfig createConfig(String placement) {
        if (placement == null) {
            return null;
        }
        // A null result is never cached, so later calls read AdConfig again.
        if (this.configs.get(placement) != null) {
            return this.configs.get(placement);
        }
        ExpressInterstitialConfig config = ExpressInterstitialConfig.create(placement, AdConfig.getMap(AcbInterstitialAdLoader.configPath, placement));
        if (config != null) {
            this.configs.put(placement, config);
        }
        return config;
    }
}
