/*
 * Turns one ad pool's configuration map into typed settings: preload strategy and inventory,
 * preemption timing, pre-cache flags, several boolean switches and a placement that holds serial
 * and parallel vendor lists. create rejects null or empty maps, and the constructor then runs
 * parseConfig, which builds the nested configs in a fixed order and hands the PreCacheConfig into
 * the placement so that each vendor is created with it. Each vendor entry is dropped when the
 * device OS release or the country code fails that entry's prefix filter lists. The vendors that
 * remain are sorted by descending CPM. createPlacement and createVendor are protected hooks that
 * subclasses can override to build these parts differently.
 */
package net.vallara.ads.loader;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AcbPolicyConfig;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.countrycode.AcbCountryCodeManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class PoolConfig {
    /**
     * poolName is stored before parseConfig runs, because parseConfig and the placement read it
     * while this constructor is still in progress.
     */
    protected PoolConfig(String name, Map<String, ?> config) {
        poolName = name;
        parseConfig(poolName, config);
    }

    // Returns true when the value is rejected by the "<key>Filter" list, or matched by the "<key>Exception" list.
    private static boolean isFilteredOut(Map<String, ?> vendor, String key, String value) {
        String keyFilter = key + "Filter";
        String keyException = key + "Exception";
        // Both the value and every prefix are upper-cased with Locale.US, so matching ignores case
        // and gives the same result on any device locale; value must be non-null or this line
        // throws.
        value = value.toUpperCase(Locale.US);

        final List<?> listFilter = AcbMapUtils.getList(vendor, keyFilter);
        final List<?> listException = AcbMapUtils.getList(vendor, keyException);
        // A non-empty Filter list acts as an allow-list of prefixes, and the Exception list is
        // then ignored. For example, with osVersionFilter ["4.", "5"], the value "5.1" is kept
        // because it starts with "5", and "6.0" is rejected.
        if (listFilter != null && listFilter.size() > 0) {
            for (Object prefix : listFilter) {
                if (prefix instanceof String && value.startsWith(((String) prefix).toUpperCase(Locale.US))) {
                    return false;
                }
            }
            return true;
        } else if (listException != null && listException.size() > 0) {
            for (Object prefix : listException) {
                if (prefix instanceof String && value.startsWith(((String) prefix).toUpperCase(Locale.US))) {
                    return true;
                }
            }
        }
        // With neither list present, or with no match in the Exception list, the vendor is kept.
        return false;
    }

    /**
     * Returns null for a missing or empty map, so callers must check for null before using the
     * result.
     */
    public static PoolConfig create(final String name, final Map<String, ?> config) {
        if (config == null || config.size() == 0) {
            return null;
        }

        return new PoolConfig(name, config);
    }

    /**
     * One placement: its policy, plus two vendor lists that have already been filtered and sorted
     * by CPM, plus the parallel-request settings.
     */
    public static class PlacementConfig {
        private String poolName;
        private AcbPolicyConfig policyConfig;
        private int parallelCount;
        private int tempInventoryTime;
        private List<AcbVendorConfig> parallelList;
        private List<AcbVendorConfig> serialList;

        protected PlacementConfig(Map<String, ?> config, String poolName, PreCacheConfig preCacheConfig) {
            this.poolName = poolName;
            // The policy must be built before parseConfig, because buildVendors attaches this same
            // instance to every vendor; building it later would leave the vendors with a null
            // policy.
            policyConfig = AcbPolicyConfig.createPolicyConfig(AcbMapUtils.getMap(config, "policy"));
            parseConfig(config, poolName, preCacheConfig);
        }

        private List<AcbVendorConfig> buildVendors(Map<String, ?> config, String vendorsName, PreCacheConfig preCacheConfig) {
            // A missing key gives null here, and the method then returns an empty list, so the two
            // list fields are never null after parseConfig.
            List<Map<String, Object>> vendors = AcbMapUtils.getList(config, vendorsName);
            List<AcbVendorConfig> result = new ArrayList<>();
            // The country code may be null before it is known; it becomes "" so isFilteredOut gets
            // a non-null value. With a region Filter list, "" matches only an empty-string entry,
            // so such vendors are dropped.
            String region = AcbCountryCodeManager.getInstance().getCountryCode();
            region = (region == null) ? "" : region;
            String osVersion = Build.VERSION.RELEASE;
            if (vendors != null) {
                for (Map<String, Object> vendor : vendors) {
                    // The OS version is checked before the region, and a vendor is kept only if it
                    // passes both checks.
                    boolean reject = isFilteredOut(vendor, "osVersion", osVersion);
                    if (reject) {
                        continue;
                    }

                    reject = isFilteredOut(vendor, "region", region);
                    if (reject) {
                        continue;
                    }
                    // Entries that createVendor turns into null are skipped silently.
                    AcbVendorConfig vendorConfig = createVendor(vendor, poolName, preCacheConfig);
                    if (vendorConfig != null) {
                        vendorConfig.setPolicyConfig(policyConfig);
                        result.add(vendorConfig);
                    }
                }
            }
            // Highest CPM first
            Collections.sort(result, new Comparator<AcbVendorConfig>() {
                @Override
                public int compare(AcbVendorConfig lhs, AcbVendorConfig rhs) {
                    // Equal CPMs compare as 0, and Collections.sort is stable, so ties keep their
                    // config order: CPMs 1.5, 3.0, 1.5 sort to 3.0 followed by the two 1.5 entries
                    // in their original order.
                    if (rhs.getCPM() == lhs.getCPM()) {
                        return 0;
                    }
                    return (rhs.getCPM() > lhs.getCPM()) ? 1 : -1;
                }
            });
            return result;
        }

        protected void parseConfig(Map<String, ?> config, String poolName, PreCacheConfig preCacheConfig) {
            // Both lists are built with the same region and OS values and the same PreCacheConfig,
            // so a vendor may appear in both lists if the config lists it twice.
            serialList = buildVendors(config, "serialList", preCacheConfig);
            parallelList = buildVendors(config, "parallelList", preCacheConfig);
            parallelCount = AcbMapUtils.optInteger(config, 0, "parallelCount");
            tempInventoryTime = AcbMapUtils.optInteger(config, 0, "tempInventoryTime");
            // A missing, zero or negative count is derived as a third of the parallel list,
            // rounded, with a minimum of 1. For example, 7 vendors give round(2.33) = 2, 8 give 3,
            // and 0 or 1 give round(0.0) or round(0.33) = 0, which becomes 1.
            if (parallelCount <= 0) {
                parallelCount = Math.round(parallelList.size() / 3f);
                parallelCount = (parallelCount <= 0) ? 1 : parallelCount;

                if (AcbLog.isDebugging()) {
                    AcbLog.d("AcdAd-Test", "ParallelCount: " + parallelCount);
                }
            }

            // The banner check runs only when logging is enabled, so this check never throws when
            // logging is off.
            if (AcbLog.isEnabled()) {
                checkBannerAdapters();
            }
        }

        /**
         * Tries each known banner adapter class by reflection and stops at the first one found. If
         * any is present, it throws when a serial or parallel vendor name contains "express" in
         * any case, unless the name is exactly "admobnativeexpress".
         */
        private void checkBannerAdapters() {
            final String[] bannerAdapters = {
                    "net.vallara.ads.adadapter.AdmobBannerAdapter.AdmobBannerAdapter",
                    "net.vallara.ads.adadapter.AdxBannerAdapter.AdxBannerAdapter",
                    "net.vallara.ads.adadapter.InneractiveBannerAdapter.InneractiveBannerAdapter",
                    "net.vallara.ads.adadapter.MopubBannerAdapter.MopubBannerAdapter",
                    "net.vallara.ads.adadapter.NexageBannerAdapter.NexageBannerAdapter",
                    "net.vallara.ads.adadapter.AmazonBannerAdapter.AmazonBannerAdapter",
            };

            boolean hasBannerAdapter = false;
            for (String className : bannerAdapters) {
                try {
                    // Loading fails with ClassNotFoundException when the adapter is not on the
                    // classpath; that exception is caught so the loop can try the next name.
                    Class.forName(className);
                    hasBannerAdapter = true;
                    break;
                } catch (ClassNotFoundException e) {
                    // Adapter not present, try the next one
                }
            }

            if (hasBannerAdapter) {
                // The two lists are copied into a new list, so the check never changes the lists
                // stored in the fields.
                List<AcbVendorConfig> all = new ArrayList<>();
                all.addAll(serialList);
                all.addAll(parallelList);
                for (AcbVendorConfig vendorConfig : all) {
                    if (!TextUtils.isEmpty(vendorConfig.name()) && vendorConfig.name().toLowerCase(Locale.US).contains("express") &&
                            !vendorConfig.name().toLowerCase(Locale.US).equals("admobnativeexpress")) {
                        throw new RuntimeException("Placement: " + getPlacementName() + " has banner aditem, so remove all the express aditem!");
                    }
                }
            }
        }

        /**
         * Returns the pool name passed to the constructor.
         */
        public String getPlacementName() {
            return poolName;
        }

        /**
         * Override hook for building one vendor; returning null here drops the entry in
         * buildVendors.
         */
        protected AcbVendorConfig createVendor(Map<String, ?> config, String poolName, PreCacheConfig preCacheConfig) {
            return AcbVendorConfig.createVendorConfig(config, poolName, preCacheConfig);
        }

        /**
         * Returns the stored list itself, so changes made by a caller affect this config.
         */
        public List<AcbVendorConfig> getSerialList() {
            return serialList;
        }

        public List<AcbVendorConfig> getParallelList() {
            return parallelList;
        }

        public int getParallelCount() {
            return parallelCount;
        }

        public int getTempInventoryTime() {
            return tempInventoryTime;
        }

        @Override
        public String toString() {
            //formatter off
            return super.toString() + ": { " +
                    "\n\t" +
                    "parallelCount" + "=" + parallelCount +
                    "\n\t" +
                    "tempInventoryTime" + "=" + tempInventoryTime +
                    "\n\t" +
                    "parallelList" + "=" + parallelList +
                    "\n\t" +
                    "serialList" + "=" + serialList +
                    "\n}";
            //formatter on
        }
    }

    /**
     * Pre-cache flags are read from the top level of the pool map, not from a nested key. Each
     * flag defaults to false when it is absent.
     */
    public static class PreCacheConfig {
        private boolean preCacheIcon;
        private boolean preCacheImage;
        private boolean preCacheVideo;

        private PreCacheConfig(Map<String, ?> config) {
            preCacheIcon = AcbMapUtils.optBoolean(config, false, "preCacheIcon");
            preCacheImage = AcbMapUtils.optBoolean(config, false, "preCacheImage");
            preCacheVideo = AcbMapUtils.optBoolean(config, false, "preCacheVideo");
        }

        /**
         * Returns null only for a null map. Through create the map is non-empty, so the pool
         * always gets a PreCacheConfig on that path.
         */
        static PreCacheConfig parse(Map<String, ?> config) {
            if (config == null) {
                return null;
            }

            return new PreCacheConfig(config);
        }

        public boolean isPreCacheIcon() {
            return preCacheIcon;
        }

        public boolean isPreCacheImage() {
            return preCacheImage;
        }

        public boolean isPreCacheVideo() {
            return preCacheVideo;
        }

        @Override
        public String toString() {
            return "AcbVenderCommonConfig{" +
                    "isPreCacheIcon=" + preCacheIcon +
                    ", isPreCacheImage=" + preCacheImage +
                    ", isPreCacheVideo=" + preCacheVideo +
                    '}';
        }
    }

    public static class PreloadConfig {
        private int inventory;
        /**
         * The MANUAL initializer is always overwritten by the constructor, which also falls back
         * to MANUAL.
         */
        private Strategy strategy = Strategy.MANUAL;

        private PreloadConfig(Map<String, ?> config) {
            // A missing or unrecognised strategy name resolves to MANUAL through fromName.
            strategy = Strategy.fromName(AcbMapUtils.optString(config, "", "strategy"));
            inventory = AcbMapUtils.optInteger(config, 0, "inventory");
            // A negative inventory is clamped to 0, and a missing one also defaults to 0.
            if (inventory < 0) {
                inventory = 0;
            }
        }

        static PreloadConfig parse(Map<String, ?> config) {
            if (config == null) {
                return null;
            }
            return new PreloadConfig(config);
        }

        public Strategy getStrategy() {
            return strategy;
        }

        public int getInventory() {
            return inventory;
        }

        @Override
        public String toString() {
            return super.toString() + ": {" +
                    "\n\t" +
                    "inventory" + "=" + inventory +
                    "\n\t" +
                    "strategy" + "=" + strategy +
                    "\n}";
        }

        public enum Strategy {
            SESSION, APP, MANUAL, INITIATIVE;

            /**
             * Keys are upper-cased constant names, filled once when the enum class loads.
             */
            private static final HashMap<String, Strategy> byName = new HashMap<String, Strategy>();

            static {
                for (Strategy strategy : values()) {
                    byName.put(strategy.toString().toUpperCase(Locale.US), strategy);
                }
            }

            /**
             * Matches names without regard to case: "session" gives SESSION, while null, "" or
             * "weekly" give MANUAL.
             */
            public static Strategy fromName(final String name) {
                Strategy defaultStrategy = MANUAL;
                if (name == null) {
                    return defaultStrategy;
                }
                Strategy strategy = byName.get(name.toUpperCase(Locale.US));
                return (strategy == null) ? defaultStrategy : strategy;
            }
        }
    }

    public static class PreemptionConfig {
        private int roundGapInSecond;// 轮间隔时间
        private int maxRetryNumber;// 抢占的最大轮数
        private int startDelayInSecond;// 抢占的延迟时间
        private boolean enable;

        private PreemptionConfig(final Map<String, ?> config) {
            // Negative values are replaced by their defaults (20 seconds, 5 rounds, 0 seconds),
            // but zero is accepted as it is.
            roundGapInSecond = AcbMapUtils.optInteger(config, 20, "roundGapInSecond");
            if (roundGapInSecond < 0) {
                roundGapInSecond = 20;
            }
            maxRetryNumber = AcbMapUtils.optInteger(config, 5, "maxRetryNumber");
            if (maxRetryNumber < 0) {
                maxRetryNumber = 5;
            }
            startDelayInSecond = AcbMapUtils.optInteger(config, 0, "startDelayInSecond");
            if (startDelayInSecond < 0) {
                startDelayInSecond = 0;
            }

            // Preemption stays off unless the map sets enable to true, even when the other values
            // are present.
            enable = AcbMapUtils.optBoolean(config, false, "enable");
        }

        static PreemptionConfig parse(final Map<String, ?> config) {
            if (config == null) {
                return null;
            }

            return new PreemptionConfig(config);
        }

        public int getRoundGapInSecond() {
            return roundGapInSecond;
        }

        public int getMaxRetryNumber() {
            return maxRetryNumber;
        }

        public int getStartDelayInSecond() {
            return startDelayInSecond;
        }

        public boolean isEnable() {
            return enable;
        }
    }

    private String poolName;
    private PreloadConfig preload;
    private PlacementConfig placement;
    private PreemptionConfig preemption;
    private PreCacheConfig preCache;
    private boolean deDuplicate;
    private boolean loaderDeDuplicate;
    private boolean preloadOnlyInWifi;
    private boolean packageFilter;

    /**
     * Override hook for building the placement. It receives the whole pool map, so vendor lists
     * and policy are read from the top level.
     */
    protected PlacementConfig createPlacement(final String poolName, final Map<String, ?> config, PreCacheConfig preCacheConfig) {
        return new PlacementConfig(config, poolName, preCacheConfig);
    }

    /**
     * preCache is parsed before the placement because the placement passes it to every vendor.
     * preload and preemption stay null when their nested maps are absent.
     */
    protected void parseConfig(String poolName, Map<String, ?> config) {
        preload = PreloadConfig.parse(AcbMapUtils.getMap(config, "preload"));
        preemption = PreemptionConfig.parse(AcbMapUtils.getMap(config, "preemption"));
        // The same top-level map supplies both the pre-cache flags and the placement keys.
        preCache = PreCacheConfig.parse(config);
        placement = createPlacement(poolName, config, preCache);
        deDuplicate = AcbMapUtils.optBoolean(config, false, "deDuplicate");
        loaderDeDuplicate = AcbMapUtils.optBoolean(config, false, "loaderDeDuplicate");
        preloadOnlyInWifi = AcbMapUtils.optBoolean(config, false, "preloadOnlyInWifi");
        packageFilter = AcbMapUtils.optBoolean(config, false, "packageFilter");
    }

    public boolean isPackageFilter() {
        return packageFilter;
    }

    public boolean isPreloadOnlyInWifi() {
        return preloadOnlyInWifi;
    }

    public PreemptionConfig getPreemption() {
        return preemption;
    }

    public boolean isDeDuplicate() {
        return deDuplicate;
    }

    public boolean isLoaderDeDuplicate() {
        return loaderDeDuplicate;
    }

    public PlacementConfig getPlacement() {
        return placement;
    }

    public PreloadConfig getPreload() {
        return preload;
    }

    public PreCacheConfig getPreCache() {
        return preCache;
    }

    /**
     * Returns the pool name, which is the same value the placement reports.
     */
    public String getPlacementName() {
        return poolName;
    }

    /**
     * True only when the pool map had a "preload" map; getPreload returns null otherwise.
     */
    public boolean hasPreload() {
        return preload != null;
    }

    @Override
    public String toString() {
        //formatter off
        return super.toString() + ": { " +
                "\n\t" +
                "preload" + "=" + preload +
                "\n\t" +
                "poolConfig" + "=" + placement +
                "\n\t" +
                "deDuplicate" + "=" + deDuplicate +
                "\n\t" +
                "loaderDeDuplicate" + "=" + loaderDeDuplicate +
                "\n\t" +
                "preloadOnlyInWifi" + "=" + preloadOnlyInWifi +
                "\n\t" +
                "packageFilter" + "=" + packageFilter +
                "\n}";
        //formatter on
    }
}
