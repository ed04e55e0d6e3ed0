package com.dalralio.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import net.vallara.SelmeTra;
import net.vallara.ads.adadapter.FacebookInterstitialAdapter.FacebookInterstitialAd;
import net.vallara.ads.R;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.interstitialad.InterstitialAdActivity;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.AcbInterstitialLayout;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.FlashButton;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.FlashButtonForEffect7;
import net.vallara.goldeneye.config.AcbAdConfig;
import net.vallara.testing.UnityHostTest;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KsInterstitialTest extends UnityHostTest {

    @Before
    public void activate() {
        KS.initializeGoldenEye("{}");
        KS.initInterstitialAds("{}");
        // The placement names are separated by a newline, written as \\n inside the Java string.
        KS.activateInterstitialAdPlacement("{\"placementNames\":\"Interstitial\\nInterstitialNative\"}");
        settle();
    }

    /** The shipped config with the given placement settings laid over it, as an app would start it. */
    private static void useConfig(JSONObject placementSettings) {
        AdConfig.setConfig(new AcbAdConfig(RuntimeEnvironment.getApplication(), SelmeTra.CONFIG_NAME, 0, "", "", "", 0, 0, "", placementSettings));
    }

    private int finishedLoads() {
        // A load counts as finished on either a complete or an error.
        return sent("OnLoadInterstitialAdComplete").size() + sent("OnLoadInterstitialAdError").size();
    }

    /** Has the Interstitial pool preload one ad, as Unity asks, and takes what it holds. */
    private List<AcbInterstitialAd> preloadAndFetchOne() {
        KS.preloadInterstitialAd("{\"placementName\":\"Interstitial\",\"loadCount\":1}");
        List<AcbInterstitialAd> ads = new ArrayList<>();
        // addAll is true only once fetch returns an ad, so this waits until the pool holds one.
        until(() -> ads.addAll(AcbInterstitialAdManager.fetch("Interstitial", 1)));
        return ads;
    }

    private void load(String placement, int count) {
        // The count is taken before the call, so a load that finishes during the call is still
        // seen.
        int before = finishedLoads();
        KS.loadInterstitialAd("{\"placementName\":\"" + placement + "\",\"loadCount\":" + count + "}");
        until(() -> finishedLoads() > before);
    }


    @Test
    public void aVendorInterstitialLoadsShowsIsClickedAndCloses() throws Exception {
        load("Interstitial", 1);
        assertEquals(1, sent("OnReceivedInterstitialAd").size());
        assertEquals(1, sent("OnLoadInterstitialAdComplete").size());
        assertEquals(1, KS.loadedInterstitialAdCount());

        KS.showInterstitialAd("{\"showQuiet\":false}");
        settle();
        Activity screen = startNextActivity();
        assertTrue(screen instanceof AdActivity);
        assertEquals(1, sent("OnShowInterstitialAd").size());
        ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(1, sent("OnClickInterstitialAd").size());
        finish(screen);
        assertEquals(1, sent("OnCloseInterstitialAd").size());
        // The closed ad is no longer counted as loaded.
        assertEquals(0, KS.loadedInterstitialAdCount());
    }

    @Test
    public void aNativeAdIsShownOnTheEffectScreenItsVendorNames() throws Exception {
        load("InterstitialNative", 1);
        assertEquals(1, KS.loadedInterstitialAdCount());
        KS.showInterstitialAd("{\"showQuiet\":false}");
        settle();
        Activity screen = startNextActivity();
        assertTrue(screen instanceof InterstitialAdActivity);
        assertEquals(1, sent("OnShowInterstitialAd").size());
        View action = screen.findViewById(R.id.action);
        assertTrue(action instanceof FlashButton || action instanceof FlashButtonForEffect7);
        action.performClick();
        settle();
        assertEquals(1, sent("OnClickInterstitialAd").size());
        screen.findViewById(R.id.close_btn).performClick();
        assertTrue(screen.isFinishing());
        finish(screen);
        assertEquals(1, sent("OnCloseInterstitialAd").size());
    }

    @Test
    public void serialVendorsAreTriedOneByOneHighestCpmFirst() throws Exception {
        // An empty parallelList leaves only the serial vendors, so Facebook's screen is the one
        // expected.
        useConfig(new JSONObject("{\"Interstitial\": {\"parallelList\": []}}"));
        load("Interstitial", 1);
        assertEquals(1, KS.loadedInterstitialAdCount());
        KS.showInterstitialAd("{}");
        settle();
        assertTrue(startNextActivity() instanceof AudienceNetworkActivity);
        assertEquals(1, sent("OnShowInterstitialAd").size());
    }

    @Test
    public void aCustomLayoutSetForThePlacementDrawsItsNativeAds() throws Exception {
        AcbInterstitialAdManager.getInstance().setCustomLayout("InterstitialNative",
                new AcbInterstitialLayout(R.layout.activity_native_full_ads, R.id.root_view).setInterstitialCloseId(R.id.close_btn),
                new AcbContentLayout(R.layout.native_full_ad).setTitleId(R.id.ad_title).setActionId(R.id.ad_action));
        load("InterstitialNative", 1);
        KS.showInterstitialAd("{}");
        settle();
        Activity screen = startNextActivity();
        assertTrue(((TextView) screen.findViewById(R.id.ad_title)).getText().length() > 0);
        screen.findViewById(R.id.close_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadMistakesAndFailedVendorsEndInTheCodesErrors() {
        load("NoSuchPlacement", 1);
        assertEquals(1, sent("OnLoadInterstitialAdError").size());
        // A loadCount of 0 sends nothing, so only the earlier error is there.
        KS.loadInterstitialAd("{\"placementName\":\"Interstitial\",\"loadCount\":0}");
        settle();
        assertEquals(1, messages.size());

        // Both vendors fail their next load, which ends in a second error.
        MobileAds.setNextLoadFails(AdRequest.ERROR_CODE_NO_FILL);
        AdSettings.setNextLoadFails(1001);
        load("InterstitialNative", 1);
        assertEquals(2, sent("OnLoadInterstitialAdError").size());
        assertEquals(0, KS.loadedInterstitialAdCount());
    }

    @Test
    public void aReleasedFacebookInterstitialDestroysItsSdkAd() throws Exception {
        // the serial list alone: Facebook, the highest CPM, is tried first
        useConfig(new JSONObject("{\"Interstitial\": {\"parallelList\": []}}"));
        List<AcbInterstitialAd> ads = preloadAndFetchOne();
        // The SDK ad is read from the adapter's private field, to check it after release.
        Field field = FacebookInterstitialAd.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        InterstitialAd sdkAd = (InterstitialAd) field.get(ads.get(0));
        assertTrue(sdkAd.isAdLoaded());
        ads.get(0).release();
        assertFalse(sdkAd.isAdLoaded());
    }

    @Test
    public void aCancelledLoadDeliversNothingInTwiceTheTimeAnUncancelledLoadTakes() {
        long start = System.nanoTime();
        load("InterstitialNative", 2);
        long took = System.nanoTime() - start;
        assertEquals(2, sent("OnReceivedInterstitialAd").size());
        KS.clearInterstitialAd("{}");
        // Cleared, so the cancelled load is judged on its own messages.
        messages.clear();

        KS.loadInterstitialAd("{\"placementName\":\"InterstitialNative\",\"loadCount\":2}");
        KS.cancelInterstitialLoading();
        // The deadline is fixed before waiting. Any message before it fails the test, because a
        // cancelled load must deliver nothing.
        long end = System.nanoTime() + 2 * took;
        until(() -> System.nanoTime() >= end || !messages.isEmpty());
        assertTrue(messages.isEmpty());
        assertEquals(0, KS.loadedInterstitialAdCount());
    }

    @Test
    public void preloadedAdsAreFetchedFromThePoolWithoutANewLoad() {
        KS.preloadInterstitialAd("{\"placementName\":\"Interstitial\",\"loadCount\":1}");
        until(() -> {
            // The fetch is repeated on every poll, since the pool may still be empty on the first
            // ones. A fetch sends no message.
            KS.fetchInterstitialAd("{\"placementName\":\"Interstitial\",\"loadCount\":1}");
            return KS.loadedInterstitialAdCount() > 0;
        });
        assertEquals(1, KS.loadedInterstitialAdCount());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void adsTheLoadTookFromThePoolAreReleasedWhenItIsCancelledBeforeTheyArrive() {
        List<AcbInterstitialAd> ads = preloadAndFetchOne();
        // The ads taken from the pool are handed to the controller, so the cancel below has to
        // release them.
        AcbInterstitialAdManager.getInstance().dispatchController(unityActivity, "Interstitial").mergeAds(new ArrayList<AcbAd>(ads));

        KS.loadInterstitialAd("{\"placementName\":\"Interstitial\",\"loadCount\":1}");
        KS.cancelInterstitialLoading();
        settle();
        assertTrue(messages.isEmpty());
        // This test takes a non-null location throwable as the sign that the ad was released.
        assertNotNull(ads.get(0).getLocationThrowable());
    }

    @Test
    public void underATurkishDefaultLocaleAnInitiativePoolPreloadsAndAdaptersReadTheirOwnSettings() {
        Locale locale = Locale.getDefault();
        // Under tr-TR, "Interstitial".toLowerCase() gives a dotless ı, so any locale-dependent
        // case folding of names or keys goes wrong here. The old default is restored in finally.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            KS.deactivateInterstitialAdPlacement("{\"placementNames\":\"Interstitial\"}");
            KS.activateInterstitialAdPlacement("{\"placementNames\":\"Interstitial\"}");
            List<AcbInterstitialAd> ads = preloadAndFetchOne();
            assertEquals(1, ads.size());

            // adAdapter.admobnative.minShowTime is 3; the adapter's own value is 30
            AcbVendorConfig vendor = new AcbVendorConfig.Builder("AdmobNative", "unit").build();
            vendor.updateAdapterConfig(3600, 100, 5, 30);
            assertEquals(3, vendor.getVendor().getMinShowTime());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anAppStrategyPoolFillsOnActivationAnInitiativeOneOnlyWhenAsked() throws Exception {
        KS.deactivateInterstitialAdPlacement("{\"placementNames\":\"Interstitial\\nInterstitialNative\"}");
        useConfig(new JSONObject("{\"Interstitial\": {\"preload\": {\"strategy\": \"app\", \"inventory\": 1}}}"));
        KS.activateInterstitialAdPlacement("{\"placementNames\":\"Interstitial\\nInterstitialNative\"}");
        List<AcbInterstitialAd> ads = new ArrayList<>();
        until(() -> ads.addAll(AcbInterstitialAdManager.fetch("Interstitial", 1)));
        assertEquals(1, ads.size());
        // InterstitialNative was not given the app strategy, so its pool stays empty until asked.
        // Neither pool sends anything to Unity.
        assertTrue(AcbInterstitialAdManager.fetch("InterstitialNative", 1).isEmpty());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void showWithNothingLoadedFailsAndASecondShowWhilePendingIsIgnored() throws Exception {
        KS.showInterstitialAd("{}");
        assertEquals(1, sent("OnShowInterstitialAdError").size());

        load("Interstitial", 2);
        assertEquals(2, KS.loadedInterstitialAdCount());
        // Unity calls from its own thread, so the show is posted to the UI thread and still pending.
        Thread unity = new Thread(() -> {
            KS.showInterstitialAd("{}");
            KS.showInterstitialAd("{}");
        });
        unity.start();
        unity.join();
        settle();
        assertNotNull(startNextActivity());
        // The second show while the first is pending starts no activity, so one of the two ads is
        // left.
        assertNull(startNextActivity());
        assertEquals(1, KS.loadedInterstitialAdCount());
    }

    @Test
    public void expiredAdsAreSkippedOnShowAndDroppedByClearExpired() throws Exception {
        load("Interstitial", 2);
        // The two Interstitial ads are expired by now. The native ad loaded after this is not.
        pass(Duration.ofSeconds(3601));
        load("InterstitialNative", 1);
        assertEquals(3, KS.loadedInterstitialAdCount());

        KS.showInterstitialAd("{}");
        settle();
        // Show skips the expired ads, drops them, and shows the native one, which leaves none.
        assertTrue(startNextActivity() instanceof InterstitialAdActivity);
        assertEquals(0, KS.loadedInterstitialAdCount());

        load("Interstitial", 1);
        pass(Duration.ofSeconds(3601));
        load("InterstitialNative", 1);
        KS.clearExpiredInterstitialAd();
        // Only the native ad loaded after the pass survives.
        assertEquals(1, KS.loadedInterstitialAdCount());
        KS.clearInterstitialAd("{}");
        assertEquals(0, KS.loadedInterstitialAdCount());
    }

    @Test
    public void showQuietlyShowsTheAdFromABackgroundActivity() throws Exception {
        List<AcbInterstitialAd> ads = preloadAndFetchOne();
        assertEquals(1, ads.size());
        ads.get(0).showQuietly(unityActivity);
        Activity background = startNextActivity();
        assertTrue(background instanceof BackgroundActivity);
        // The background activity finishes itself once it has started the ad screen.
        assertTrue(background.isFinishing());
        assertTrue(startNextActivity() instanceof AdActivity);
    }
}
