package net.vallara.goldeneye.config;

/**
 * 监听config变化的接口
 * A listener to listens to the change of config
 */
public interface AcbConfigChangeListener {
    /**
     * 广告配置发生变化时触发的回调方法
     */
    void onChanged();
}
