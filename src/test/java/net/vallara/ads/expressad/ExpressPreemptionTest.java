package net.vallara.ads.expressad;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dalralio.framework.unity.KS;

import net.vallara.SelmeTra;
import net.vallara.ads.R;
import net.vallara.goldeneye.config.AcbAdConfigManager;
import net.vallara.testing.UnityHostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Preemption: with showPreemption on and auto switching on, an ad that reaches the placement's pool
 * replaces the shown one once that has been shown long enough, if its CPM is at least the shown
 * CPM times the vendor's showPreemptionRatio.
 */
public class ExpressPreemptionTest extends UnityHostTest {
    private static final String NAME = "{\"placementName\":\"Express\"}";

    private static void vendors(String vendor) {
        // Each call replaces the whole placement config: preemption on, an initiative preload of
        // 2, and the given vendor as the only parallel entry.
        AcbAdConfigManager.setConfigJson(RuntimeEnvironment.getApplication(), SelmeTra.CONFIG_NAME,
                "{\"Express\":{\"showPreemption\":{\"enable\":true},\"preload\":{\"strategy\":\"initiative\",\"inventory\":2},"
                + "\"parallelList\":[" + vendor + "]}}");
    }

    private static String vendor(String adType, String id, double cpm, double ratio) {
        return "{\"adType\":\"" + adType + "\",\"ids\":[\"" + id + "\"],\"networkType\":\"0\","
                + "\"showPreemptionRatio\":" + ratio + ",\"cpmInfo\":{\"Others\":{\"cpm\":" + cpm + "}}}";
    }

    private void settleUntil(int shown) {
        until(() -> sent("OnExpressAdShown").size() >= shown);
    }

    private String shownAction(AcbExpressAdView view) {
        // The ad currently shown is the view's last child.
        ViewGroup shown = (ViewGroup) view.getChildAt(view.getChildCount() - 1);
        // The test ads' call-to-action text is their unit id followed by " action", which tells
        // the two vendors apart.
        return ((TextView) shown.findViewById(R.id.ad_call_to_action)).getText().toString();
    }

    /**
     * Shows a Facebook ad (CPM 1.0), turns auto switching on while it is shown and tapped (so shown
     * long enough), then lets an AdMob ad of the given CPM reach the pool; returns the view.
     */
    private AcbExpressAdView showThenPool(double admobCpm) {
        KS.initializeGoldenEye("{}");
        KS.activateExpressAdPlacement("{\"placementNames\":\"Express\"}");
        vendors(vendor("FacebookNative", "fb-low", 1.0, 1.5));
        settle();
        KS.createExpressAdView(NAME);
        settle();
        KS.prepareExpressAd(NAME);
        until(() -> !sent("OnExpressAdReady").isEmpty());
        KS.switchExpressAd(NAME);
        settleUntil(1);
        ViewGroup content = unityActivity.findViewById(android.R.id.content);
        // The express view is the last view added to the activity's content.
        AcbExpressAdView view = (AcbExpressAdView) content.getChildAt(content.getChildCount() - 1);
        view.setAutoSwitchAd(AcbExpressAdView.AutoSwitchAd_VisibilityChanged);
        // the next frame's pre-draw check finds the view visible
        view.requestLayout();
        pass(Duration.ofMillis(100));
        view.findViewById(R.id.ad_call_to_action).performClick();
        settle();

        // From here on the placement has only the AdMob vendor, so the preload below can only fill
        // the pool with the challenger.
        vendors(vendor("AdmobNative", "admob", admobCpm, 1.5));
        settle();
        AcbExpressAdManager.preload(2, "Express");
        settle();
        // past Facebook's minShowTime (30 s), when a preemption wait that began earlier ends
        pass(Duration.ofSeconds(31));
        settleUntil(2);
        return view;
    }

    @Test
    public void aPooledAdWithCpmAtLeastTheRatioTimesTheShownCpmReplacesIt() {
        // 1.5 is at least 1.0 × 1.5, so the AdMob ad replaces the Facebook one and a second show
        // is sent.
        AcbExpressAdView view = showThenPool(1.5);
        assertEquals(2, sent("OnExpressAdShown").size());
        assertEquals("admob action", shownAction(view));
    }

    @Test
    public void aPooledAdWithALowerCpmLeavesTheShownAd() {
        // 1.4 is below 1.0 × 1.5, so no second show comes and the Facebook ad stays.
        AcbExpressAdView view = showThenPool(1.4);
        assertEquals(1, sent("OnExpressAdShown").size());
        assertEquals("fb-low action", shownAction(view));
    }
}
