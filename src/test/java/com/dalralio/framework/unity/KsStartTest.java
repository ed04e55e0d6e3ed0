package com.dalralio.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.loader.PlacementController;
import net.vallara.ads.rewardad.AcbRewardAdManager;
import net.vallara.testing.UnityHostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class KsStartTest extends UnityHostTest {

    /**
     * Reads the static "config" field so the test can check it is the same object after a second
     * initialisation.
     */
    private static Object currentConfig() throws Exception {
        Field field = AdConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void initializeGoldenEyeSetsUpTheSdkOnceAndActivationReachesTheManagers() throws Exception {
        KS.initializeGoldenEye("{}");
        Object config = currentConfig();
        assertNotNull(config);
        assertTrue(AdConfig.exists("interstitialAds", "Interstitial"));
        // A second call must not rebuild the config.
        KS.initializeGoldenEye("{}");
        assertSame(config, currentConfig());

        // The escaped "\n" reaches the JSON as a newline, which separates the two placement names.
        KS.activateInterstitialAdPlacement("{\"placementNames\":\"Interstitial\\nInterstitialNative\"}");
        KS.activateRewardedVideoPlacement("{\"placementNames\":\"Reward\"}");
        settle();
        PlacementController interstitial = AcbInterstitialAdManager.getInstance()
                .dispatchController(RuntimeEnvironment.getApplication(), "InterstitialNative");
        assertNotNull(interstitial);
        assertEquals("InterstitialNative", interstitial.getConfig().getPlacementName());
        assertNotNull(AcbRewardAdManager.getInstance().dispatchController(RuntimeEnvironment.getApplication(), "Reward"));

        // Deactivating one name removes only its controller, so dispatch for it then gives null.
        KS.deactivateInterstitialAdPlacement("{\"placementNames\":\"InterstitialNative\"}");
        settle();
        assertNull(AcbInterstitialAdManager.getInstance()
                .dispatchController(RuntimeEnvironment.getApplication(), "InterstitialNative"));
    }

    @Test
    public void unityLogsOnlyWhileLoggingIsEnabled() {
        // Only the message logged while logging was on may reach the log.
        KS.setEnableLog("{\"enableLog\":true}");
        KS.LogFromUnity("{\"tag\":\"Game\",\"message\":\"first\"}");
        KS.setEnableLog("{\"enableLog\":false}");
        KS.LogFromUnity("{\"tag\":\"Game\",\"message\":\"second\"}");

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("first"), logged);
    }
}
