/*
 * Native-ad dispatcher that caches one PoolConfig per placement, built from the nativeAds section
 * of AdConfig, and hands it to the inherited createLoader to obtain a PlacementController. refresh
 * rebuilds each cached entry from current config and then calls refreshAll. createConfig and
 * refresh are both synchronized on the dispatcher, so a lookup never sees a half-rebuilt map.
 */
package net.vallara.ads.nativead;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.loader.AdLoaderManager;
import net.vallara.ads.loader.PlacementController;
import net.vallara.ads.loader.PoolConfig;

public class NativeAdDispatcher extends AdLoaderManager {
    private HashMap<String, PoolConfig> entries = new HashMap<>();

    /**
     * Synchronized like refresh, which rewrites the cache on another thread.
     */
    @Override
    protected synchronized PoolConfig createConfig(String placement) {
        // When a placement's config yields no PoolConfig, nothing is cached, so each later lookup
        // reads the config again.
        if (placement == null) {
            return null;
        }
        if (entries.get(placement) != null) {
            return entries.get(placement);
        }
        Map<String, ?> config = AdConfig.getMap(AcbNativeAdLoader.configPath, placement);
        PoolConfig poolConfig = PoolConfig.create(placement, config);
        if (poolConfig != null) {
            entries.put(placement, poolConfig);
        }
        return poolConfig;
    }


    protected PlacementController loadController(Context context, String placement) {
        return createLoader(context, createConfig(placement));
    }

    protected synchronized void refresh() {
        Iterator<Map.Entry<String, PoolConfig>> it = entries.entrySet().iterator();

        while (it.hasNext()) {
            String placement = it.next().getKey();
            Map<String, ?> config = AdConfig.getMap(AcbNativeAdLoader.configPath, placement);
            // Replacing the value under an existing key is not a structural change, so iteration
            // continues without a ConcurrentModificationException. Entries whose config no longer
            // builds are removed through the iterator.
            PoolConfig poolConfig = PoolConfig.create(placement, config);
            if (poolConfig != null) {
                entries.put(placement, poolConfig);
            } else {
                it.remove();
            }
        }
        refreshAll();
    }

    @Override
    protected boolean shouldLoad(String placement) {
        String strategy = AdConfig.optString("", AcbNativeAdLoader.configPath, placement,
                                             "preload",
                                             "strategy");
        // Only the strategies session and app, in any case, allow loading; any other value gives
        // false.
        if ("session".equalsIgnoreCase(strategy)) {
            return true;
        } else if ("app".equalsIgnoreCase(strategy)) {
            return true;
        }
        return false;
    }


}
