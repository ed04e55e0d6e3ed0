package net.vallara.goldeneye.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import net.vallara.SelmeTra;
import net.vallara.ads.common.utils.AcbApplicationHelper;

@RunWith(RobolectricTestRunner.class)
public class AcbAdConfigTest {

    private static AcbAdConfig newConfig(Application application) {
        return new AcbAdConfig(application, SelmeTra.CONFIG_NAME, 0, "", "", "", 0, 0, "", null);
    }

    @Test
    public void aWriteReachesTheListenersAndEveryReaderSeesTheStoredCopy() {
        Application application = RuntimeEnvironment.getApplication();
        AcbApplicationHelper.init(application);
        AcbAdConfig config = newConfig(application);
        final AtomicInteger changes = new AtomicInteger();
        config.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });

        config.setExpiredMinutes(42);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes.get() > 0);
        assertEquals(42, config.getExpiredMinutes());

        AcbAdConfig other = newConfig(application);
        assertEquals(42, other.getExpiredMinutes());
        assertNotNull(other.getMap("interstitialAds", "Interstitial"));
        assertTrue(other.exists("adAdapter"));
    }
}
