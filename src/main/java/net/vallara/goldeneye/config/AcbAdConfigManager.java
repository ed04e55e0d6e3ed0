package net.vallara.goldeneye.config;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import net.vallara.ads.common.utils.AcbContentProviderUtils;
import net.vallara.ads.common.utils.AcbJsonParser;
import net.vallara.ads.common.utils.AcbMapUtils;

import org.json.JSONObject;

/**
 * Reads and writes the named ad configs kept by AcbAdConfigProvider. Every write goes through the
 * provider, which notifies its content URI, so each AcbAdConfig reloads.
 */
public class AcbAdConfigManager {
    private static final String[] AD_SECTIONS = {"interstitialAds", "rewardedAds", "nativeAds", "expressAds"};

    /**
     * Every read and write goes through the provider's call(), and the config name picks which
     * stored config it acts on.
     */
    private static Bundle call(Context context, String method, String configName, Bundle extras) {
        return AcbContentProviderUtils.call(context, AcbAdConfigProvider.getContentUri(context), method, configName, extras);
    }

    /**
     * Each put writes a single key; setUserInfo writes its three keys in one call.
     */
    private static void put(Context context, String configName, String key, String value) {
        Bundle extras = new Bundle();
        extras.putString(key, value);
        call(context, AcbAdConfigProvider.METHOD_PUT, configName, extras);
    }

    private static void put(Context context, String configName, String key, int value) {
        Bundle extras = new Bundle();
        extras.putInt(key, value);
        call(context, AcbAdConfigProvider.METHOD_PUT, configName, extras);
    }

    private static Map<String, Object> parse(String json) {
        if (json == null) {
            return new LinkedHashMap<>();
        }
        // A null string gives an empty map, so callers here never get null. The text is turned
        // into UTF-8 bytes before parsing.
        return AcbJsonParser.parseMap(new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * Stores the shipped config for the name unless a copy is stored already, and the app's
     * placement settings (jsonConfig). totalCount, placements, vendorSettings,
     * nextRefreshInterval, validDataDeadline and injectedModelRules would shape a request to a
     * config server; the code names none, so they are not used.
     */
    public static void init(Context context, String configName, int totalCount, String placements, String vendorSettings,
                            String installMode, int nextRefreshInterval, int validDataDeadline, String injectedModelRules,
                            JSONObject jsonConfig) {
        Bundle extras = new Bundle();
        // jsonConfig must not be null.
        extras.putString(AcbAdConfigProvider.KEY_CONFIG_JSON, jsonConfig.toString());
        extras.putString("installMode", installMode);
        call(context, AcbAdConfigProvider.METHOD_INIT, configName, extras);
    }

    /**
     * The stored config as nested maps, with the app's placement settings laid over the placement
     * of the same name in each ad section. Never null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ?> loadConfigMap(Context context, String configName) {
        Bundle stored = call(context, AcbAdConfigProvider.METHOD_GET, configName, null);
        // When nothing is stored, an empty map is returned rather than null.
        if (stored == null) {
            return new LinkedHashMap<>();
        }
        // Both are parsed anew on every call, so the overlay below changes only this call's maps
        // and nothing builds up between loads.
        Map<String, Object> config = parse(stored.getString(AcbAdConfigProvider.KEY_CONFIG));
        Map<String, Object> placementSettings = parse(stored.getString(AcbAdConfigProvider.KEY_CONFIG_JSON));
        for (Map.Entry<String, Object> entry : placementSettings.entrySet()) {
            // Only object-valued settings are laid over; other top-level entries are skipped.
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            // The same settings go into every section that holds a placement of that name; a name
            // no section holds adds nothing.
            for (String section : AD_SECTIONS) {
                Map<String, Object> placement = (Map<String, Object>) AcbMapUtils.getMap(config, section, entry.getKey());
                if (placement != null) {
                    // For a key present in both, the app's setting replaces the stored value.
                    placement.putAll((Map<String, Object>) entry.getValue());
                }
            }
        }
        return config;
    }

    public static int getExpiredMinutes(Context context, String configName) {
        Bundle stored = call(context, AcbAdConfigProvider.METHOD_GET, configName, null);
        // 0 when nothing is stored or the key was never set.
        return stored == null ? 0 : stored.getInt("expiredMinutes", 0);
    }

    public static int getTestPercentage(Context context, String configName) {
        Bundle stored = call(context, AcbAdConfigProvider.METHOD_GET, configName, null);
        return stored == null ? 0 : stored.getInt("testPercentage", 0);
    }

    /**
     * Makes every AcbAdConfig of the name reload the stored copy.
     */
    public static void reloadLocalConfig(Context context, String configName) {
        call(context, AcbAdConfigProvider.METHOD_RELOAD, configName, null);
    }

    /**
     * Refreshes the stored copy from what the SDK has, the shipped config asset; no config server
     * is named in the code. clearCache drops the stored copy first.
     */
    public static void requestAdConfig(Context context, String configName, boolean clearCache) {
        Bundle extras = new Bundle();
        extras.putBoolean(AcbAdConfigProvider.KEY_CLEAR_CACHE, clearCache);
        call(context, AcbAdConfigProvider.METHOD_REFRESH, configName, extras);
    }

    public static void setDownloadChannel(Context context, String configName, String channel) {
        put(context, configName, "downloadChannel", channel);
    }

    public static void setExpiredMinutes(Context context, String configName, int expiredMinutes) {
        put(context, configName, "expiredMinutes", expiredMinutes);
    }

    public static void setConfigJson(Context context, String configName, String json) {
        put(context, configName, AcbAdConfigProvider.KEY_CONFIG_JSON, json);
    }

    public static void setRegion(Context context, String configName, String region) {
        put(context, configName, "region", region);
    }

    public static void setTestPercentage(Context context, String configName, int testPercentage) {
        put(context, configName, "testPercentage", testPercentage);
    }

    public static void setUserInfo(Context context, String configName, String installMode, String mediaSource, String agency) {
        Bundle extras = new Bundle();
        extras.putString("installMode", installMode);
        extras.putString("mediaSource", mediaSource);
        extras.putString("agency", agency);
        call(context, AcbAdConfigProvider.METHOD_PUT, configName, extras);
    }

    public static void setUserLevel(Context context, String configName, String userLevel) {
        put(context, configName, "userLevel", userLevel);
    }
}
