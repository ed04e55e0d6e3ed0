/*
 * Configuration for express ads that adds an ad size, a flash-bubble animation setting and a
 * show-preemption ratio to the base vendor config. createVendorConfig fills the shared base fields
 * through populateBuilder, then sets the size passed in and a ratio read from the vendor map. The
 * Builder writes straight into the config instance it wraps. FlashBubbleConfig and AdSize are
 * plain value holders.
 */
package net.vallara.ads.base;

import java.util.Map;

import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loader.PoolConfig.PreCacheConfig;

public class AcbExpressVendorConfig extends AcbVendorConfig {
    /**
     * Used only when no size is set. createVendorConfig always calls setAdSize, so passing a null
     * size there replaces this default with null.
     */
    private static final AdSize DEFAULT_AD_SIZE = new AdSize(300, 250);
    public static final Float SHOW_PREEMPTION_RATIO_DEFAULT = 2f;
    private AdSize adSize = DEFAULT_AD_SIZE;
    private FlashBubbleConfig flashBubbleConfig = new FlashBubbleConfig();
    private float showPreemptionRatio = SHOW_PREEMPTION_RATIO_DEFAULT;

    /**
     * Protected, so outside callers obtain instances through the Builder or createVendorConfig.
     */
    protected AcbExpressVendorConfig(){}

    public AdSize getAdSize() {
        return adSize;
    }

    public FlashBubbleConfig getFlashBubbleConfig() {
        return flashBubbleConfig;
    }

    public float getShowPreemptionRatio() {
        return showPreemptionRatio;
    }

    public static AcbExpressVendorConfig createVendorConfig(Map<String, ?> vendorJsonMap, String placementName, AdSize adSize, PreCacheConfig preCache) {

        AcbExpressVendorConfig.Builder builder = new AcbExpressVendorConfig.Builder();
        populateBuilder(builder, vendorJsonMap, placementName, preCache);

        builder.setAdSize(adSize);

        // A missing value falls back to 2. Any ratio below 1 is also replaced by 2: for example,
        // 0.5 becomes 2, while 1 and 3.5 are kept as they are.
        float showPreemptionRatio = AcbMapUtils.optFloat(vendorJsonMap, SHOW_PREEMPTION_RATIO_DEFAULT, "showPreemptionRatio");
        showPreemptionRatio = showPreemptionRatio < 1.f?SHOW_PREEMPTION_RATIO_DEFAULT:showPreemptionRatio;
        builder.setShowPreemptionRatio(showPreemptionRatio);
        return (AcbExpressVendorConfig)builder.build();
    }

    /**
     * Replaces the whole object. getFlashBubbleConfig returns the live instance, so setter calls
     * on it change this config directly.
     */
    public void setFlashBubbleConfig(FlashBubbleConfig config) {
        flashBubbleConfig = config;
    }

    /**
     * Mutable animation settings. By default animation is enabled with no bubble, and count and
     * interval keep the constants below until a setter changes them.
     */
    public static class FlashBubbleConfig {
        public static final boolean ENABLE_DEFAULT = true;
        public static final boolean BUBBLE_DEFAULT = false;
        public static final int COUNT_DEFAULT = -1;
        public static final long INTERVAL_DEFAULT = 1000;

        private boolean enable = ENABLE_DEFAULT;
        private boolean needBubble = BUBBLE_DEFAULT;
        private int animationCount = COUNT_DEFAULT;
        private long animationInterval = INTERVAL_DEFAULT;

        public int getAnimationCount() {
            return animationCount;
        }

        public long getAnimationInterval() {
            return animationInterval;
        }

        public boolean getNeedBubble() {
            return needBubble;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setAnimationCount(int animationCount) {
            this.animationCount = animationCount;
        }

        public void setAnimationInterval(long animationInterval) {
            this.animationInterval = animationInterval;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public void setNeedBubble(boolean needBubble) {
            this.needBubble = needBubble;
        }
    }

    /**
     * Fixed after construction. Width and height are stored without any range check.
     */
    public static class AdSize {
        private int width;
        private int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * The package-private no-arg constructor is the one createVendorConfig uses. The public
     * constructor takes an ad type and unit ids, and both wrap a fresh AcbExpressVendorConfig.
     */
    public static class Builder extends AcbVendorConfig.Builder {
        Builder() {
            super(new AcbExpressVendorConfig());
        }

        public Builder(String adType, String... adUnitIDs) {
            super(new AcbExpressVendorConfig(), adType, adUnitIDs);
        }

        /**
         * Writes into the wrapped config through a cast, relying on both constructors having
         * passed an AcbExpressVendorConfig to the base builder.
         */
        public Builder setAdSize(AdSize adSize) {
            ((AcbExpressVendorConfig) config).adSize = adSize;
            return this;
        }

        public Builder setShowPreemptionRatio(float ratio) {
            ((AcbExpressVendorConfig) config).showPreemptionRatio = ratio;
            return this;
        }
    }
}
