/*
 * Keeps the set of enabled placement names and at most one PlacementController per name.
 * Subclasses decide through shouldLoad whether an enabled placement gets a pool, and build its
 * PoolConfig through createConfig. enablePlacements adds names and creates pools, refreshAll
 * pushes fresh configs to existing pools and creates missing ones, and disablePlacements removes
 * names and releases their pools. The public mutators synchronize on the manager, and createLoader
 * only serves enabled names, so a placement must be enabled before a pool can exist for it.
 */
package net.vallara.ads.loader;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * 管理一组广告位的所有广告缓存池（{@link PlacementController}）.
 */
public abstract class AdLoaderManager {
    /**
     * Pools keyed by placement name; entries leave only through removeLoader.
     */
    private HashMap<String, PlacementController> loaders = new HashMap<String, PlacementController>();
    /**
     * Enabled names; createLoader refuses any config whose name is missing here.
     */
    private CopyOnWriteArrayList<String> placementNames = new CopyOnWriteArrayList<String>();

    /**
     * 通过一个配置对象创建一个对应的缓存池对象.
     *
     * <P>同一个广告位只会创建一个缓存池；广告位未启用时返回null.
     *
     * @param context 上下文
     * @param config  广告位的配置对象
     * @return 缓存池对象
     */
    public synchronized PlacementController createLoader(Context context, PoolConfig config) {
        if (config == null) {
            return null;
        }

        // Checked before the map, so a disabled name gets null even if its old pool is still
        // mapped.
        if (!placementNames.contains(config.getPlacementName())) {
            return null;
        }

        PlacementController loader = loaders.get(config.getPlacementName());
        if (loader != null) {
            return loader;
        }

        PlacementController controller = new PlacementController(context, config, this);
        loaders.put(config.getPlacementName(), controller);

        return controller;
    }

    /**
     * 删除当前的缓存池
     *
     * @param loader 缓存池
     */
    protected synchronized void removeLoader(PlacementController loader) {
        // Removes by the controller's config name, so it drops whatever pool is currently mapped
        // under that name.
        loaders.remove(loader.getConfig().getPlacementName());
    }

    /**
     * Enable placements which is able to load.
     *
     * @param placementNamesToEnable placements
     */
    public synchronized void enablePlacements(String... placementNamesToEnable) {
        // A null or empty argument list changes nothing.
        if (placementNamesToEnable == null || placementNamesToEnable.length <= 0) {
            return;
        }

        for (String placement : placementNamesToEnable) {
            if (placementNames.contains(placement)) {
                continue;
            }

            placementNames.add(placement);

            // A name re-enabled while its old pool is still mapped gets no new pool.
            if (loaders.containsKey(placement)) {
                continue;
            }

            if (!shouldLoad(placement)) {
                continue;
            }

            PoolConfig config = createConfig(placement);
            createLoader(AcbApplicationHelper.getContext(), config);
        }
    }

    protected abstract boolean shouldLoad(String placement);

    /**
     * Existing pools keep their object and receive a freshly built config; enabled names without a
     * pool get one if shouldLoad now allows it.
     */
    public synchronized void refreshAll() {
        for (String placement : placementNames) {
            if (loaders.containsKey(placement)) {
                PoolConfig poolConfig = createConfig(placement);
                loaders.get(placement).updateConfig(poolConfig);
            } else {
                if (!shouldLoad(placement)) {
                    continue;
                }

                PoolConfig config = createConfig(placement);
                createLoader(AcbApplicationHelper.getContext(), config);
            }
        }
    }

    protected abstract PoolConfig createConfig(String placement);

    /**
     * Disable placements, placements which added to enabled list will be removed.
     *
     * @param placementNamesToDisable placements
     */
    public synchronized void disablePlacements(String... placementNamesToDisable) {
        if (placementNamesToDisable == null || placementNamesToDisable.length <= 0) {
            return;
        }

        for (String placement : placementNamesToDisable) {
            if (!placementNames.contains(placement)) {
                continue;
            }

            // The name is removed first, so createLoader refuses it from here on; the pool is
            // released but its map entry stays until removeLoader runs.
            placementNames.remove(placement);

            if (!loaders.containsKey(placement)) {
                continue;
            }

            loaders.get(placement).release();
        }
    }
}
