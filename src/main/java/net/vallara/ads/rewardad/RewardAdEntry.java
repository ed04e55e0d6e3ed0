/*
 * Placement pool configuration for rewarded ads, whose factory returns null for a null or empty
 * config map so that dispatchers skip or drop such placements.
 */
package net.vallara.ads.rewardad;

import java.util.Map;

import net.vallara.ads.loader.PoolConfig;

public class RewardAdEntry extends PoolConfig {

    protected RewardAdEntry(String placement, Map<String, ?> conf) {
        super(placement, conf);
    }

    public static RewardAdEntry createIfValid(String placement, Map<String, ?> conf) {
        if (conf == null || conf.size() == 0) {
            return null;
        }
        return new RewardAdEntry(placement, conf);
    }

}
