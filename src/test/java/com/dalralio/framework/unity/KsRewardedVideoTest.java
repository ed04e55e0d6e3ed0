package com.dalralio.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;

import net.vallara.ads.rewardad.AcbRewardAdManager;
import net.vallara.testing.UnityHostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each rewarded-video job as Unity drives it through KS, on the shipped config and the stand-ins. */
public class KsRewardedVideoTest extends UnityHostTest {
    /**
     * Placement names go in one "placementNames" string; KsStartTest joins several with a newline.
     */
    private static final String REWARD = "{\"placementNames\":\"Reward\"}";

    /**
     * Builds a load request for "Reward". A count of 0 is itself answered with a load error.
     */
    private static String count(int count) {
        return "{\"placementName\":\"Reward\",\"loadCount\":" + count + "}";
    }

    /**
     * Until the placement is activated, loads of it are answered with OnLoadRewardVideoError. The
     * settle lets the activation take effect before a test loads.
     */
    private void start() {
        KS.initializeGoldenEye("{}");
        KS.initRewardedVideo("{}");
        KS.activateRewardedVideoPlacement(REWARD);
        settle();
    }

    /** Settles until Unity has been sent the given message the given number of times. */
    private void await(String name, int times) {
        // Gives up after 50 settles. The exact-count assert then fails on too many messages as
        // well as too few.
        for (int i = 0; i < 50 && sent(name).size() < times; i++) {
            settle();
        }
        assertEquals(times, sent(name).size());
    }

    private void loadOne() {
        // Counts from what was already sent, so this also works after earlier loads.
        int loaded = sent("OnLoadRewardVideoComplete").size();
        KS.loadRewardedVideo(count(1));
        await("OnLoadRewardVideoComplete", loaded + 1);
    }

    /**
     * Returns the activity the show started, or null when nothing was shown.
     */
    private Activity show() throws Exception {
        KS.showRewardedVideo("{\"showQuiet\":false}");
        settle();
        return startNextActivity();
    }

    @Test
    public void onlyAnActivatedPlacementLoads() {
        KS.initializeGoldenEye("{}");
        KS.initRewardedVideo("{}");
        KS.loadRewardedVideo(count(1));
        await("OnLoadRewardVideoError", 1);

        KS.activateRewardedVideoPlacement(REWARD);
        loadOne();

        KS.deactivateRewardedVideoPlacement(REWARD);
        KS.loadRewardedVideo(count(1));
        await("OnLoadRewardVideoError", 2);
    }

    @Test
    public void loadSendsReceivedThenCompleteAndItsOwnErrorsAsLoadError() {
        start();
        loadOne();
        assertEquals(List.of("OnReceivedRewardVideo {}", "OnLoadRewardVideoComplete {}"), messages);

        KS.loadRewardedVideo(count(0));
        await("OnLoadRewardVideoError", 1);
        KS.loadRewardedVideo("{\"placementName\":\"NoSuchPlacement\",\"loadCount\":1}");
        await("OnLoadRewardVideoError", 2);
    }

    @Test
    public void preloadFillsThePoolThatFetchTakesFrom() throws Exception {
        start();
        KS.preloadRewardedVideo(count(1));
        // Fetch takes from the pool, so this waits, for at most 50 settles, until the preload has
        // put an ad in it.
        for (int i = 0; i < 50 && AcbRewardAdManager.getInstance()
                .dispatchController(RuntimeEnvironment.getApplication(), "Reward").getInventorySize() == 0; i++) {
            settle();
        }
        KS.fetchRewardedVideo(count(1));

        assertTrue(show() instanceof AdActivity);
        await("OnShowRewardVideo", 1);
    }

    @Test
    public void showPlaysTheVideoRewardsAndLoadsTheNextFromTheFirstPlacement() throws Exception {
        start();
        loadOne();
        // Clears the load messages so the list compared below holds only the show's messages.
        messages.clear();

        Activity ad = show();
        assertTrue(ad instanceof AdActivity);
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        settle();
        finish(ad);
        await("OnCloseRewardVideo", 1);
        assertEquals(List.of("OnShowRewardVideo {}", "OnClickRewardVideo {}",
                "OnVideoReward {\"count\":\"1\"}", "OnCloseRewardVideo {}"), messagesOtherThanLoads());

        // The reload came from Facebook, as AdMob's one slot was held by the shown video.
        await("OnLoadRewardVideoComplete", 1);
        Activity next = show();
        assertTrue(next instanceof AudienceNetworkActivity);
        finish(next);
        await("OnCloseRewardVideo", 2);
    }

    private List<String> messagesOtherThanLoads() {
        List<String> shown = new ArrayList<>(messages);
        shown.removeIf(m -> m.startsWith("OnReceived") || m.startsWith("OnLoad"));
        return shown;
    }

    @Test
    public void showWithNothingLoadedSendsShowError() throws Exception {
        start();
        assertNull(show());
        assertEquals(List.of("OnShowRewardVideoError {}"), messages);
    }

    @Test
    public void clearDropsTheLoadedVideos() throws Exception {
        start();
        loadOne();
        KS.clearRewardedVideo("{}");
        assertNull(show());
        assertEquals(1, sent("OnShowRewardVideoError").size());
    }

    @Test
    public void showSkipsExpiredVideos() throws Exception {
        start();
        loadOne(); // AdMob, lives 1800 s
        pass(Duration.ofSeconds(1000));
        loadOne(); // Facebook, as AdMob's slot is held; lives 3600 s
        pass(Duration.ofSeconds(900));

        // At 1900 s the AdMob video is past its 1800 s and is skipped. The Facebook one is only
        // 900 s into its 3600 s.
        assertTrue(show() instanceof AudienceNetworkActivity);
    }
}
