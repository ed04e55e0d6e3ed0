/*
 * Loads a placement's vendors in rounds, looking for ads priced above what the pool already holds.
 * startLoad records the pool's current maximum CPM. After the configured start delay, runRound
 * queues a LoadTask on the dispatcher for each vendor config priced above that maximum, and the
 * first non-empty result drops the queued rest and ends the round. onRoundFinished reports the
 * ads, then either ends the request or schedules another round after the round gap, until the
 * retry limit is hit, the price is high enough or stopLoad is called. startLoad moves the state
 * from IDLE to RUNNING, onLoadFinished moves it back, and destroy sets DESTROYED.
 */
package net.vallara.ads.loader2;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.AdEventLogger;
import net.vallara.ads.base.AdPlacementRegistry;
import net.vallara.ads.common.Task.AcbTaskDispatcher;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loader.PoolConfig.PlacementConfig;
import net.vallara.ads.loader.PoolConfig.PreemptionConfig;

public class PreemptionStrategy extends BaseStrategy {
    
    private Context context;
    private State state;
    private AcbTaskDispatcher dispatcher;
    private PlacementConfig placementConfig;
    private PreemptionConfig preemptionConfig;
    
    /**
     * Rounds started since the last startLoad; compared with getMaxRetryNumber to stop retrying.
     */
    private int roundIndex;
    /**
     * Highest CPM already in the pool; only vendor configs priced strictly above it are loaded,
     * and startLoad can change it while running.
     */
    private float poolMaxCpm;
    
    /**
     * Timer for the next round; non-null only between scheduleRound and the start of that round,
     * and canceled by stopLoad and destroy.
     */
    private AcbTaskTimer delayRoundTimer;
    /**
     * Starts true so nothing runs before startLoad; stopLoad sets it so the current round ends the
     * request instead of retrying.
     */
    private boolean stopped;
    /**
     * Latest error from any load task in this request, reset by startLoad and passed to
     * onLoadFinished when the rounds end.
     */
    private AcbError lastError;
    
    public PreemptionStrategy(Context ctx, @Nullable PlacementConfig placementConfig, @Nullable PreemptionConfig preemptionConfig) {
        this.context = ctx;
        dispatcher = new AcbTaskDispatcher(1);
        this.placementConfig = placementConfig;
        this.preemptionConfig = preemptionConfig;
        state = State.IDLE;
        stopped = true;
    }
    
    /**
     * At most one round timer may exist; a leftover one fails an assertion in debug builds and is
     * canceled otherwise, and the timer clears itself after runRound returns.
     */
    private void scheduleRound(int delayTime) {
        if (delayRoundTimer != null) {
            if (AcbLog.isDebugging()) {
                throw new AssertionError("DelayStartRoundTimer should be null in delayStartPreemptionRound");
            } else {
                delayRoundTimer.cancel();
            }
        }
        AcbLog.d(getClass().getName(), "delyStartPreemptionRound in " + delayTime + "ms");
        delayRoundTimer = new AcbTaskTimer();
        delayRoundTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                runRound();
                delayRoundTimer = null;
            }
        }, delayTime);
    }
    
    /**
     * Zero for null or empty lists, so a round without ads counts as beating the top CPM only when
     * that CPM is zero or below.
     */
    private float maxCpmOf(List<AcbAd> ads) {
        if (ads == null) {
            return 0;
        }
        float maxCpm = 0;
        for (AcbAd ad : ads) {
            maxCpm = Math.max(ad.getCpm(), maxCpm);
        }
        return maxCpm;
    }
    
    /**
     * Example: with a top CPM of 3.0, a round returning ads at 2.0 and 2.5 gives 2.5, so another
     * round starts after getRoundGapInSecond seconds (5 becomes 5000 ms) unless the retry limit is
     * reached or stopLoad was called.
     */
    private void onRoundFinished(List<AcbAd> ads) {
        AcbLog.d(getClass().getName(), "onRoundFinished");
        if (ads != null && ads.size() > 0) {
            this.notifyLoaded(ads);
        }
        if (preemptionConfig == null || roundIndex >= preemptionConfig.getMaxRetryNumber() ||
                maxCpmOf(ads) >= topPoolCpm() || stopped)
        {
            onLoadFinished(lastError);
        } else {
            // retry
            scheduleRound(preemptionConfig.getRoundGapInSecond() * 1000);
        }
    }
    
    /**
     * Example: an empty parallel list and serial CPMs of 3.0 then 1.5 give 3.0; with both lists
     * missing or empty the result is 0.
     */
    private float topPoolCpm() {
        if (placementConfig != null) {
            List<AcbVendorConfig> configList = placementConfig.getParallelList();
            if (configList == null || configList.size() <= 0) {
                configList = placementConfig.getSerialList();
                if (configList == null || configList.size() <= 0) {
                    return 0.0f;
                }
                return configList.get(0).getCPM();
            } else {
                return configList.get(0).getCPM();
            }
        }
        return 0.0f;
    }

    /**
     * Failures found before any task is queued collect in initError and are reported at the end of
     * this call, while a round with nothing to load is reported through a posted message.
     */
    private void runRound() {
        AcbError initError = null;
        if (preemptionConfig == null || !preemptionConfig.isEnable()) {
            AcbLog.d(getClass().getName(), "PreemptionConfig is null or is disabled");
            initError = new AcbError(-1, "PreemptionConfig is null or is disabled");
        } else if (stopped) {
            if (AcbLog.isDebugging()) {
                throw new AssertionError("should not be stopped");
            }
            initError = new AcbError(-1, "StopLoad has been called");
        } else {
            List<AcbVendorConfig> vendorConfigs = new ArrayList<>();
            if (placementConfig != null) {
                // The round counter grows only when a placement config exists, so failed starts
                // use up no retries.
                roundIndex++;
                AcbLog.d(getClass().getName(), "Start one round : " + roundIndex);
                if (placementConfig.getParallelList() != null) {
                    vendorConfigs.addAll(placementConfig.getParallelList());
                }
                if (placementConfig.getSerialList() != null) {
                    vendorConfigs.addAll(placementConfig.getSerialList());
                }
                for (final AcbVendorConfig vendorConfig : vendorConfigs) {
                    // Example: with poolMaxCpm 2.0 and vendor CPMs 1.5, 2.5 and 3.0, only the 2.5
                    // and 3.0 vendors are queued; a CPM equal to poolMaxCpm is skipped.
                    if (vendorConfig.getCPM() > poolMaxCpm) {
                        LoadTask loadTask = new LoadTask(context, vendorConfig);
                        loadTask.setListener(new LoadTask.LoadListener() {
                            @Override
                            public void onResult(List<AcbAd> ads, AcbError error) {
                                // An error is kept even if a later task succeeds, and becomes the
                                // error reported when the rounds end.
                                if (error != null) {
                                    lastError = error;
                                }
                                // The first non-empty result drops the queued tasks, so the round
                                // ends with that task's ads.
                                if (ads != null && ads.size() != 0) {
                                    dispatcher.cleanPendingTasks();
                                    if (AcbLog.isDebugging() && dispatcher.getTotalCount() != 0) {
                                        throw new AssertionError("Dispatcher should be empty now");
                                    }
                                }
                                // The round finishes only once no task remains, so a failed result
                                // while others are queued just waits for them.
                                if (dispatcher.getTotalCount() == 0) {
                                    onRoundFinished(ads);
                                }
                            }
                        });
                        dispatcher.addTask(loadTask);
                    }
                }
                if (dispatcher.getTotalCount() == 0) {
                    AcbLog.d(getClass().getName(), "No load task started");
                    state = State.IDLE;
                    // new Handler() uses the calling thread's Looper, so the finish callback runs
                    // after runRound returns rather than inside it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onLoadFinished(new AcbError(-1, "No load task started"));
                        }
                    });
                }
            } else {
                AcbLog.d(getClass().getName(), "PoolConfig is null");
                initError = new AcbError(-1, "PoolConfig is null");
            }
        }
        if (initError != null) {
            onLoadFinished(initError);
        }
    }
    
    /**
     * Tasks already running keep going; the state becomes IDLE here only if none remain, otherwise
     * their result reaches onRoundFinished, which sees stopped and finishes the request.
     */
    public void stopLoad() {
        AcbLog.d(getClass().getName(), "stopLoad");
        dispatcher.cleanPendingTasks();
        stopped = true;
        if (delayRoundTimer != null) {
            delayRoundTimer.cancel();
            delayRoundTimer = null;
        }
        if (dispatcher.getTotalCount() == 0) {
            state = State.IDLE;
        }
    }
    
    /**
     * While RUNNING, a new call only updates poolMaxCpm, which later rounds use to filter vendors;
     * raising it while tasks are in flight is logged as an error.
     */
    public void startLoad(float maxCPMInPool) {
        AcbLog.d(getClass().getName(), "startLoad is called with maxCPMInPool = " + maxCPMInPool);
        if (getState() == State.DESTROYED) {
            return;
        }
        
        if (getState() != State.IDLE) {
            if (delayRoundTimer != null) {
                if (AcbLog.isDebugging() && dispatcher.getTotalCount() != 0) {
                    throw new AssertionError("Dispatcher should be empty when delaying start round");
                }
            } else if (maxCPMInPool > poolMaxCpm && dispatcher.getTotalCount() != 0) {
                AcbLog.e(getClass().getName(), "new minCPM > currentMaxCPMInPool, this should not happen");
            }
            poolMaxCpm = maxCPMInPool;
            return;
        }

        if (AcbLog.isDebugging()) {
            if (dispatcher.getTotalCount() != 0) {
                throw new AssertionError("Dispatcher should be empty when status is Idle");
            }
            if (delayRoundTimer != null) {
                throw new AssertionError("DelayStartRoundTimer when status is Idle");
            }
        }

        AdEventLogger.logPoolEvent("SelmeTra_StrategyRequest", "preemption", null, config, 1);
        AdPlacementRegistry.setLoading(config.getPlacementName(), true);

        // Resets the per-request log fields so onLoadFinished times and labels this request.
        startTime = System.currentTimeMillis();
        success = false;
        lastError = null;

        roundIndex = 0;
        stopped = false;
        poolMaxCpm = maxCPMInPool;
        // A missing or disabled preemption config ends the request on a later loop pass with an
        // error, leaving the state IDLE.
        if (preemptionConfig == null || !preemptionConfig.isEnable()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadFinished(new AcbError(-1, "PreemptionConfig is null or is disabled"));
                }
            });
            return;
        }
        // Preemption runs only when the pool's top CPM beats what is already in the pool. Like the
        // round gap, the start delay is given in seconds.
        if (topPoolCpm() > poolMaxCpm) {
            state = State.RUNNING;
            scheduleRound(preemptionConfig.getStartDelayInSecond() * 1000);
        } else {
            // When nothing in the placement config outprices the pool, the request ends on a later
            // loop pass with a null error.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadFinished(null);
                }
            });
        }
    }
    
    /**
     * New configs take effect at the next round or start, since runRound and topPoolCpm read these
     * fields each time.
     */
    public void setConfigs(@Nullable PlacementConfig placementConfig, @Nullable PreemptionConfig preemptionConfig) {
        this.placementConfig = placementConfig;
        this.preemptionConfig = preemptionConfig;
    }

    /**
     * Every finish path ends here, which resets the state to IDLE so that startLoad can be called
     * again; a destroyed strategy stays DESTROYED.
     */
    @Override
    protected void onLoadFinished(AcbError error) {
        AcbLog.d(getClass().getName(), "onAdLoadFinished : " + (error == null ? null : error.getMessage()));
        if (state != State.DESTROYED) {
            state = State.IDLE;
        }
        super.onLoadFinished(error);
    }

    public State getState() {
        return state;
    }
    
    /**
     * Unlike stopLoad, this cleans the whole dispatcher and does not itself call onLoadFinished,
     * so no final callback follows.
     */
    public void destroy() {
        state = State.DESTROYED;
        dispatcher.cleanDispatcher();
        if (delayRoundTimer != null) {
            delayRoundTimer.cancel();
            delayRoundTimer = null;
        }
    }

}
