/*
 * Loads a placement's ads in two tiers: each parallel-list vendor config goes on the primary
 * dispatcher, sized by the parallel count, and each serial-list one on the secondary dispatcher.
 * startLoad queues both tiers but resumes only the first non-empty dispatcher, and a primary
 * result resumes the secondary one once the primary has no tasks left. Each task gets a
 * PendingLoad in start order, so scheduleResult can hold back primary successes and report them in
 * that order. When both dispatchers are empty, the state returns to IDLE and onLoadFinished gets
 * the last error seen.
 */
package net.vallara.ads.loader2;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.AdEventLogger;
import net.vallara.ads.base.AdPlacementRegistry;
import net.vallara.ads.common.Task.AcbTaskDispatcher;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loader.PoolConfig.PlacementConfig;

/**
 * Loader Strategy is a kind of distributor for loading ads by vendor.
 * It will start appropriate loads and do statistics.
 */
public class WaterfallStrategy extends BaseStrategy {
    
    private State state;
    
    private AcbTaskDispatcher primaryDispatcher;
    private AcbTaskDispatcher secondaryDispatcher;
    
    private int parallelCount;
    private String requestKind;
    private PlacementConfig placementConfig;

    /**
     * One entry per started task in start order; entries leave when reported, so the head is the
     * oldest unreported load.
     */
    private List<PendingLoad> pendingLoads;

    private AcbError lastError;
    
    /**
     * Result slot for one task: ads is set on success, error on failure, and delayHandler holds a
     * held-back success.
     */
    private class PendingLoad {
        List<AcbAd> ads;
        AcbError error;
        Handler delayHandler;
        String name;

        public PendingLoad(String name) {
            this.name = name;
        }
    }
    
    public WaterfallStrategy(PlacementConfig config) {
        this.placementConfig = config;
        this.state = State.IDLE;
        primaryDispatcher = new AcbTaskDispatcher(1, false);
        secondaryDispatcher = new AcbTaskDispatcher(1, false);

        pendingLoads = new ArrayList<>();
    }
    
    /**
     * Each vendor config yields getLoadCount tasks, each with its own PendingLoad, so a load count
     * of 2 adds two tasks and two entries for that vendor.
     */
    private synchronized void startLoads(final Context context, AcbTaskDispatcher dispatcher, final boolean primary) {
        dispatcher.cleanPendingTasks();
        List<AcbVendorConfig> configs = primary ? placementConfig.getParallelList() : placementConfig.getSerialList();
        for (final AcbVendorConfig vendorConfig : configs) {
            for (int i = 0; i < vendorConfig.getLoadCount(); i++) {
                LoadTask loadTask = new LoadTask(context, vendorConfig);
                final PendingLoad pendingLoad = new PendingLoad(vendorConfig.name());
                pendingLoads.add(pendingLoad);
                loadTask.setListener(new LoadTask.LoadListener() {
                    // self lets the delayed runnable re-enter this listener, and delayed makes
                    // that second pass go straight through.
                    LoadTask.LoadListener self = this;
                    boolean delayed = false;

                    @Override
                    public void onResult(final List<AcbAd> ads, final AcbError error) {
                        if (AcbLog.isDebugging()) {
                            // debug 模式下，延迟返回给调用者
                           final int interval = AcbMapUtils.optInteger(vendorConfig.getSpecialConfig(), 0, "autoTestNetworkDelay");
                            // In debug builds, a positive autoTestNetworkDelay in the vendor's
                            // special config, defaulting to 0, replays the result that many ms
                            // later.
                            if (interval > 0 && !delayed) {
                                delayed = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        self.onResult(ads, error);
                                    }
                                }, interval);
                                return;
                            }
                        }
                        if (ads == null || ads.size() == 0) {
                            pendingLoad.error = error;
                        } else {
                            pendingLoad.ads = ads;
                        }

                        scheduleResult(pendingLoad, primary);

                        if (error != null) {
                            lastError = error;
                        }
                        // A primary result that empties the primary dispatcher resumes the
                        // secondary dispatcher if it still has tasks.
                        if (primary) {
                            if (primaryDispatcher.getTotalCount() == 0 && secondaryDispatcher.getTotalCount() != 0) {
                                secondaryDispatcher.resume();
                            }
                        }
                        if (secondaryDispatcher.getTotalCount() == 0 && primaryDispatcher.getTotalCount() == 0) {
                            onAllLoadsFinished();
                        }
                    }
                });
                dispatcher.addTask(loadTask);
            }
        }
    }
    
    /**
     * Removes the entry and passes non-empty ads to notifyLoaded; failures are only logged here
     * and reach the listener through lastError.
     */
    private void reportLoadResult(PendingLoad pendingLoad) {
        pendingLoads.remove(pendingLoad);
        if (pendingLoad.ads != null && pendingLoad.ads.size() > 0) {
            if (AcbLog.isDebugging()) {
                AcbLog.d("load Ad(" + pendingLoad.name + ") : " + pendingLoad.ads);
            }
            notifyLoaded(pendingLoad.ads);
        } else {
            if (AcbLog.isDebugging()) {
                AcbLog.d("load Ad(" + pendingLoad.name + ") fail : " + pendingLoad.error);
            }
        }
    }

    /**
     * Holding applies only to primary results when more than one parallel load runs and
     * getTempInventoryTime is positive; otherwise each result is reported at once.
     */
    private void scheduleResult(final PendingLoad pendingLoad, boolean primary) {
        int tempInventoryTime = placementConfig.getTempInventoryTime();
        if (!primary || parallelCount <= 1 || tempInventoryTime <= 0) {
            // not primary or not same source parallel, log immediately
            reportLoadResult(pendingLoad);
            return;
        }
        // Example: primary tasks A, B and C with tempInventoryTime 500; if B succeeds first it
        // waits up to 500 ms, and when A then succeeds as head, A and B are reported and B's timer
        // is removed, while C, still without ads, stops the flush.
        if (pendingLoad == pendingLoads.get(0) || pendingLoad.ads == null) {
            // 排头或failed，log队列
            flushPending(pendingLoad);
        } else {
            // delay
            pendingLoad.delayHandler = new Handler();
            pendingLoad.delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flushPending(pendingLoad);
                }
            }, tempInventoryTime);
            if (AcbLog.isDebugging()) {
                AcbLog.d("delay tempInventoryTime " + tempInventoryTime + "ms load Ad(" + pendingLoad.name + ") : " + pendingLoad.ads);
            }
        }
    }

    /**
     * Reports the given entry, then each head entry that already holds ads, stopping at the first
     * one without ads.
     */
    private void flushPending(PendingLoad pendingLoad) {
        reportLoadResult(pendingLoad);
        while(pendingLoads.size() > 0) {
            PendingLoad next = pendingLoads.get(0);
            if (next.ads == null || next.ads.size() <= 0) {
                break;
            }
            reportLoadResult(next);
            if (next.delayHandler != null) {
                next.delayHandler.removeCallbacksAndMessages(null);
            }
        }
    }
    
    /**
     * IDLE is set before the callback, so a listener can call startLoad again from inside it.
     */
    private void onAllLoadsFinished() {
        if (AcbLog.isDebugging()) {
            AcbLog.d("AcdAd-Test", "adLoadFinish : " + lastError);
        }
        state = State.IDLE;
        onLoadFinished(lastError);
    }
    
    /**
     * Running tasks continue; the state becomes IDLE here only if none remain, otherwise their
     * results end the request through onAllLoadsFinished.
     */
    public void cancelLoads() {
        AcbLog.d("AcdAd-Test", "cleanPendingTask");
        secondaryDispatcher.cleanPendingTasks();
        primaryDispatcher.cleanPendingTasks();
        if (secondaryDispatcher.getTotalCount() == 0 && primaryDispatcher.getTotalCount() == 0) {
            state = State.IDLE;
        }
    }

    
    /**
     * Calls are ignored unless IDLE; the base config must already be set, since the request is
     * logged and flagged as loading under its placement name.
     */
    public void startLoad(final Context context) {
        if (getState() == State.DESTROYED) {
            return;
        }
        if (getState() != State.IDLE) {
            return;
        }

        // reset log info
        AdEventLogger.logPoolEvent("SelmeTra_StrategyRequest", requestKind, null, config, 1);
        AdPlacementRegistry.setLoading(config.getPlacementName(), true);
        startTime = System.currentTimeMillis();
        success = false;
        
        lastError = null;
        parallelCount = placementConfig.getParallelCount();
        pendingLoads.clear();
        if (!placementConfig.getParallelList().isEmpty()) {
            primaryDispatcher.setSize(parallelCount);
            startLoads(context, primaryDispatcher, true);
        }
        if (!placementConfig.getSerialList().isEmpty()) {
            startLoads(context, secondaryDispatcher, false);
        }
        AcbTaskDispatcher active = null;
        if (primaryDispatcher.getTotalCount() != 0) {
            active = primaryDispatcher;
        } else {
            if (secondaryDispatcher.getTotalCount() != 0) {
                active = secondaryDispatcher;
            } else {
                // With no task in either tier, the request ends on a later loop pass with an error
                // and the state stays IDLE.
                state = State.IDLE;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFinished(new AcbError(-1, "No load task started"));
                    }
                });
                return;
            }
        }
        active.resume();
        state = State.RUNNING;
    }
    
    public void setRequestKind(String requestKind) {
        this.requestKind = requestKind;
    }
    
    /**
     * Overloads the base setConfig, which takes a PoolConfig; this one only replaces the placement
     * config read by the next startLoad.
     */
    public void setConfig(PlacementConfig config) {
        this.placementConfig = config;
    }
    
    /**
     * Does not itself call onLoadFinished, so no final callback follows destroy.
     */
    public void destroy() {
        primaryDispatcher.cleanDispatcher();
        secondaryDispatcher.cleanDispatcher();
        // A held success must not be reported from a destroyed strategy.
        for (PendingLoad pendingLoad : pendingLoads) {
            if (pendingLoad.delayHandler != null) {
                pendingLoad.delayHandler.removeCallbacksAndMessages(null);
            }
        }
        state = State.DESTROYED;
    }
    
    public State getState() {
        return state;
    }
}
