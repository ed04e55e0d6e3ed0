package net.vallara.ads.rewardad;

import static org.junit.Assert.assertEquals;

import com.dalralio.framework.unity.KS;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.testing.UnityHostTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** AcbAdmobRewardManager holds one rewarded video for AdMob and Adx together. */
public class AdmobRewardSlotTest extends UnityHostTest {

    /**
     * Starts one load on the "Reward" placement and waits for it to end. It must end exactly once
     * and without an error. Returns every ad received before then.
     */
    private List<AcbRewardAd> load(int count) {
        final List<AcbRewardAd> received = new ArrayList<>();
        final List<Boolean> finished = new ArrayList<>();
        AcbRewardAdManager.createLoaderWithPlacement("Reward").load(count, new AcbRewardAdLoader.AcbRewardAdLoadListener() {
            @Override
            public void onAdReceived(AcbRewardAdLoader adLoader, List<AcbRewardAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbRewardAdLoader adLoader, AcbError error) {
                finished.add(error == null);
            }
        });
        until(() -> !finished.isEmpty());
        assertEquals(List.of(true), finished);
        return received;
    }

    private static List<String> vendors(List<AcbRewardAd> ads) {
        List<String> names = new ArrayList<>();
        for (AcbRewardAd ad : ads) {
            names.add(ad.getVendor().name());
        }
        // Sorted so the check does not depend on the order in which vendors fill.
        Collections.sort(names);
        return names;
    }

    @Test
    public void adxCannotLoadWhileAdmobHoldsTheSlotWhichReleaseFrees() {
        KS.initializeGoldenEye("{}");
        KS.activateRewardedVideoPlacement("{\"placementNames\":\"Reward\"}");
        settle();

        // Asks for two ads and gets AdMob and Facebook. While AdMob holds the rewarded slot it
        // shares with Adx, Adx gives none.
        List<AcbRewardAd> first = load(2);
        assertEquals(List.of("ADMOBREWARDEDVIDEO", "FACEBOOKREWARDEDVIDEO"), vendors(first));

        // Releasing the ads frees the slot, so a later one-ad load can take AdMob again.
        for (AcbRewardAd ad : first) {
            ad.release();
        }
        settle();
        assertEquals(List.of("ADMOBREWARDEDVIDEO"), vendors(load(1)));
    }
}
