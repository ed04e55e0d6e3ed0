/*
 * Static facade over one shared IAcbConfig that setConfig installs, with every accessor forwarding
 * to it. Until a config is set, or after null is set, reads return fixed fallbacks. The opt
 * methods return the caller's default. The get methods return false, 0, null, an empty string or a
 * new empty collection. Writes and listener changes are dropped silently. Install the config
 * before the first read that needs real values.
 */
package net.vallara.ads.base.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.goldeneye.config.AcbConfigChangeListener;
import net.vallara.goldeneye.config.AcbUserInfo;
import net.vallara.goldeneye.config.IAcbConfig;

public class AdConfig {
    public static final String CONFIG_PLACEMENTS = "CONFIG_PLACEMENTS";

    /**
     * Shared by all callers and read and written without synchronization or volatile.
     */
    private static IAcbConfig config;

    public static void setConfig(IAcbConfig config) {
        AdConfig.config = config;
    }

    /**
     * Returns false whatever config is installed.
     */
    public static boolean isHSConfig() {
        return false;
    }

    public static void setUserInfo(AcbUserInfo userInfo) {
        if (config != null)
            config.setUserInfo(userInfo);
    }

    public static void addAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        if (config != null)
            config.addAcbAdConfigChangeListener(listener);
    }

    public static void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        if (config != null)
            config.removeAcbAdConfigChangeListener(listener);
    }

    /**
     * keys is passed on unchanged as a lookup path; with no config every path counts as missing.
     */
    public static boolean exists(String... keys) {
        if (config == null)
            return false;
        return config.exists(keys);
    }

    public static boolean optBoolean(boolean defaultValue, String... keys) {
        if (config == null)
            return defaultValue;
        return config.optBoolean(defaultValue, keys);
    }

    public static int optInteger(int defaultValue, String... keys) {
        if (config == null)
            return defaultValue;
        return config.optInteger(defaultValue, keys);
    }

    public static float optFloat(float defaultValue, String... keys) {
        if (config == null)
            return defaultValue;
        return config.optFloat(defaultValue, keys);
    }

    public static Date optDate(Date defaultValue, String... keys) {
        if (config == null)
            return defaultValue;
        return config.optDate(defaultValue, keys);
    }

    public static String optString(String defaultValue, String... keys) {
        if (config == null)
            return defaultValue;
        return config.optString(defaultValue, keys);
    }

    /**
     * With no config this gives the same result as optBoolean(false, keys); with a config, what a
     * missing value yields depends on the implementation.
     */
    public static boolean getBoolean(String... keys) {
        if (config == null)
            return false;
        return config.getBoolean(keys);
    }

    public static int getInteger(String... keys) {
        if (config == null)
            return 0;
        return config.getInteger(keys);
    }

    public static float getFloat(String... keys) {
        if (config == null)
            return 0;
        return config.getFloat(keys);
    }

    public static Date getDate(String... keys) {
        if (config == null)
            return null;
        return config.getDate(keys);
    }

    public static String getString(String... keys) {
        if (config == null)
            return "";
        return config.getString(keys);
    }

    /**
     * Each call with no config returns a new empty list, so a caller that modifies it affects no
     * later call.
     */
    public static List<?> getList(String... keys) {
        if (config == null)
            return new ArrayList<>();
        return config.getList(keys);
    }

    public static Map<String, ?> getMap(String... keys) {
        if (config == null)
            return new HashMap<>();
        return config.getMap(keys);
    }

    /**
     * With no config the data is discarded, so a later getExtraData for the same key returns null.
     */
    public static void putExtraData(String key, Object data) {
        if (config != null)
            config.putExtraData(key, data);
    }

    public static Object getExtraData(String key) {
        if (config == null)
            return null;
        return config.getExtraData(key);
    }
}
