/*
 * The pool configuration for interstitial placements served by express ads, built from a
 * placement's config map. create returns null for a missing or empty map, and the dispatcher
 * treats that as no config. The inner placement config reads an ad size and flash button settings
 * from its json before running the base parsing. It then attaches both to each express vendor
 * config it creates.
 */
package net.vallara.ads.interstitialad;

import java.util.Map;

import net.vallara.ads.base.AcbExpressVendorConfig;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loader.PoolConfig;

public class ExpressInterstitialConfig extends PoolConfig {
    /**
     * Fixed at 320 by 480 in the constructor, whatever the map holds. The per-placement size is
     * parsed separately in the inner class.
     */
    private final int height;
    private final int width;

    public static ExpressInterstitialConfig create(String placement, Map<String, ?> map) {
        if (map == null || map.size() == 0) {
            return null;
        }
        return new ExpressInterstitialConfig(placement, map);
    }

    protected ExpressInterstitialConfig(String placement, Map<String, ?> map) {
        super(placement, map);
        this.width = 320;
        this.height = 480;
    }

    @Override // net.vallara.ads.loader.PoolConfig
    protected PlacementConfig createPlacement(String placement, Map<String, ?> json, PreCacheConfig preCacheConfig) {
        return new ExpressInterstitialVendorConfig(json, placement, preCacheConfig);
    }

    public class ExpressInterstitialVendorConfig extends PlacementConfig {
        private AcbExpressVendorConfig.AdSize adSize;
        private AcbExpressVendorConfig.FlashBubbleConfig flashBubbleConfig;

        /**
         * The fields have no initializers, so values set during super(...), if parseConfig runs
         * there, are not reset afterwards.
         */
        protected ExpressInterstitialVendorConfig(Map<String, ?> json, String placement, PreCacheConfig preCacheConfig) {
            super(json, placement, preCacheConfig);
        }

        @Override // net.vallara.ads.loader.PoolConfig.PlacementConfig
        protected void parseConfig(Map<String, ?> json, String placement, PreCacheConfig preCacheConfig) {
            // Size and flash settings are filled in before super.parseConfig. That way they are
            // already set if that call leads to createVendor, which reads both.
            Map<String, ?> adSizeMap = AcbMapUtils.getMap(json, "size");
            // With no size map the size is 320 by 480. A negative width or height also keeps its
            // default, while zero is accepted. Example: {width: 300, height: -1} gives 300 by 480.
            int height = 480;
            int width = 320;
            if (adSizeMap != null) {
                int wInConfig = AcbMapUtils.optInteger(adSizeMap, 320, "width");
                if (wInConfig >= 0) {
                    width = wInConfig;
                }
                int hInConfig = AcbMapUtils.optInteger(adSizeMap, 480, "height");
                if (hInConfig >= 0) {
                    height = hInConfig;
                }
            }
            this.adSize = new AcbExpressVendorConfig.AdSize(width, height);
            Map<String, ?> flashButtonConfig = AcbMapUtils.getMap(json, "flashButton");
            this.flashBubbleConfig = new AcbExpressVendorConfig.FlashBubbleConfig();
            this.flashBubbleConfig.setEnable(AcbMapUtils.optBoolean(flashButtonConfig, true, "enable"));
            this.flashBubbleConfig.setNeedBubble(AcbMapUtils.optBoolean(flashButtonConfig, false, "needBubble"));
            this.flashBubbleConfig.setAnimationCount(AcbMapUtils.optInteger(flashButtonConfig, AcbExpressVendorConfig.FlashBubbleConfig.COUNT_DEFAULT, "animationCount"));
            this.flashBubbleConfig.setAnimationInterval(AcbMapUtils.optInteger(flashButtonConfig, 1000, "animationInterval"));
            super.parseConfig(json, placement, preCacheConfig);
        }

        @Override // net.vallara.ads.loader.PoolConfig.PlacementConfig
        protected AcbVendorConfig createVendor(Map<String, ?> json, String placement, PreCacheConfig preCacheConfig) {
            // When no vendor config is created, the flash settings are skipped and null is
            // returned.
            AcbExpressVendorConfig vendorConfig = AcbExpressVendorConfig.createVendorConfig(json, placement, this.adSize, preCacheConfig);
            if (vendorConfig != null) {
                vendorConfig.setFlashBubbleConfig(this.flashBubbleConfig);
            }
            return vendorConfig;
        }
    }
}
