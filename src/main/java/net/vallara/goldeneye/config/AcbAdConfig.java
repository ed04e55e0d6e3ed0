/*
 * Wraps one named ad configuration. The constructor passes its settings to AcbAdConfigManager,
 * loads the resulting key map, and registers a content observer on AcbAdConfigProvider's URI.
 * Typed getters read nested values from that cached map by key path. When the provider signals a
 * change, the observer reloads the map on the main looper and calls the registered listeners.
 * Setters such as region, user info and test percentage go straight to AcbAdConfigManager, keyed
 * by context and config name.
 */
package net.vallara.goldeneye.config;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.common.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告配置
 * A wrapper of the ad config, reloaded when AcbAdConfigProvider reports a change
 */
public class AcbAdConfig implements IAcbConfig {

    /**
     * Used for content resolver access and is passed to every AcbAdConfigManager call.
     */
    private Context context;

    /**
     * Identifies this config in every AcbAdConfigManager call and in each map reload.
     */
    private String configName;

    /**
     * Registered in the constructor and set to null by release(), so a second release() skips
     * unregistering.
     */
    private ConfigObserver observer;

    /**
     * Listeners called by notifyListeners; addAcbAdConfigChangeListener keeps out duplicates, and
     * release() clears the list and sets it to null.
     */
    private ArrayList<AcbConfigChangeListener> listeners;

    /**
     * The observer replaces this snapshot whole on each change; getters read whichever map is
     * current at call time.
     */
    private Map<String, ?> configMap;

    /**
     * Never null after construction, because a null argument becomes an empty JSONObject;
     * setPlacementProcess edits it in place.
     */
    private JSONObject jsonConfig;

    /**
     * In-memory values from putExtraData, read back by getExtraData.
     */
    private Map<String, Object> extraData = new HashMap<>();

    public AcbAdConfig(Context context, String configName,
                       int totalCount,
                       String placements,
                       String vendorSettings,
                       String installMode,
                       int nextRefreshInterval,
                       int validDataDeadline,
                       String injectedModelRules,
                       JSONObject jsonConfig) {
        this.context = context;

        this.configName = configName;

        listeners = new ArrayList<>();

        this.jsonConfig = jsonConfig == null ? new JSONObject() : jsonConfig;

        // Observer callbacks are dispatched through a main-looper handler, so map reloads and
        // listener calls run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        observer = new ConfigObserver(handler);
        // The true argument also delivers changes for URIs nested under the provider's URI.
        context.getContentResolver().registerContentObserver(AcbAdConfigProvider.getContentUri(context), true, observer);

        // The manager is initialized with these settings before loadConfigMap below reads the
        // config of this name.
        AcbAdConfigManager.init(context, configName, totalCount, placements, vendorSettings, installMode,
                nextRefreshInterval, validDataDeadline, injectedModelRules, this.jsonConfig);

        configMap = AcbAdConfigManager.loadConfigMap(context, this.configName);
    }

    /**
     * 添加广告配置的变动监听回调
     *
     * @param listener 广告配置监听回调的子类实例
     */
    @Override
    public synchronized void addAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        // The contains check makes a repeated add a no-op, so each listener is called once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Judge whether the key exists in the config
     *
     * @param keys keys
     * @return whether the key exists
     */
    @Override
    public boolean exists(String... keys) {
        return AcbMapUtils.exists(configMap, keys);
    }

    /**
     * In debug mode the value is read with AcbMapUtils.getBoolean; otherwise it uses optBoolean
     * with a default of false.
     */
    @Override
    public boolean getBoolean(String... keys) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getBoolean(configMap, keys);
        }
        return AcbMapUtils.optBoolean(configMap, false, keys);
    }

    /**
     * 获得本config对应的config Map
     *
     * @return 本config对应的config Map
     */
    public Map<String, ?> getConfigMap() {
        return configMap;
    }

    /**
     * A failed lookup is printed, and in debug mode it is rethrown as a RuntimeException.
     * Otherwise a failure or a null result becomes the current time; for example, a missing key in
     * release mode returns new Date().
     */
    @Override
    public Date getDate(String... keys) {
        Date result;
        try {
            result = AcbMapUtils.getDate(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        if (result == null) {
            result = new Date();
        }
        return result;
    }

    public int getExpiredMinutes() {
        return AcbAdConfigManager.getExpiredMinutes(context, configName);
    }

    @Override
    public Object getExtraData(String name) {
        return extraData.get(name);
    }

    @Override
    public float getFloat(String... keys) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getFloat(configMap, keys);
        }
        return AcbMapUtils.optFloat(configMap, 0.0f, keys);
    }

    /**
     * Same split as getBoolean: debug mode uses getInteger, and other builds use optInteger with a
     * default of 0.
     */
    @Override
    public int getInteger(String... keys) {
        if (AcbLog.isDebugging()) {
            return AcbMapUtils.getInteger(configMap, keys);
        }
        return AcbMapUtils.optInteger(configMap, 0, keys);
    }

    /**
     * Follows the getDate pattern, but in release mode a failure or null gives a new empty
     * ArrayList.
     */
    @Override
    public List<?> getList(String... keys) {
        List<?> result;
        try {
            result = AcbMapUtils.getList(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Follows the getDate pattern, but the fallback is a new empty HashMap.
     */
    @Override
    public Map<String, ?> getMap(String... keys) {
        Map<String, ?> result;
        try {
            result = AcbMapUtils.getMap(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        if (result == null) {
            result = new HashMap<>();
        }
        return result;
    }

    /**
     * Follows the getDate pattern, but the fallback is the empty string.
     */
    @Override
    public String getString(String... keys) {
        String result;
        try {
            result = AcbMapUtils.getString(configMap, keys);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            if (AcbLog.isDebugging()) {
                throw new RuntimeException("config value not exist");
            }
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    public int getTestPercentage() {
        return AcbAdConfigManager.getTestPercentage(context, configName);
    }

    /**
     * The opt methods never branch on debug mode; the caller's default covers whatever AcbMapUtils
     * cannot resolve.
     */
    @Override
    public boolean optBoolean(boolean defaultValue, String... keys) {
        return AcbMapUtils.optBoolean(configMap, defaultValue, keys);
    }

    @Override
    public Date optDate(Date defaultValue, String... keys) {
        return AcbMapUtils.optDate(configMap, defaultValue, keys);
    }

    @Override
    public float optFloat(float defaultValue, String... keys) {
        return AcbMapUtils.optFloat(configMap, defaultValue, keys);
    }

    @Override
    public int optInteger(int defaultValue, String... keys) {
        return AcbMapUtils.optInteger(configMap, defaultValue, keys);
    }

    @Override
    public String optString(String defaultValue, String... keys) {
        return AcbMapUtils.optString(configMap, defaultValue, keys);
    }

    /**
     * 插入某个字段的内容
     *
     * @param name  字段名
     * @param value 字段对应的值
     */
    @Override
    public void putExtraData(String name, Object value) {
        // The value is stored before the name check, so getExtraData returns it even for
        // CONFIG_PLACEMENTS.
        extraData.put(name, value);

        // 对于在多个进程中使用的广告位进行处理
        if (TextUtils.equals(name, "CONFIG_PLACEMENTS")) {
            // For this name the value is cast to String[] and applied to the placement JSON.
            setPlacementProcess((String[]) value);
        }
    }

    /**
     * Unregisters the observer and drops all listeners; the lock matches add, remove and notify.
     */
    public synchronized void release() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    public void reloadLocalConfig() {
        AcbAdConfigManager.reloadLocalConfig(context, configName);
    }

    /**
     * 移除广告配置的变动监听回调
     *
     * @param listener 广告配置监听回调的子类实例
     */
    @Override
    public synchronized void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void requestAdConfig(boolean clearCache) {
        AcbAdConfigManager.requestAdConfig(context, configName, clearCache);
    }

    public void setDownloadChannel(String downloadChannel) {
        AcbAdConfigManager.setDownloadChannel(context, configName, downloadChannel);
    }

    public void setExpiredMinutes(int expiredMinutes) {
        AcbAdConfigManager.setExpiredMinutes(context, configName, expiredMinutes);
    }

    /**
     * 为需要在多个进程当中使用的广告位修改属性
     *
     * @param placements 需要在多个进程当中使用的广告位
     */
    public void setPlacementProcess(String[] placements) {
        // newJson refers to jsonConfig itself, not a copy, so flag edits persist in this object.
        JSONObject newJson = null;
        try {
            newJson = jsonConfig;
            boolean isMainProcess = isMainProcess(context);

            // Placements absent from the JSON are skipped. For example, called from a child
            // process with ["a"] when jsonConfig has "a", this sets a.support_child_process to
            // true.
            for (int i = 0; i < placements.length; i++) {
                if (newJson.has(placements[i])) {
                    JSONObject placementJson = (JSONObject) newJson.get(placements[i]);
                    placementJson.put("support_child_process", !isMainProcess);
                }
            }
        } catch (JSONException e) {
            // The exception is only printed. newJson was already assigned, so any edits made
            // before the failure are still saved below.
            e.printStackTrace();
        }

        // The whole JSON is serialized and handed to the manager under this config name.
        if (newJson != null) {
            AcbAdConfigManager.setConfigJson(context, configName, newJson.toString());
        }
    }

    public void setRegion(String region) {
        AcbAdConfigManager.setRegion(context, configName, region);
    }

    public void setTestPercentage(int testPercentage) {
        AcbAdConfigManager.setTestPercentage(context, configName, testPercentage);
    }

    /**
     * 设置用户信息
     *
     * @param userInfo 用户信息
     */
    @Override
    public void setUserInfo(AcbUserInfo userInfo) {
        // UNKNOWN maps to an empty string, ORGANIC to "organic" and NON_ORGANIC to "non-organic".
        String installMode = "";
        if (userInfo.getInstallMode() == AcbUserInfo.InstallMode.ORGANIC) {
            installMode = "organic";
        } else if (userInfo.getInstallMode() == AcbUserInfo.InstallMode.NON_ORGANIC) {
            installMode = "non-organic";
        }
        String mediaSource = userInfo.getMediaSource();
        String agency = userInfo.getAgency();
        AcbAdConfigManager.setUserInfo(context, configName, installMode, mediaSource, agency);
    }

    public void setUserLevel(String userLevel) {
        AcbAdConfigManager.setUserLevel(context, configName, userLevel);
    }

    /**
     * A process counts as main when its name equals the package name.
     */
    private boolean isMainProcess(Context context) {
        return context.getPackageName().equals(Utils.getProcessName(context));
    }

    /**
     * Iterates over a copy, so a listener that adds or removes listeners inside onChanged does not
     * disturb the loop.
     */
    synchronized void notifyListeners() {
        // 拷贝列表，将要被调用的回调返回方法
        ArrayList<AcbConfigChangeListener> listenerList = new ArrayList<>(listeners);

        for (AcbConfigChangeListener listener : listenerList) {
            listener.onChanged();
        }
    }

    /**
     * Keeps configMap in step with the provider and fans each change out to listeners.
     */
    private class ConfigObserver extends ContentObserver {

        public ConfigObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The map is reloaded before notifying, so listeners reading config in onChanged see
            // the new values.
            configMap = AcbAdConfigManager.loadConfigMap(context, configName);

            notifyListeners();
        }
    }
}
