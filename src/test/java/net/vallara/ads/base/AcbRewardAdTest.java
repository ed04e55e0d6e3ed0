package net.vallara.ads.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AcbRewardAdTest {

    /** The coins the listener is given over the given number of rewards, with rewardedCoins min and max. */
    private static Set<Integer> rewards(int min, int max, int times) {
        AcbVendorConfig config = new AcbVendorConfig.Builder("AdmobRewardedVideo", "unit-1")
                .setRewardedCoinMin(min).setRewardedCoinMax(max).build();
        // A 1800 s live time; the cap and window are -1.
        config.updateAdapterConfig(1800, -1, -1);
        final Set<Integer> coins = new TreeSet<>();
        AcbRewardAd ad = new AcbRewardAd(config) {
            @Override
            public void show() {
            }
        };
        ad.setRewardAdListener(new AcbRewardAd.IAcbRewardAdListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdDisplay() {
            }

            @Override
            public void onRewarded(int count) {
                coins.add(count);
            }
        });
        // Calls onRewarded directly, with no show. The TreeSet keeps each distinct amount once.
        for (int i = 0; i < times; i++) {
            ad.onRewarded();
        }
        return coins;
    }

    @Test
    public void theRewardIsTheConfiguredAmountOrDrawnBetweenMinAndMax() {
        // When min equals max, every reward is exactly that amount.
        assertEquals(Set.of(3), rewards(3, 3, 20));

        // Both bounds are drawn, and nothing outside them.
        assertEquals(Set.of(1, 2, 3, 4), rewards(1, 4, 200));
    }
}
