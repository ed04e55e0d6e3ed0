package net.vallara.ads.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.rewardad.AcbRewardAdLoader;
import net.vallara.ads.rewardad.AcbRewardAdManager;

@RunWith(RobolectricTestRunner.class)
public class PlacementNotFoundTest {

    @Test
    public void aPlacementWithoutConfigEndsInPlacementNotFound() {
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        AcbRewardAdManager.getInstance().activePlacementInProcess("Unknown");
        final List<AcbError> errors = new ArrayList<>();
        final List<AcbRewardAd> received = new ArrayList<>();
        AcbRewardAdManager.createLoaderWithPlacement("Unknown").load(1, new AcbRewardAdLoader.AcbRewardAdLoadListener() {
            @Override
            public void onAdReceived(AcbRewardAdLoader loader, List<AcbRewardAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbRewardAdLoader loader, AcbError error) {
                errors.add(error);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        assertEquals(1, errors.size());
        assertNotNull(errors.get(0));
        assertEquals(15, errors.get(0).getCode());
    }
}
