/*
 * Holds one ad adapter's lifetime, frequency and minimum show time settings. Subclasses set the
 * defaults through setConfig or setLegacyConfig, and each getter asks AdConfig for an override
 * under "adAdapter", the lower-cased adapter name and a key, passing the field as the fallback.
 * The name is stored upper-cased and lower-cased again for every lookup.
 */
package net.vallara.ads.base;

import java.io.Serializable;
import java.util.Locale;

import net.vallara.ads.base.config.AdConfig;

public class AdapterConfig implements Serializable {
    private String adapterName;
    private int frequencyCap;
    private int frequencyTime;
    private int liveTime;
    /**
     * This default stays in place until setConfig replaces it; setLegacyConfig leaves it at 3.
     */
    private int minShowTime = 3;
    
    public AdapterConfig(String adapterName) {
        // Locale.US keeps the case mapping the same on every device locale; a null name throws
        // here.
        this.adapterName = adapterName.toUpperCase(Locale.US);
    }
    
    @Deprecated
    protected void setLegacyConfig(int liveTime, int frequencyCap, int frequencyTime) {
        this.liveTime = liveTime;
        this.frequencyCap = frequencyCap;
        this.frequencyTime = frequencyTime;
    }
    
    protected void setConfig(int liveTime, int frequencyCap, int frequencyTime, int minShowTime) {
        this.liveTime = liveTime;
        this.frequencyCap = frequencyCap;
        this.frequencyTime = frequencyTime;
        this.minShowTime = minShowTime;
    }
    
    public int getFrequencyCap() {
        // Unlike the three getters below, a negative configured value is returned as is instead of
        // falling back to the field.
        return AdConfig.optInteger(this.frequencyCap, "adAdapter", this.adapterName.toLowerCase(Locale.US), "frequencyCap");
    }
    
    public int getFrequencyTime() {
        int optInteger = AdConfig.optInteger(this.frequencyTime, "adAdapter", this.adapterName.toLowerCase(Locale.US), "frequencyTime");
        return optInteger < 0 ? this.frequencyTime : optInteger;
    }
    
    public int getLiveTime() {
        // The override is read under the key "expireTime", not "liveTime"; a negative result falls
        // back to the field.
        int optInteger = AdConfig.optInteger(this.liveTime, "adAdapter", this.adapterName.toLowerCase(Locale.US), "expireTime");
        return optInteger < 0 ? this.liveTime : optInteger;
    }
    
    public int getMinShowTime() {
        int optInteger = AdConfig.optInteger(this.minShowTime, "adAdapter", this.adapterName.toLowerCase(Locale.US), "minShowTime");
        return optInteger < 0 ? this.minShowTime : optInteger;
    }
    
    public String name() {
        return this.adapterName;
    }
    
    @Override
    public String toString() {
        return "name  " + name() + "liveTime  " + getLiveTime() + "frequencyCap  " + getFrequencyCap() + "frequencyTime  " + getFrequencyTime();
    }
}
