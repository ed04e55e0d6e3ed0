package net.vallara.ads.base;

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

/**
 * Vendor settings for one placement. Builder setters write straight into the shared instance, and
 * build() returns that same object.
 */
public class AcbVendorConfig implements Cloneable {
    public static final int AD_CONTENT_TYPE_APP = 1;
    public static final int AD_CONTENT_TYPE_LINK = 2;
    private static final NetworkType DEFAULT_NETWORK_TYPE;
    private AdapterConfig adapterConfig;
    private int adContentType;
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
    private PreCacheConfig vendorCommonConfig;
    private float priceRatio;
    private int rewardCoinMax;
    private int rewardCoinMin;
    private Map<String, Object> specialConfig;
    private AcbPolicyConfig policyConfig;
    private String uiStyle;
    private String placementName;
    private NetworkType networkType;

    static {
        DEFAULT_NETWORK_TYPE = NetworkType.ALL;
    }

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
        // 3 is the bit union of AD_CONTENT_TYPE_APP and AD_CONTENT_TYPE_LINK, meaning both types.
        this.adContentType = 3;
        this.placementName = "null";
        this.contentUrl = "";
        this.rewardCoinMax = 1;
        this.rewardCoinMin = 1;
    }

    /**
     * Missing keys fall back to defaults. When "ids" is absent, the ids stay null and build()
     * returns null. Entries in the ids list that are not strings are skipped.
     */
    protected static void populateBuilder(Builder paramBuilder, Map<String, ?> paramMap, String paramString, PreCacheConfig paramPreCacheConfig) {
        paramBuilder.setAdType(AcbMapUtils.optString(paramMap, "", new String[]{"adType"}));
        paramBuilder.setContentUrl(AcbMapUtils.optString(paramMap, "", new String[]{"contentUrl"}));
        List list = AcbMapUtils.getList(paramMap, new String[]{"ids"});
        String[] ids;
        if (list != null) {
            ArrayList<String> idsList = new ArrayList<String>();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof String) {
                    idsList.add((String) obj);
                }
            }
            ids = new String[idsList.size()];
            idsList.toArray(ids);
            paramBuilder.setAdIds(ids);
        }


        String str = AcbCountryCodeManager.getInstance().getCountryCode();
        // Looks up the CPM for the current country code first and falls back to "Others", then to
        // 0. A CPM stored as -1 for the country is treated as missing.
        float f1 = AcbMapUtils.optFloat(paramMap, -1.0f, new String[]{"cpmInfo", str != null ? str.toUpperCase(Locale.US) : "", "cpm"});
        float f2 = f1;
        if (f1 == -1.0f) {
            f2 = AcbMapUtils.optFloat(paramMap, 0.0f, new String[]{"cpmInfo", "Others", "cpm"});
        }
        paramBuilder.setCpm(f2);
        paramBuilder.setCountPerLoad(AcbMapUtils.optInteger(paramMap, 1, "countPerLoad"));
        paramBuilder.setLoadCount(AcbMapUtils.optInteger(paramMap, 1, "loadCount"));
        paramBuilder.setNetworkType(NetworkType.fromCode(AcbMapUtils.getString(paramMap, "networkType")));
        paramBuilder.setPriceRatio(AcbMapUtils.optFloat(paramMap, 1.0f, "priceRatio"));
        paramBuilder.setUiStyle(AcbMapUtils.optString(paramMap, "", new String[]{"uiStyle"}));
        paramBuilder.setCloseButtonStyle(AcbMapUtils.optString(paramMap, "", new String[]{"closeButtonStyle"}));
        paramBuilder.setPlacement(paramString);
        paramBuilder.setFlashEnable(AcbMapUtils.optBoolean(paramMap, false, new String[]{"flashEnable"}));
        paramBuilder.setFlashCount(AcbMapUtils.optInteger(paramMap, -1, new String[]{"flashCount"}));
        paramBuilder.setFlashInterval(AcbMapUtils.optInteger(paramMap, 1000, new String[]{"flashInterval"}));
        // Nothing checks that max is at least min, although pickRewardCoin needs max >= min.
        paramBuilder.setRewardedCoinMax(AcbMapUtils.optInteger(paramMap, 1, new String[]{"rewardedCoins", "max"}));
        paramBuilder.setRewardedCoinMin(AcbMapUtils.optInteger(paramMap, 1, new String[]{"rewardedCoins", "min"}));
        paramBuilder.setPreCacheIcon(paramPreCacheConfig.isPreCacheIcon());
        paramBuilder.setPreCacheImage(paramPreCacheConfig.isPreCacheImage());
        paramBuilder.setPreCacheVideo(paramPreCacheConfig.isPreCacheVideo());
        paramBuilder.setVendorCommonConfig(paramPreCacheConfig);
        // The whole raw map is copied into specialConfig, so known keys also appear there.
        paramBuilder.config.specialConfig.putAll(paramMap);
        // "adContentType" and "adTypeFilter" are passed together as one key path.
        paramString = AcbMapUtils.optString(paramMap, "", new String[]{"adContentType", "adTypeFilter"});
        if (paramString.equalsIgnoreCase("app")) {
            paramBuilder.setAdContentType(1);
            return;
        }
        if (paramString.equalsIgnoreCase("link")) {
            paramBuilder.setAdContentType(2);
            return;
        }
        // "both" and any other value fall back to both content types
        paramBuilder.setAdContentType(3);
    }

    public static AcbVendorConfig createVendorConfig(Map<String, ?> paramMap, String paramString, PreCacheConfig paramPreCacheConfig) {
        Builder b = new Builder();
        populateBuilder(b, paramMap, paramString, paramPreCacheConfig);
        return b.build();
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
     * These adapter lookups require adapterConfig to be set; a config from build() always has one.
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

    public String getStringPlacementId() {
        String ad = "";
        StringBuilder sb;
        int i = 0;
        if (this.adIds != null) {
            if (this.adIds.length != 0) {
                sb = new StringBuilder();
                for (i = 0; i < this.adIds.length; i++) {
                    // Each id is wrapped as "_{id}" and the first underscore is then removed; ids
                    // a and b give "{a}_{b}". With null or no ids the result is an empty string.
                    sb.append("_{" + this.adIds[i] + "}");
                }
                sb.deleteCharAt(0);
                ad = sb.toString();
            }
        }
        return ad;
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

    public boolean isAdContentTypeInclude(int paramInt) {
        // This is a bitmask test. With the value 3, both 1 and 2 match, and asking for 3 requires
        // both bits.
        return (this.adContentType & paramInt) == paramInt;
    }

    public boolean isFlashEnable() {
        return this.flashEnable;
    }

    /**
     * Network type 1 is compared as the wifi value. An unknown NetworkType allows no network.
     */
    public boolean isNetworkAllowed(int paramInt) {
        switch (this.networkType) {
            case ALL:
                return true;
            case ONLY_WIFI:
                return paramInt == 1;
            case ONLY_NOT_WIFI:
                return paramInt != 1;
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

    public void setPolicyConfig(AcbPolicyConfig paramAcbPolicyConfig) {
        this.policyConfig = paramAcbPolicyConfig;
    }

    @Override
    public String toString() {
        String str1;
        if (adContentType == 1) {
            str1 = "App";
        } else if (adContentType == 2) {
            str1 = "Link";
        } else if (adContentType == 3) {
            str1 = "Both";
        } else {
            str1 = String.valueOf(adContentType);
        }
        return super.toString() + ": { \n" + "\tadType" + "=" + adapterConfig + "\n" + "\tcpm" + "=" + cpm + "\n" + "\tids" + "=" + Arrays.asList(adIds) + "\n" + "\tloadCount" + "=" + loadCount + "\n" + "\tcountPerLoad" + "=" + countPerLoad + "\n" + "\tnetworkType" + "=" + networkType + "\n" + "\tpriceRatio" + "=" + priceRatio + "\n" + "\tadContentType" + "=" + str1 + "\n" + "\t" + "uiStyle" + "=" + uiStyle + "\n" + "\t" + "closeButtonStyle" + "=" + closeButtonStyle + "\n" +
                "}";
    }

    @Deprecated
    public void updateAdapterConfig(int paramInt1, int paramInt2, int paramInt3) {
        this.adapterConfig.setLegacyConfig(paramInt1, paramInt2, paramInt3);
    }

    public void updateAdapterConfig(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        this.adapterConfig.setConfig(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public enum NetworkType {
        ALL(0),
        ONLY_WIFI(1),
        ONLY_NOT_WIFI(2);

        /**
         * Filled in the static block after the constants exist; it is keyed by the decimal string
         * of each code, such as "0", "1" and "2".
         */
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
         * A null or unknown code maps to ALL.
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

    public static class Builder {
        protected final AcbVendorConfig config;

        Builder() {
            this(new AcbVendorConfig());
        }

        public Builder(String paramString, String... paramVarArgs) {
            this(new AcbVendorConfig(), paramString, paramVarArgs);
        }

        protected Builder(AcbVendorConfig paramAcbVendorConfig) {
            this.config = paramAcbVendorConfig;
        }

        protected Builder(AcbVendorConfig paramAcbVendorConfig, String paramString, String... paramVarArgs) {
            this(paramAcbVendorConfig);
            setAdType(paramString).setAdIds(paramVarArgs);
        }

        public Builder addSpecialConfig(String paramString, Object paramObject) {
            this.config.specialConfig.put(paramString, paramObject);
            return this;
        }

        public AcbVendorConfig build() {
            // The config is incomplete without an ad type and ids, and then the result is null.
            if ((this.config.adapterConfig == null) || (this.config.adIds == null))
                return null;
            return this.config;
        }

        public boolean containsSpecialConfig(String paramString) {
            return this.config.specialConfig.containsKey(paramString);
        }

        public Builder removeSpecialConfig(String paramString) {
            this.config.specialConfig.remove(paramString);
            return this;
        }

        public Builder setAdContentType(int paramInt) {
            this.config.adContentType = paramInt;
            return this;
        }

        public Builder setAdIds(String... paramVarArgs) {
            this.config.adIds = paramVarArgs;
            return this;
        }

        public Builder setAdType(String paramString) {
            this.config.adapterConfig = new AdapterConfig(paramString);
            return this;
        }

        public Builder setCloseButtonStyle(String paramString) {
            this.config.closeButtonStyle = paramString;
            return this;
        }

        public Builder setContentUrl(String paramString) {
            this.config.contentUrl = paramString;
            return this;
        }

        public Builder setCountPerLoad(int paramInt) {
            // Values below 1 are clamped to 1. setLoadCount does the same.
            if (paramInt < 1) {
                this.config.countPerLoad = 1;
                return this;
            }
            this.config.countPerLoad = paramInt;
            return this;
        }

        public Builder setCpm(float paramFloat) {
            if (paramFloat < 0.0f) {
                this.config.cpm = 0.0f;
                return this;
            }
            this.config.cpm = paramFloat;
            return this;
        }

        public Builder setFlashCount(int paramInt) {
            this.config.flashCount = paramInt;
            return this;
        }

        public Builder setFlashEnable(boolean paramBoolean) {
            this.config.flashEnable = paramBoolean;
            return this;
        }

        public Builder setFlashInterval(int paramInt) {
            this.config.flashInterval = paramInt;
            return this;
        }

        public Builder setLoadCount(int paramInt) {
            if (paramInt < 1) {
                this.config.loadCount = 1;
                return this;
            }
            this.config.loadCount = paramInt;
            return this;
        }

        public Builder setNetworkType(NetworkType paramNetworkType) {
            this.config.networkType = paramNetworkType;
            return this;
        }

        public Builder setPlacement(String paramString) {
            this.config.placementName = paramString;
            return this;
        }

        public Builder setPreCacheIcon(boolean paramBoolean) {
            this.config.preCacheIcon = paramBoolean;
            return this;
        }

        public Builder setPreCacheImage(boolean paramBoolean) {
            this.config.preCacheImage = paramBoolean;
            return this;
        }

        public Builder setPreCacheVideo(boolean paramBoolean) {
            this.config.preCacheVideo = paramBoolean;
            return this;
        }

        public Builder setPriceRatio(float paramFloat) {
            // A negative ratio resets to 1 rather than to 0, unlike setCpm, which clamps negatives
            // to 0.
            if (paramFloat < 0.0f) {
                this.config.priceRatio = 1.0f;
                return this;
            }
            this.config.priceRatio = paramFloat;
            return this;
        }

        public Builder setRewardedCoinMax(int paramInt) {
            this.config.rewardCoinMax = paramInt;
            return this;
        }

        public Builder setRewardedCoinMin(int paramInt) {
            this.config.rewardCoinMin = paramInt;
            return this;
        }

        public Builder setUiStyle(String paramString) {
            this.config.uiStyle = paramString;
            return this;
        }

        public Builder setVendorCommonConfig(PreCacheConfig paramPreCacheConfig) {
            this.config.vendorCommonConfig = paramPreCacheConfig;
            return this;
        }
    }
}
