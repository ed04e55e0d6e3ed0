/*
 * In-memory IAcbConfig backed by a map parsed from an app asset file. loadConfig parses the file
 * with AcbParser, keeps only its "Data" section, then notifies listeners. Every read goes through
 * AcbMapUtils against that section, with keys as a nested path. The get methods depend on
 * AcbLog.isDebugging(): in debug they use the AcbMapUtils get variants and rethrow lookup
 * exceptions; otherwise they fall back to false, 0, the current date, an empty string or an empty
 * collection. Extra data is a separate key/value store that loading never touches.
 */
package net.vallara.ads.base.config;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.AcbParser;
import net.vallara.goldeneye.config.AcbConfigChangeListener;
import net.vallara.goldeneye.config.AcbUserInfo;
import net.vallara.goldeneye.config.IAcbConfig;

public class DefaultAcbConfig implements IAcbConfig {
    /**
     * Replaced as a whole on each loadConfig; null until the first load.
     */
    private Map<String, ?> configData;
    /**
     * Not guarded by a lock, so any concurrent put and get must be ordered by the callers.
     */
    private Map<String, Object> extraData;

    /**
     * Guarded by this object's monitor. Duplicates are allowed, so a listener added twice is
     * notified twice, and each remove drops only one entry.
     */
    private final List<AcbConfigChangeListener> changeListeners;

    public DefaultAcbConfig() {
        changeListeners = new ArrayList<>();
        extraData = new HashMap<>();
    }

    /**
     * Returns null for a null or empty file name without reading the assets.
     */
    private Map<String, ?> parseConfig(Context context, String configFileName) {
        Map<String, ?> configMap = null;
        if (!TextUtils.isEmpty(configFileName)) {
            configMap = AcbParser.parse(context.getAssets(), configFileName);
        }
        return configMap;
    }

    /**
     * Iterates over a copy taken under the lock that add and remove take, so a listener may
     * remove itself in onChanged.
     */
    private void notifyListeners() {
        List<AcbConfigChangeListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(changeListeners);
        }
        for (AcbConfigChangeListener listener : listeners) {
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    // Loads the "Data" section of the given asset file and notifies listeners
    public void loadConfig(String configFileName) {
        Map<String, ?> config = parseConfig(AcbApplicationHelper.getContext(), configFileName);
        // Only the "Data" entry is kept; all other top-level entries of the file are dropped.
        configData = AcbMapUtils.getMap(config, "Data");
        // Runs after the new map is stored, so listeners read the fresh values; they run on the
        // thread that called loadConfig.
        notifyListeners();
    }

    @Override
    public synchronized void addAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public synchronized void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        changeListeners.remove(listener);
    }

    @Override
    public boolean exists(String... keys) {
        return AcbMapUtils.exists(configData, keys);
    }

    @Override
    public boolean optBoolean(boolean defaultValue, String... keys) {
        return AcbMapUtils.optBoolean(configData, defaultValue, keys);
    }

    @Override
    public int optInteger(int defaultValue, String... keys) {
        return AcbMapUtils.optInteger(configData, defaultValue, keys);
    }

    @Override
    public float optFloat(float defaultValue, String... keys) {
        return AcbMapUtils.optFloat(configData, defaultValue, keys);
    }

    @Override
    public Date optDate(Date defaultValue, String... keys) {
        return AcbMapUtils.optDate(configData, defaultValue, keys);
    }

    @Override
    public String optString(String defaultValue, String... keys) {
        return AcbMapUtils.optString(configData, defaultValue, keys);
    }

    @Override
    public boolean getBoolean(String... keys) {
        // The same missing key can give different results: outside debug it always yields false,
        // in debug it yields whatever AcbMapUtils.getBoolean returns or throws.
        if (AcbLog.isDebugging())
            return AcbMapUtils.getBoolean(configData, keys);
        return AcbMapUtils.optBoolean(configData, false, keys);
    }

    @Override
    public int getInteger(String... keys) {
        if (AcbLog.isDebugging())
            return AcbMapUtils.getInteger(configData, keys);
        return AcbMapUtils.optInteger(configData, 0, keys);
    }

    @Override
    public float getFloat(String... keys) {
        if (AcbLog.isDebugging())
            return AcbMapUtils.getFloat(configData, keys);
        return AcbMapUtils.optFloat(configData, 0, keys);
    }

    @Override
    public Date getDate(String... keys) {
        Date value = null;
        try {
            // Outside debug any lookup exception is printed and swallowed; in debug it becomes a
            // RuntimeException with a fixed message, and the original exception is only printed.
            value = AcbMapUtils.getDate(configData, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging())
                throw new RuntimeException("config value not exist");
        }
        // A missing date falls back to the current time, so two calls for the same absent key can
        // return different values.
        if (value == null)
            value = new Date();
        return value;
    }

    @Override
    public String getString(String... keys) {
        String value = null;
        try {
            value = AcbMapUtils.getString(configData, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging())
                throw new RuntimeException("config value not exist");
        }
        // Either a value is thrown or a non-null string is returned; callers never get null from
        // this method.
        if (value == null)
            value = "";
        return value;
    }

    @Override
    public List<?> getList(String... keys) {
        List<?> value = null;
        try {
            value = AcbMapUtils.getList(configData, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging())
                throw new RuntimeException("config value not exist");
        }
        // A new empty list each time, never a shared instance.
        if (value == null)
            value = new ArrayList<>();
        return value;
    }

    @Override
    public Map<String, ?> getMap(String... keys) {
        Map<String, ?> value = null;
        try {
            value = AcbMapUtils.getMap(configData, keys);
        } catch (Exception e) {
            e.printStackTrace();
            if (AcbLog.isDebugging())
                throw new RuntimeException("config value not exist");
        }
        // A new empty map each time, never a shared instance.
        if (value == null)
            value = new HashMap<>();
        return value;
    }

    @Override
    public void putExtraData(String key, Object data) {
        extraData.put(key, data);
    }

    @Override
    public Object getExtraData(String key) {
        return extraData.get(key);
    }

    /**
     * User info is ignored; no other method here depends on it.
     */
    @Override
    public void setUserInfo(AcbUserInfo userInfo) {

    }
}
