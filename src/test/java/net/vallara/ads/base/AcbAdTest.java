package net.vallara.ads.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcbAdTest {

    /**
     * Builds an AdMob interstitial config with the given live time in seconds, request cap and cap
     * window.
     */
    static AcbVendorConfig vendor(int liveSeconds, int frequencyCap, int frequencyTime) {
        AcbVendorConfig config = new AcbVendorConfig.Builder("AdmobInterstitial", "unit-1").build();
        config.updateAdapterConfig(liveSeconds, frequencyCap, frequencyTime);
        return config;
    }

    /**
     * Counts doRelease calls, so the test can check release runs it only once.
     */
    private static class TestAd extends AcbAd {
        int releases;

        TestAd(AcbVendorConfig config) {
            super(config);
        }

        @Override
        protected void doRelease() {
            super.doRelease();
            releases++;
        }
    }

    @Test
    public void expiresAfterItsVendorsLiveTimeAndTellsItsListener() {
        TestAd ad = new TestAd(vendor(60, 0, 0));
        final List<AcbAd> expired = new ArrayList<>();
        final List<AcbAd> cacheExpired = new ArrayList<>();
        ad.setAdExpireListener(new AcbAd.AcbAdListener() {
            @Override
            public void onAdExpired(AcbAd expiredAd) {
                assertTrue(expiredAd.isExpired());
                expired.add(expiredAd);
            }

            @Override
            public void onAdWillExpired(AcbAd ad) {
            }
        });
        ad.setAdCacheExpireListener(new AcbAd.AcbCacheExpireListener() {
            @Override
            public void onAdCacheExpired(AcbAd expiredAd) {
                cacheExpired.add(expiredAd);
            }
        });

        // The ad lives 60 s. At 59 s it must not have expired, and the last second expires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(ad.isExpired());
        assertTrue(expired.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ad.isExpired());
        assertEquals(1, expired.size());
        assertSame(ad, expired.get(0));
        // Expiry is reported to the ad-expire listener only, never to the cache-expire listener as
        // well.
        assertTrue("one expiry notice, not two", cacheExpired.isEmpty());
    }

    @Test
    public void releaseRunsOnceRecordsWhereAndStopsTheExpiry() {
        TestAd ad = new TestAd(vendor(5, 0, 0));
        final List<AcbAd> expired = new ArrayList<>();
        ad.setAdExpireListener(new AcbAd.AcbAdListener() {
            @Override
            public void onAdExpired(AcbAd expiredAd) {
                expired.add(expiredAd);
            }

            @Override
            public void onAdWillExpired(AcbAd ad) {
            }
        });
        // No release location is recorded before the first release.
        assertNull(ad.getLocationThrowable());
        ad.release();
        // A second release must not run doRelease again.
        ad.release();
        assertEquals(1, ad.releases);
        // Release records a throwable of where it happened. Debug fills report it as the cause.
        assertNotNull(ad.getLocationThrowable());
        // The full 5 s live time passes after release without any expiry notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(expired.isEmpty());
    }
}
