/*
 * Carries one ad vendor's settings. They are filled in through the nested Builder, either by code
 * or by populateBuilder from a parsed vendor map, and read back through getters. The Builder
 * writes straight into a single config object, clamping counts, cpm and price ratio, and build
 * hands back that object, or null when the ad type or ids are missing. Load rules come from two
 * fields: networkType decides which connections are allowed, and adContentType is a bit mask of
 * app and link ads. Live time and frequency limits are held by the AdapterConfig made from the ad
 * type.
 */
package net.vallara.ads.base;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.common.countrycode.AcbCountryCodeManager;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loader.PoolConfig.PreCacheConfig;

public class AcbVendorConfig implements Cloneable {
    /**
     * Bit flags for adContentType. The value 3 has both bits set and means app and link ads are
     * both allowed.
     */
    public static final int AD_CONTENT_TYPE_APP = 1;
    public static final int AD_CONTENT_TYPE_LINK = 2;
    /**
     * Used by the constructor and as the fallback of NetworkType.fromCode.
     */
    private static final NetworkType DEFAULT_NETWORK_TYPE;
    private AdapterConfig adapterConfig;
    private int adContentType;
    /**
     * Null until set, and build returns null while it stays null.
     */
    private String[] adIds;
    private String closeButtonStyle;
    private String contentUrl;
    private int countPerLoad;
    private float cpm;
    private int flashCount;
    private boolean flashEnable;
    private long flashInterval;
    private boolean preCacheIcon;
    private boolean preCacheImage;
    private boolean preCacheVideo;
    private int loadCount;
    /**
     * Holds the PreCacheConfig given to populateBuilder; its three flags are also copied into the
     * preCache fields.
     */
    private PreCacheConfig vendorCommonConfig;
    private float priceRatio;
    private int rewardCoinMax;
    private int rewardCoinMin;
    /**
     * Free-form extras. populateBuilder copies the whole vendor map in, and the Builder can add or
     * remove keys.
     */
    private Map<String, Object> specialConfig;
    private AcbPolicyConfig policyConfig;
    private String uiStyle;
    private String placementName;
    private NetworkType networkType;

    static {
        DEFAULT_NETWORK_TYPE = NetworkType.ALL;
    }

    /**
     * The defaults allow both content types, all networks and a coin range of 1 to 1.
     * placementName starts as the literal text "null".
     */
    public AcbVendorConfig() {
        this.cpm = 0.0f;
        this.countPerLoad = 1;
        this.loadCount = 1;
        this.networkType = DEFAULT_NETWORK_TYPE;
        this.priceRatio = 1.0f;
        this.adIds = null;
        this.uiStyle = "";
        this.closeButtonStyle = "";
        this.specialConfig = new HashMap<String, Object>();
        this.adContentType = 3;
        this.placementName = "null";
        this.contentUrl = "";
        this.rewardCoinMax = 1;
        this.rewardCoinMin = 1;
    }

    /**
     * Reads each setting from the map, using the given default where a key is missing, and runs it
     * through the Builder setters so their clamping applies. preCache is dereferenced and must not
     * be null.
     */
    protected static void populateBuilder(Builder builder, Map<String, ?> vendorJsonMap, String placementName, PreCacheConfig preCache) {
        builder.setAdType(AcbMapUtils.optString(vendorJsonMap, "", new String[]{"adType"}));
        builder.setContentUrl(AcbMapUtils.optString(vendorJsonMap, "", new String[]{"contentUrl"}));
        List list = AcbMapUtils.getList(vendorJsonMap, new String[]{"ids"});
        String[] ids;
        // Only String entries of the ids list are kept: ["a", 5, "b"] yields {"a", "b"}. Without
        // an ids list the ids stay null and build returns null.
        if (list != null) {
            ArrayList<String> idsList = new ArrayList<String>();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Object id = iterator.next();
                if (id instanceof String) {
                    idsList.add((String) id);
                }
            }
            ids = new String[idsList.size()];
            idsList.toArray(ids);
            builder.setAdIds(ids);
        }


        // The cpm is looked up under cpmInfo for the upper-cased country code, so "us" reads
        // cpmInfo.US.cpm, then under cpmInfo.Others, and finally defaults to 0. A country value of
        // exactly -1 counts as missing, and a null country code looks under an empty key.
        String countryCode = AcbCountryCodeManager.getInstance().getCountryCode();
        float countryCpm = AcbMapUtils.optFloat(vendorJsonMap, -1.0f, new String[]{"cpmInfo", countryCode != null ? countryCode.toUpperCase(Locale.US) : "", "cpm"});
        float cpm = countryCpm;
        if (countryCpm == -1.0f) {
            cpm = AcbMapUtils.optFloat(vendorJsonMap, 0.0f, new String[]{"cpmInfo", "Others", "cpm"});
        }
        builder.setCpm(cpm);
        builder.setCountPerLoad(AcbMapUtils.optInteger(vendorJsonMap, 1, "countPerLoad"));
        builder.setLoadCount(AcbMapUtils.optInteger(vendorJsonMap, 1, "loadCount"));
        // A missing or unknown code falls back to NetworkType.ALL.
        builder.setNetworkType(NetworkType.fromCode(AcbMapUtils.getString(vendorJsonMap, "networkType")));
        builder.setPriceRatio(AcbMapUtils.optFloat(vendorJsonMap, 1.0f, "priceRatio"));
        builder.setUiStyle(AcbMapUtils.optString(vendorJsonMap, "", new String[]{"uiStyle"}));
        builder.setCloseButtonStyle(AcbMapUtils.optString(vendorJsonMap, "", new String[]{"closeButtonStyle"}));
        builder.setPlacement(placementName);
        builder.setFlashEnable(AcbMapUtils.optBoolean(vendorJsonMap, false, new String[]{"flashEnable"}));
        // The flash count defaults to -1 and the flash interval to 1000.
        builder.setFlashCount(AcbMapUtils.optInteger(vendorJsonMap, -1, new String[]{"flashCount"}));
        builder.setFlashInterval(AcbMapUtils.optInteger(vendorJsonMap, 1000, new String[]{"flashInterval"}));
        // No ordering between max and min is enforced here; AcbRewardAd.pickRewardCoin draws
        // between them.
        builder.setRewardedCoinMax(AcbMapUtils.optInteger(vendorJsonMap, 1, new String[]{"rewardedCoins", "max"}));
        builder.setRewardedCoinMin(AcbMapUtils.optInteger(vendorJsonMap, 1, new String[]{"rewardedCoins", "min"}));
        builder.setPreCacheIcon(preCache.isPreCacheIcon());
        builder.setPreCacheImage(preCache.isPreCacheImage());
        builder.setPreCacheVideo(preCache.isPreCacheVideo());
        builder.setVendorCommonConfig(preCache);
        // The whole vendor map is copied, including the keys already parsed above.
        builder.config.specialConfig.putAll(vendorJsonMap);
        String adContentType = AcbMapUtils.optString(vendorJsonMap, "", new String[]{"adContentType", "adTypeFilter"});
        // Matching ignores case, so "APP" and "app" both give AD_CONTENT_TYPE_APP.
        if (adContentType.equalsIgnoreCase("app")) {
            builder.setAdContentType(AD_CONTENT_TYPE_APP);
            return;
        }
        if (adContentType.equalsIgnoreCase("link")) {
            builder.setAdContentType(AD_CONTENT_TYPE_LINK);
            return;
        }
        // "both" and any other value fall back to both content types
        builder.setAdContentType(3);
    }

    /**
     * Returns null when the map has no ids list. setAdType always runs, even with an empty type,
     * so adapterConfig is always set here.
     */
    public static AcbVendorConfig createVendorConfig(Map<String, ?> vendorJsonMap, String placementName, PreCacheConfig preCache) {
        Builder builder = new Builder();
        populateBuilder(builder, vendorJsonMap, placementName, preCache);
        return builder.build();
    }

    public float getCPM() {
        return this.cpm;
    }

    public String getCloseButtonStyle() {
        return this.closeButtonStyle;
    }

    public String getContentUrl() {
        return this.contentUrl;
    }

    public int getCountPerLoad() {
        return this.countPerLoad;
    }

    public int getFlashCount() {
        return this.flashCount;
    }

    public long getFlashInterval() {
        return this.flashInterval;
    }

    /**
     * The limit getters delegate to adapterConfig, which build guarantees is set. A config made
     * with the public constructor alone has none.
     */
    public int getFrequencyCap() {
        return this.adapterConfig.getFrequencyCap();
    }

    public int getFrequencyTime() {
        return this.adapterConfig.getFrequencyTime();
    }

    public int getLiveTime() {
        return this.adapterConfig.getLiveTime();
    }

    public int getLoadCount() {
        return this.loadCount;
    }

    public String getPlacementName() {
        return this.placementName;
    }

    /**
     * Returns the stored array itself, so changes to it change this config.
     */
    public String[] getPlacementId() {
        return this.adIds;
    }

    public AcbPolicyConfig getPolicyConfig() {
        return this.policyConfig;
    }

    public float getPriceRatio() {
        return this.priceRatio;
    }

    public int getRewardCoinMax() {
        return this.rewardCoinMax;
    }

    public int getRewardCoinMin() {
        return this.rewardCoinMin;
    }

    public Map<String, Object> getSpecialConfig() {
        return this.specialConfig;
    }

    /**
     * Wraps each id in braces joined by underscores: {"a","b"} builds "_{a}_{b}", and dropping the
     * first character gives "{a}_{b}". Null or empty ids give an empty string.
     */
    public String getStringPlacementId() {
        String joinedIds = "";
        StringBuilder sb;
        int i = 0;
        if (this.adIds != null) {
            if (this.adIds.length != 0) {
                sb = new StringBuilder();
                for (i = 0; i < this.adIds.length; i++) {
                    sb.append("_{" + this.adIds[i] + "}");
                }
                sb.deleteCharAt(0);
                joinedIds = sb.toString();
            }
        }
        return joinedIds;
    }

    public String getUiStyle() {
        return this.uiStyle;
    }

    public AdapterConfig getVendor() {
        return this.adapterConfig;
    }

    public PreCacheConfig getVendorCommonConfig() {
        return this.vendorCommonConfig;
    }

    /**
     * True only if every bit of contentType is set. A config of type 3 includes both 1 and 2,
     * while one of type 1 fails a query for 3 because 1 & 3 is 1.
     */
    public boolean isAdContentTypeInclude(int contentType) {
        return (this.adContentType & contentType) == contentType;
    }

    public boolean isFlashEnable() {
        return this.flashEnable;
    }

    /**
     * connectionType is compared with ConnectivityManager.TYPE_WIFI, so ONLY_NOT_WIFI accepts
     * mobile and any other type that is not Wi-Fi.
     */
    public boolean isNetworkAllowed(int connectionType) {
        switch (this.networkType) {
            case ALL:
                return true;
            case ONLY_WIFI:
                return connectionType == ConnectivityManager.TYPE_WIFI;
            case ONLY_NOT_WIFI:
                return connectionType != ConnectivityManager.TYPE_WIFI;
            default:
                return false;
        }
    }

    public boolean isPreCacheIcon() {
        return this.preCacheIcon;
    }

    public boolean isPreCacheImage() {
        return this.preCacheImage;
    }

    public boolean isPreCacheVideo() {
        return this.preCacheVideo;
    }

    public String name() {
        return this.adapterConfig.name();
    }

    public void setPolicyConfig(AcbPolicyConfig policyConfig) {
        this.policyConfig = policyConfig;
    }

    @Override
    public String toString() {
        // Maps the mask back to a label and prints any other value as its number.
        String contentTypeName;
        if (adContentType == AD_CONTENT_TYPE_APP) {
            contentTypeName = "App";
        } else if (adContentType == AD_CONTENT_TYPE_LINK) {
            contentTypeName = "Link";
        } else if (adContentType == 3) {
            contentTypeName = "Both";
        } else {
            contentTypeName = String.valueOf(adContentType);
        }
        return super.toString() + ": { \n" + "\tadType" + "=" + adapterConfig + "\n" + "\tcpm" + "=" + cpm + "\n" + "\tids" + "=" + Arrays.asList(adIds) + "\n" + "\tloadCount" + "=" + loadCount + "\n" + "\tcountPerLoad" + "=" + countPerLoad + "\n" + "\tnetworkType" + "=" + networkType + "\n" + "\tpriceRatio" + "=" + priceRatio + "\n" + "\tadContentType" + "=" + contentTypeName + "\n" + "\t" + "uiStyle" + "=" + uiStyle + "\n" + "\t" + "closeButtonStyle" + "=" + closeButtonStyle + "\n" +
                "}";
    }

    @Deprecated
    public void updateAdapterConfig(int liveTime, int frequencyCap, int frequencyTime) {
        // Both overloads forward to adapterConfig; this older one has no minimum show time.
        this.adapterConfig.setLegacyConfig(liveTime, frequencyCap, frequencyTime);
    }

    public void updateAdapterConfig(int liveTime, int frequencyCap, int frequencyTime, int minShowTime) {
        this.adapterConfig.setConfig(liveTime, frequencyCap, frequencyTime, minShowTime);
    }

    /**
     * The networkType value of a vendor map is matched against these codes, which codeLookup
     * stores as decimal strings.
     */
    public enum NetworkType {
        ALL(0),
        ONLY_WIFI(1),
        ONLY_NOT_WIFI(2);

        private static final HashMap<String, NetworkType> codeLookup = new HashMap<String, NetworkType>();

        static {
            for (NetworkType type : NetworkType.values()) {
                codeLookup.put(String.valueOf(type.code), type);
            }
        }

        private int code;

        NetworkType(int code) {
            this.code = code;
        }


        /**
         * A null or unknown code gives the default: "1" returns ONLY_WIFI, while "wifi" returns
         * ALL.
         */
        public static NetworkType fromCode(String code) {
            NetworkType fallback = DEFAULT_NETWORK_TYPE;
            if (code == null) {
                return fallback;
            }
            NetworkType found = codeLookup.get(code);
            return found == null ? fallback : found;
        }
    }

    /**
     * The Builder never copies: build returns the object it has been writing into, so setter calls
     * after build change that returned config. The no-argument constructor is package-private and
     * is used by createVendorConfig; the protected ones let subclasses pass their own config.
     */
    public static class Builder {
        protected final AcbVendorConfig config;

        Builder() {
            this(new AcbVendorConfig());
        }

        public Builder(String adType, String... adIds) {
            this(new AcbVendorConfig(), adType, adIds);
        }

        protected Builder(AcbVendorConfig config) {
            this.config = config;
        }

        protected Builder(AcbVendorConfig config, String adType, String... adIds) {
            this(config);
            setAdType(adType).setAdIds(adIds);
        }

        public Builder addSpecialConfig(String key, Object value) {
            this.config.specialConfig.put(key, value);
            return this;
        }

        /**
         * Only the ad type and ids are required; every other field keeps its default.
         */
        public AcbVendorConfig build() {
            if ((this.config.adapterConfig == null) || (this.config.adIds == null))
                return null;
            return this.config;
        }

        public boolean containsSpecialConfig(String key) {
            return this.config.specialConfig.containsKey(key);
        }

        public Builder removeSpecialConfig(String key) {
            this.config.specialConfig.remove(key);
            return this;
        }

        public Builder setAdContentType(int adContentType) {
            this.config.adContentType = adContentType;
            return this;
        }

        public Builder setAdIds(String... adIds) {
            this.config.adIds = adIds;
            return this;
        }

        public Builder setAdType(String adType) {
            // Each call replaces adapterConfig with a fresh one, losing any limits set through
            // updateAdapterConfig.
            this.config.adapterConfig = new AdapterConfig(adType);
            return this;
        }

        public Builder setCloseButtonStyle(String closeButtonStyle) {
            this.config.closeButtonStyle = closeButtonStyle;
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.config.contentUrl = contentUrl;
            return this;
        }

        public Builder setCountPerLoad(int countPerLoad) {
            // Values below 1 become 1, so 0 and -3 both give 1. setLoadCount applies the same
            // rule.
            if (countPerLoad < 1) {
                this.config.countPerLoad = 1;
                return this;
            }
            this.config.countPerLoad = countPerLoad;
            return this;
        }

        public Builder setCpm(float cpm) {
            // A negative cpm becomes 0.
            if (cpm < 0.0f) {
                this.config.cpm = 0.0f;
                return this;
            }
            this.config.cpm = cpm;
            return this;
        }

        public Builder setFlashCount(int flashCount) {
            this.config.flashCount = flashCount;
            return this;
        }

        public Builder setFlashEnable(boolean flashEnable) {
            this.config.flashEnable = flashEnable;
            return this;
        }

        public Builder setFlashInterval(int flashInterval) {
            // The int interval is widened into the long field.
            this.config.flashInterval = flashInterval;
            return this;
        }

        public Builder setLoadCount(int loadCount) {
            if (loadCount < 1) {
                this.config.loadCount = 1;
                return this;
            }
            this.config.loadCount = loadCount;
            return this;
        }

        public Builder setNetworkType(NetworkType networkType) {
            this.config.networkType = networkType;
            return this;
        }

        public Builder setPlacement(String placementName) {
            this.config.placementName = placementName;
            return this;
        }

        public Builder setPreCacheIcon(boolean preCacheIcon) {
            this.config.preCacheIcon = preCacheIcon;
            return this;
        }

        public Builder setPreCacheImage(boolean preCacheImage) {
            this.config.preCacheImage = preCacheImage;
            return this;
        }

        public Builder setPreCacheVideo(boolean preCacheVideo) {
            this.config.preCacheVideo = preCacheVideo;
            return this;
        }

        public Builder setPriceRatio(float priceRatio) {
            // A negative ratio resets to the default 1.0 rather than to 0. A ratio of exactly 0 is
            // kept.
            if (priceRatio < 0.0f) {
                this.config.priceRatio = 1.0f;
                return this;
            }
            this.config.priceRatio = priceRatio;
            return this;
        }

        public Builder setRewardedCoinMax(int rewardCoinMax) {
            // Stored as given, with no check against the minimum.
            this.config.rewardCoinMax = rewardCoinMax;
            return this;
        }

        public Builder setRewardedCoinMin(int rewardCoinMin) {
            this.config.rewardCoinMin = rewardCoinMin;
            return this;
        }

        public Builder setUiStyle(String uiStyle) {
            this.config.uiStyle = uiStyle;
            return this;
        }

        public Builder setVendorCommonConfig(PreCacheConfig vendorCommonConfig) {
            this.config.vendorCommonConfig = vendorCommonConfig;
            return this;
        }
    }
}
