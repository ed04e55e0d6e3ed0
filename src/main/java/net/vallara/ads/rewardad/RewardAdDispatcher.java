/*
 * Rewarded-ad dispatcher that caches one RewardAdEntry per placement, built from the rewardedAds
 * section of AdConfig, and passes it to the inherited createLoader to get a PlacementController.
 * refresh rebuilds each cached entry from current config, drops placements whose config is now
 * null or empty, and then calls refreshAll.
 */
package net.vallara.ads.rewardad;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.loader.AdLoaderManager;
import net.vallara.ads.loader.PlacementController;
import net.vallara.ads.loader.PoolConfig;

public class RewardAdDispatcher extends AdLoaderManager {
    private HashMap<String, RewardAdEntry> entries = new HashMap<>();

    protected PlacementController loadController(Context context, String placement) {
        return createLoader(context, createConfig(placement));
    }

    protected synchronized void refresh() {
        Iterator<Map.Entry<String, RewardAdEntry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, RewardAdEntry> entry = it.next();
            String placement = entry.getKey();
            Map<String, ?> config = AdConfig.getMap(AcbRewardAdLoader.configPath, placement);
            // createIfValid returns null for missing or empty config, and the placement is then
            // removed below. Replacing a value under an existing key does not disturb the
            // iterator.
            RewardAdEntry rewardAdEntry = RewardAdEntry.createIfValid(placement, config);
            if (rewardAdEntry != null) {
                entries.put(placement, rewardAdEntry);
            } else {
                it.remove();
            }
        }
        refreshAll();
    }

    @Override
    protected boolean shouldLoad(String placement) {
        String strategy = AdConfig.optString("", AcbRewardAdLoader.configPath, placement,
                                             "preload",
                                             "strategy");
        // Only session or app, compared ignoring case, permit loading; anything else returns
        // false.
        if ("session".equalsIgnoreCase(strategy)) {
            return true;
        } else if ("app".equalsIgnoreCase(strategy)) {
            return true;
        }
        return false;
    }

    @Override
    protected PoolConfig createConfig(String placement) {
        if (placement == null) {
            return null;
        }
        // The cached RewardAdEntry is itself a PoolConfig, so it is returned directly. Placements
        // with no valid config are never cached and are read again on each call.
        RewardAdEntry cachedEntry = entries.get(placement);
        if (cachedEntry != null) {
            return cachedEntry;
        }
        Map<String, ?> config = AdConfig.getMap(AcbRewardAdLoader.configPath, placement);
        RewardAdEntry rewardAdEntry = RewardAdEntry.createIfValid(placement, config);
        if (rewardAdEntry != null) {
            entries.put(placement, rewardAdEntry);
        }
        return rewardAdEntry;
    }

}
