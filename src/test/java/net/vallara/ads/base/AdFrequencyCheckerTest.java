package net.vallara.ads.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdFrequencyCheckerTest {

    @Test
    public void capsRequestsPerWindowAndFreesThemAsTheWindowPasses() {
        // A name of its own: the checker's counts are static and other tests load AdMob ads.
        AcbVendorConfig config = new AcbVendorConfig.Builder("CappedInterstitial", "unit-1").build();
        // 60 s live time, at most 2 requests per 10 s window.
        config.updateAdapterConfig(60, 2, 10);
        AdapterConfig adapter = config.getVendor();
        assertTrue(AdFrequencyChecker.isRequestAllowed(RuntimeEnvironment.getApplication(), adapter));
        assertTrue(AdFrequencyChecker.isRequestAllowed(RuntimeEnvironment.getApplication(), adapter));
        // The third request within the window is refused.
        assertFalse(AdFrequencyChecker.isRequestAllowed(RuntimeEnvironment.getApplication(), adapter));

        // Once the 10 s window has passed, requests are allowed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(AdFrequencyChecker.isRequestAllowed(RuntimeEnvironment.getApplication(), adapter));
    }

    @Test
    public void noCapMeansNoLimit() {
        // A cap of 0 means no limit, so 50 requests in a row are all allowed.
        AdapterConfig adapter = AcbAdTest.vendor(60, 0, 10).getVendor();
        for (int i = 0; i < 50; i++) {
            assertTrue(AdFrequencyChecker.isRequestAllowed(RuntimeEnvironment.getApplication(), adapter));
        }
    }
}
