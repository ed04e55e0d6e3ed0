package net.vallara.ads.loader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralio.framework.unity.KS;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.loader.PoolConfig;
import net.vallara.testing.UnityHostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Preemption: rounds that look for an ad beating the pool's best CPM. */
public class PreemptionStrategyTest extends UnityHostTest {
    /**
     * loaded collects the ads. finished holds one entry per round, and the entry is null for a
     * success.
     */
    private final List<AcbAd> loaded = new ArrayList<>();
    private final List<AcbError> finished = new ArrayList<>();

    private PreemptionStrategy strategy() {
        KS.initializeGoldenEye("{}");
        // One AdMob vendor at CPM 2.0; each round begins 5 s after startLoad.
        PoolConfig config = PoolConfig.create("Interstitial", Map.of(
                "parallelList", List.of(Map.of("adType", "AdmobInterstitial", "ids", List.of("admob"), "networkType", "0",
                        "cpmInfo", Map.of("Others", Map.of("cpm", 2.0)))),
                "preemption", Map.of("enable", true, "startDelayInSecond", 5, "maxRetryNumber", 1)));
        PreemptionStrategy strategy = new PreemptionStrategy(RuntimeEnvironment.getApplication(), config.getPlacement(), config.getPreemption());
        strategy.setConfig(config);
        strategy.setListener(new BaseStrategy.StrategyListener() {
            @Override
            public void onLoaded(BaseStrategy strategy, List<AcbAd> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onFailed(BaseStrategy strategy, AcbError error) {
                finished.add(error);
            }
        });
        return strategy;
    }

    @Test
    public void aRoundStartsAfterTheStartDelayInSecondsAndEachLoadReportsItsOwnResult() {
        PreemptionStrategy strategy = strategy();
        // Only the first round's load fails; the second round succeeds.
        MobileAds.setNextLoadFails(AdRequest.ERROR_CODE_NO_FILL);
        strategy.startLoad(1.0f);
        // At 4 s no round has run yet, because the 5 s delay is not cut short.
        pass(Duration.ofSeconds(4));
        assertTrue(finished.isEmpty());
        // The fifth second starts the round, which fails with a non-null error and no ads.
        pass(Duration.ofSeconds(1));
        until(() -> !finished.isEmpty());
        assertTrue(loaded.isEmpty());
        assertNotNull(finished.get(0));

        // A new round waits the same 5 s.
        strategy.startLoad(1.0f);
        pass(Duration.ofSeconds(5));
        until(() -> finished.size() > 1);
        assertEquals(1, loaded.size());
        // A success is reported through onFailed with a null error.
        assertNull("a success after a failure", finished.get(1));
    }
}
