package com.dalralio.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.sun.net.httpserver.HttpServer;

import net.vallara.SelmeTra;
import net.vallara.ads.R;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.goldeneye.config.AcbAdConfigManager;
import net.vallara.testing.UnityHostTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KsExpressAdTest extends UnityHostTest {
    /**
     * Single-placement calls take "placementName", while activate and deactivate take
     * "placementNames".
     */
    private static final String NAME = "{\"placementName\":\"Express\"}";
    private static final String NAMES = "{\"placementNames\":\"Express\"}";
    /**
     * The root's background #FF203040 is what findWithBackground looks for. The child ids are
     * "title" and "action".
     */
    private static final String THEME = "{\"widget\":\"LinearLayout\",\"properties\":["
            + "{\"name\":\"background\",\"type\":\"color\",\"value\":\"#FF203040\"}],\"views\":["
            + "{\"widget\":\"TextView\",\"properties\":[{\"name\":\"id\",\"type\":\"string\",\"value\":\"title\"}]},"
            + "{\"widget\":\"net.vallara.ads.expressad.UI.FlashBubbleTextView\",\"properties\":["
            + "{\"name\":\"id\",\"type\":\"string\",\"value\":\"action\"}]}]}";

    private HttpServer server;
    /**
     * Counts requests that reach the theme server, so a second download shows up as 2.
     */
    private final AtomicInteger downloads = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void settleUntilSent(String name) {
        until(() -> !sent(name).isEmpty());
    }

    /** Lets the theme download that making the view started end, and its unzip and build run. */
    private void settleAfterDownload() {
        // The count rises when the request arrives, before the unzip and the view build. Those
        // need further settles, and five is a fixed number of rounds, not a wait on a condition.
        until(() -> downloads.get() > 0);
        for (int i = 0; i < 5; i++) {
            settle();
        }
    }

    private AcbExpressAdView expressView() {
        ViewGroup content = unityActivity.findViewById(android.R.id.content);
        AcbExpressAdView found = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AcbExpressAdView) {
                // More than one express view on the content fails here, so callers can rely on a
                // single view.
                assertNull("one express view on the window", found);
                found = (AcbExpressAdView) content.getChildAt(i);
            }
        }
        return found;
    }

    private void startAndCreate() {
        // A placement has to be active before its view is made and prepared.
        KS.initializeGoldenEye("{}");
        KS.activateExpressAdPlacement(NAMES);
        KS.createExpressAdView(NAME);
        settle();
    }

    private void prepare() {
        KS.prepareExpressAd(NAME);
        settleUntilSent("OnExpressAdReady");
        assertEquals(List.of("OnExpressAdReady {\"placementName\":\"Express\"}"), sent("OnExpressAdReady"));
    }

    private void show() {
        prepare();
        KS.switchExpressAd(NAME);
        settleUntilSent("OnExpressAdShown");
        assertEquals(List.of("OnExpressAdShown {\"placementName\":\"Express\"}"), sent("OnExpressAdShown"));
    }

    /** Serves the theme zip from this machine and makes it the Express placement's theme URL. */
    private void serveTheme(final int status) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("root.json"));
            zip.write(THEME.getBytes(StandardCharsets.UTF_8));
            // a file in a folder that has no entry of its own
            zip.putNextEntry(new ZipEntry("notes/theme.txt"));
            zip.write(NAME.getBytes(StandardCharsets.UTF_8));
        }
        final byte[] body = bytes.toByteArray();
        // Port 0 takes any free loopback port, and the URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/theme.zip", exchange -> {
            downloads.incrementAndGet();
            // The body is sent whatever the status, so a 404 still delivers the zip. The failure
            // test depends on the status alone.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/theme.zip";
        AcbAdConfigManager.setConfigJson(RuntimeEnvironment.getApplication(), SelmeTra.CONFIG_NAME,
                "{\"Express\":{\"customUiRemoteUrl\":{\"default\":\"" + url + "\"}}}");
        settle();
    }

    @Test
    public void aDeactivatedPlacementCannotPrepare() {
        startAndCreate();
        prepare();

        KS.destroyExpressAdView(NAME);
        KS.deactivateExpressAdPlacement(NAMES);
        // The view is made again, so the later failure comes from the deactivation and not from a
        // missing view.
        KS.createExpressAdView(NAME);
        KS.prepareExpressAd(NAME);
        settleUntilSent("OnExpressAdFailed");
        assertEquals(List.of("OnExpressAdFailed {\"placementName\":\"Express\"}"), sent("OnExpressAdFailed"));
        // Only the Ready from the first prepare is there.
        assertEquals(1, sent("OnExpressAdReady").size());
    }

    @Test
    public void createPutsOneViewOnTheUnityWindowAndDestroyTakesItOff() {
        startAndCreate();
        // A second create for the same name must not add another view, since expressView asserts
        // there is one.
        KS.createExpressAdView(NAME);
        settle();
        AcbExpressAdView view = expressView();
        assertNotNull(view);
        assertTrue(view.isAttachedToWindow());

        KS.destroyExpressAdView(NAME);
        settle();
        assertNull(view.getParent());
        assertNull(expressView());
    }

    @Test
    public void aViewTrackedTwiceLeavesNoActivityCallbackAfterDestroy() throws Exception {
        // Application keeps its lifecycle callbacks in this private list, and its size shows any
        // callback left behind.
        Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        List<?> callbacks = (List<?>) field.get(RuntimeEnvironment.getApplication());
        KS.initializeGoldenEye("{}");
        KS.activateExpressAdPlacement(NAMES);
        int before = callbacks.size();
        KS.createExpressAdView(NAME);
        settle();
        // Setting the auto switch twice tracks the view twice. The destroy must still undo both.
        expressView().setAutoSwitchAd(AcbExpressAdView.AutoSwitchAd_VisibilityChanged);
        expressView().setAutoSwitchAd(AcbExpressAdView.AutoSwitchAd_All);
        KS.destroyExpressAdView(NAME);
        settle();
        assertEquals(before, callbacks.size());
    }

    @Test
    public void prepareMakesTheAdReady() {
        startAndCreate();
        assertFalse(KS.isExpressAdReady(NAME));
        prepare();
        assertTrue(KS.isExpressAdReady(NAME));
    }

    @Test
    public void prepareFailsWhenNoVendorFills() {
        startAndCreate();
        // Both vendors fail their next load, so no vendor fills.
        MobileAds.setNextLoadFails(AdRequest.ERROR_CODE_NO_FILL);
        AdSettings.setNextLoadFails(1001);
        KS.prepareExpressAd(NAME);
        settleUntilSent("OnExpressAdFailed");
        assertEquals(List.of("OnExpressAdFailed {\"placementName\":\"Express\"}"), sent("OnExpressAdFailed"));
        assertFalse(KS.isExpressAdReady(NAME));
    }

    @Test
    public void switchShowsThePreparedAdInTheBundledLayoutWithItsFlashBubbleCallToAction() {
        startAndCreate();
        show();
        // Once shown, the ad no longer counts as ready.
        assertFalse(KS.isExpressAdReady(NAME));
        View action = expressView().findViewById(R.id.ad_call_to_action);
        assertTrue(action instanceof FlashBubbleTextView);
        assertTrue(action.isShown());
        assertTrue(((TextView) action).getText().toString().endsWith(" action"));
    }

    @Test
    public void aTapOnTheShownAdIsSentToUnity() {
        startAndCreate();
        show();
        expressView().findViewById(R.id.ad_call_to_action).performClick();
        settle();
        assertEquals(List.of("OnExpressAdClicked {\"placementName\":\"Express\"}"), sent("OnExpressAdClicked"));
    }

    @Test
    public void aShownAdStaysItsMinimumShowTimeUnlessTapped() {
        KS.initializeGoldenEye("{}");
        KS.activateExpressAdPlacement(NAMES);
        // Facebook alone, whose minShowTime is 30 s
        AcbAdConfigManager.setConfigJson(RuntimeEnvironment.getApplication(), SelmeTra.CONFIG_NAME,
                "{\"Express\":{\"parallelList\":[{\"adType\":\"FacebookNative\",\"ids\":[\"fb\"],\"networkType\":\"0\"}]}}");
        settle();
        KS.createExpressAdView(NAME);
        show();
        View first = expressView().findViewById(R.id.ad_call_to_action);
        // Cleared, so prepare's exact list check sees only the new Ready.
        messages.clear();
        prepare();
        // This switch comes within the shown ad's minimum show time. No Shown is sent, and the new
        // ad stays ready.
        KS.switchExpressAd(NAME);
        settle();
        assertTrue(sent("OnExpressAdShown").isEmpty());
        assertTrue(KS.isExpressAdReady(NAME));

        // A tap on the shown ad ends its minimum show time, so the next switch goes through.
        first.performClick();
        settle();
        KS.switchExpressAd(NAME);
        settleUntilSent("OnExpressAdShown");
        assertEquals(1, sent("OnExpressAdShown").size());
        assertFalse(first.isAttachedToWindow());
    }

    @Test
    public void callsForANameWithNoViewDoNothing() {
        KS.initializeGoldenEye("{}");
        KS.activateExpressAdPlacement(NAMES);
        KS.prepareExpressAd(NAME);
        KS.switchExpressAd(NAME);
        KS.destroyExpressAdView(NAME);
        settle();
        settle();
        assertFalse(KS.isExpressAdReady(NAME));
        // With no view for the name, nothing is sent to Unity.
        assertTrue(messages.isEmpty());
    }

    @Test
    public void aThemeServedOnThisMachineIsDownloadedOnceAndBuildsTheShownAdsViews() throws Exception {
        KS.initializeGoldenEye("{}");
        KS.activateExpressAdPlacement(NAMES);
        serveTheme(200);
        KS.createExpressAdView(NAME);
        settleAfterDownload();
        show();
        // With the theme in use, the bundled call to action is absent.
        assertNull(expressView().findViewById(R.id.ad_call_to_action));
        View root = findWithBackground(expressView(), 0xFF203040);
        assertNotNull(root);
        assertTrue(((ViewGroup) root).getChildAt(0) instanceof TextView);
        View action = ((ViewGroup) root).getChildAt(1);
        assertTrue(action instanceof FlashBubbleTextView);
        assertTrue(((TextView) action).getText().toString().endsWith(" action"));

        // The view is made again, and the theme must come from what was already downloaded, not
        // from a second request.
        KS.destroyExpressAdView(NAME);
        KS.createExpressAdView(NAME);
        for (int i = 0; i < 5; i++) {
            settle();
        }
        assertEquals(1, downloads.get());
    }

    @Test
    public void aFailedThemeDownloadLeavesTheBundledLayout() throws Exception {
        KS.initializeGoldenEye("{}");
        KS.activateExpressAdPlacement(NAMES);
        serveTheme(404);
        KS.createExpressAdView(NAME);
        settleAfterDownload();
        show();
        // A 404 leaves the bundled layout with its FlashBubbleTextView.
        assertTrue(expressView().findViewById(R.id.ad_call_to_action) instanceof FlashBubbleTextView);
    }

    /**
     * Depth first, and the first view found with that ColorDrawable color wins.
     */
    private static View findWithBackground(View view, int color) {
        if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == color) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findWithBackground(((ViewGroup) view).getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
