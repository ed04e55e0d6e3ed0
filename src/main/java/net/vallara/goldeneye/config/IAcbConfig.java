package net.vallara.goldeneye.config;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Read access to a nested config: each keys array is a path of map keys. The get methods may throw
 * in debug builds, while the opt methods return the given fallback.
 */
public interface IAcbConfig {
    /**
     * 添加广告配置的变动监听回调
     *
     * @param listener 广告配置监听回调的子类实例
     */
    void addAcbAdConfigChangeListener(AcbConfigChangeListener listener);

    /**
     * Judge whether the key exists in the config
     *
     * @param keys keys
     * @return whether the key exists
     */
    boolean exists(String... keys);

    /**
     * Get boolean value in the config
     *
     * @param keys keys
     * @return boolean value search by `keys`
     */
    boolean getBoolean(String... keys);

    /**
     * Get date value in the config
     *
     * @param keys keys
     * @return date value search by `keys`
     */
    Date getDate(String... keys);

    Object getExtraData(String key);

    float getFloat(String... keys);

    int getInteger(String... keys);

    List<?> getList(String... keys);

    Map<String, ?> getMap(String... keys);

    String getString(String... keys);

    /**
     * The fallback is returned when the path is missing or the value cannot be read as the
     * requested type.
     */
    boolean optBoolean(boolean fallback, String... keys);

    Date optDate(Date fallback,String... keys);

    float optFloat(float fallback, String... keys);

    int optInteger(int fallback, String... keys);

    String optString(String fallback, String... keys);

    /**
     * Extra data lives only in this object's memory; only the name "CONFIG_PLACEMENTS" has side
     * effects.
     */
    void putExtraData(String name, Object value);

    /**
     * 移除广告配置的变动监听回调
     *
     * @param listener 广告配置监听回调的子类实例
     */
    void removeAcbAdConfigChangeListener(AcbConfigChangeListener listener);

    /**
     * 设置用户信息
     *
     * @param userInfo 一个<code>AcbUserInfo</code>对象
     */
    void setUserInfo(AcbUserInfo userInfo);
}
