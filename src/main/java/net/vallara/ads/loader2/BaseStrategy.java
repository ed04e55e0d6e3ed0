/*
 * Shared base of the ad-loading strategies: subclasses call notifyLoaded for each batch of ads and
 * onLoadFinished when a request ends, and both calls reach the one StrategyListener set with
 * setListener.
 */
package net.vallara.ads.loader2;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdEventLogger;
import net.vallara.ads.base.AdPlacementRegistry;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.loader.PoolConfig;

public abstract class BaseStrategy {
    private StrategyListener listener;
    public interface StrategyListener {
        void onLoaded(BaseStrategy strategy, List<AcbAd> ads);
        void onFailed(BaseStrategy strategy, AcbError error);
    }

    /**
     * -1 means no timed request is open; onLoadFinished logs only when it is set, then resets it,
     * so each request is logged once.
     */
    protected long startTime = -1;
    protected boolean success = false;
    protected PoolConfig config;

    protected void notifyLoaded(List<AcbAd> ads) {
        // 用于上层 log.
        success = true;
        if (listener != null) {
            listener.onLoaded(this, ads);
        }
    }

    public void setListener(StrategyListener listener) {
        this.listener = listener;
    }

    public void setConfig(PoolConfig config) {
        this.config = config;
    }

    /**
     * Needs setConfig first, since the placement name is read from config; the error given to
     * onFailed may be null.
     */
    protected void onLoadFinished(AcbError error) {
        if (startTime != -1) {
            AdEventLogger.logPoolEvent("SelmeTra_StrategyRequest",
                    success ? "success" : "failed",
                    AdEventLogger.formatDuration(System.currentTimeMillis() - startTime),
                    config,
                    1);
            startTime = -1;
        }
        AdPlacementRegistry.setLoading(config.getPlacementName(), false);
        if (listener != null) {
            listener.onFailed(this, error);
        }
    }


    public enum State {
        RUNNING,
        IDLE,
        DESTROYED
    }
}
