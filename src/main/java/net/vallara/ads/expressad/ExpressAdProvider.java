/*
 * Resolves per-placement express ad settings from the "expressAds" section of AdConfig and feeds
 * them to the inherited loader code. createConfig builds a PlacementConfig on first request and
 * caches it. getController turns that config into a loader, and shouldLoad answers from the
 * preload strategy. reloadPlacements re-reads every cached entry, then refreshes all loaders.
 */
package net.vallara.ads.expressad;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.loader.AdLoaderManager;
import net.vallara.ads.loader.PlacementController;
import net.vallara.ads.loader.PoolConfig;

public class ExpressAdProvider extends AdLoaderManager {
	/**
	 * Keyed by placement id; holds only non-null configs, because create returns null for a
	 * missing or empty map.
	 */
	private HashMap<String, PlacementConfig> placements = new HashMap<>();

	PlacementController getController(Context context, String placementId) {
		return createLoader(context, createConfig(placementId));
	}

	protected synchronized void reloadPlacements() {
		Iterator<Map.Entry<String, PlacementConfig>> iterator = placements.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, PlacementConfig> entry = iterator.next();
			String placementId = entry.getKey();
			PlacementConfig config = PlacementConfig.create(placementId, AdConfig.getMap("expressAds", placementId));
			if (config != null) {
				// A put on an existing key only swaps the value, so it is allowed during
				// iteration; removal has to go through the iterator.
				placements.put(placementId, config);
			} else {
				iterator.remove();
			}
		}
		refreshAll();
	}

	@Override
	protected boolean shouldLoad(String placementName) {
		String strategy = AdConfig.optString("", "expressAds", placementName, "preload", "strategy");
		// Only "session" or "app", in any letter case, enables loading; with "" passed as the
		// default, a missing value returns false.
		return "session".equalsIgnoreCase(strategy) || "app".equalsIgnoreCase(strategy);
	}

	@Override
	protected PoolConfig createConfig(String placementId) {
		if (placementId == null) {
			return null;
		}

		if (placements.get(placementId) != null) {
			return placements.get(placementId);
		}

		PlacementConfig config = PlacementConfig.create(placementId, AdConfig.getMap("expressAds", placementId));
		AcbExpressAdManager.getInstance().cacheAdConfig(config);
		if (config != null) {
			placements.put(placementId, config);
		}
		return config;
	}
}
