package net.vallara.ads.base;

import java.io.Serializable;
import java.util.Locale;

import net.vallara.ads.base.config.AdConfig;

/**
 * Per-adapter timing and frequency settings; each getter prefers a remote "adAdapter" value keyed
 * by the lowercased adapter name and falls back to the local field.
 */
public class AdapterConfig implements Serializable {
    private String adapterName;
    private int frequencyCap;
    private int frequencyTime;
    private int liveTime;
    private int minShowTime = 3;
    
    public AdapterConfig(String str) {
        // Names are stored in upper case with a fixed locale so lookups do not vary with the
        // device language; the getters lowercase them again.
        this.adapterName = str.toUpperCase(Locale.US);
    }
    
    @Deprecated
    protected void setLegacyConfig(int i, int i2, int i3) {
        this.liveTime = i;
        this.frequencyCap = i2;
        this.frequencyTime = i3;
    }
    
    protected void setConfig(int i, int i2, int i3, int i4) {
        this.liveTime = i;
        this.frequencyCap = i2;
        this.frequencyTime = i3;
        this.minShowTime = i4;
    }
    
    public int getFrequencyCap() {
        // Unlike the other getters, a negative remote value is returned as is.
        return AdConfig.optInteger(this.frequencyCap, "adAdapter", this.adapterName.toLowerCase(Locale.US), "frequencyCap");
    }
    
    public int getFrequencyTime() {
        int optInteger = AdConfig.optInteger(this.frequencyTime, "adAdapter", this.adapterName.toLowerCase(Locale.US), "frequencyTime");
        // A negative remote value is treated as unset and the local value wins.
        return optInteger < 0 ? this.frequencyTime : optInteger;
    }
    
    public int getLiveTime() {
        // The remote key is "expireTime", not "liveTime".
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
        String str = "name  " + name();
        String str2 = "liveTime  " + getLiveTime();
        String str3 = "frequencyCap  " + getFrequencyCap();
        String str4 = "frequencyTime  " + getFrequencyTime();
        return str + str2 + str3 + str4;
    }
}
