package net.vallara.ads.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loader.PoolConfig;

/**
 * Process-wide status of each placement: whether it is loading and how many ads its pool holds.
 */
public class AdPlacementRegistry {
    private static final Map<String, Boolean> loading = new ConcurrentHashMap<>();
    private static final Map<String, Integer> inventory = new ConcurrentHashMap<>();

    /**
     * Registering again resets the placement to an idle state with an empty inventory.
     */
    public static void register(PoolConfig config) {
        inventory.put(config.getPlacementName(), 0);
        loading.put(config.getPlacementName(), false);
    }

    public static void setLoading(String placementName, boolean isLoading) {
        // Null names are skipped because ConcurrentHashMap rejects null keys.
        if (placementName != null) {
            loading.put(placementName, isLoading);
            AcbLog.d("AdPlacementRegistry", placementName + " loading=" + isLoading);
        }
    }

    /**
     * The placement name must be non-null, as ConcurrentHashMap rejects null keys.
     */
    public static void updateInventory(PoolConfig config, int inventorySize) {
        inventory.put(config.getPlacementName(), inventorySize);
        AcbLog.d("AdPlacementRegistry", config.getPlacementName() + " inventory=" + inventorySize);
    }
}
