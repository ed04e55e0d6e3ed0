package net.vallara.ads.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalralio.framework.unity.KS;
import com.facebook.ads.AdSettings;
import com.sun.net.httpserver.HttpServer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import net.vallara.SelmeTra;
import net.vallara.ads.R;
import net.vallara.ads.adadapter.AdmobNativeAdapter.AdmobNativeAd;
import net.vallara.ads.adadapter.FacebookNativeAdapter.FacebookNativeAd;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.FullAdActivity;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.loader.PlacementController;
import net.vallara.goldeneye.config.AcbAdConfigManager;
import net.vallara.testing.UnityHostTest;

import org.junit.After;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeAdsTest extends UnityHostTest {
    private final List<AcbNativeAd> received = new ArrayList<>();
    private final List<AcbError> finished = new ArrayList<>();
    private final List<AcbAd> clicks = new ArrayList<>();
    private HttpServer server;

    /**
     * Clears the image URLs set through MobileAds and AdSettings so they don't carry into other
     * tests, and stops the server without delay.
     */
    @After
    public void noImages() {
        MobileAds.setNativeAdImages(null, null);
        AdSettings.setNativeAdImages(null, null);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves a PNG for a path ending in .png and 404 for any other on 127.0.0.1, noting each path; returns its base URL. */
    private String serveImages(final List<String> requests) throws Exception {
        final byte[] png = Base64.getDecoder().decode(PNG);
        // Port 0 takes any free port and backlog 0 takes the system default; the port actually
        // bound is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // This runs on the server's thread, so callers pass a list that can safely be added to
            // from another thread.
            requests.add(path);
            boolean found = path.endsWith(".png");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private AcbNativeAdLoader.AcbNativeAdLoadListener listener() {
        return new AcbNativeAdLoader.AcbNativeAdLoadListener() {
            @Override
            public void onAdReceived(AcbNativeAdLoader adLoader, List<AcbNativeAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbNativeAdLoader adLoader, AcbError error) {
                finished.add(error);
            }
        };
    }

    /** Starts the SDK, activates the shipped "Native" placement and loads count ads from it. */
    private void load(int count) {
        KS.initializeGoldenEye("{}");
        AcbNativeAdManager.getInstance().activePlacementInProcess("Native");
        AcbNativeAdManager.createLoaderWithPlacement("Native").load(count, listener());
        until(() -> !finished.isEmpty());
    }

    /**
     * Returns the first received ad of that type; if there is none, the failure lists what did
     * arrive.
     */
    private <T extends AcbNativeAd> T received(Class<T> type) {
        for (AcbNativeAd ad : received) {
            if (type.isInstance(ad)) {
                return type.cast(ad);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + received);
    }

    /** An app's layout for a native ad: every element in a container view, shown on the Unity activity. */
    private AcbNativeAdContainerView show(AcbNativeAd ad) {
        return show(ad, true);
    }

    private AcbNativeAdContainerView show(AcbNativeAd ad, boolean withAdChoices) {
        Context context = unityActivity;
        LinearLayout content = new LinearLayout(context);
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(context);
        TextView title = new TextView(context);
        TextView subtitle = new TextView(context);
        TextView body = new TextView(context);
        Button action = new Button(context);
        AcbNativeAdIconView icon = new AcbNativeAdIconView(context);
        AcbNativeAdPrimaryView primary = new AcbNativeAdPrimaryView(context);
        FrameLayout choice = new FrameLayout(context);
        content.addView(title);
        content.addView(subtitle);
        content.addView(body);
        content.addView(action);
        content.addView(icon);
        content.addView(primary);
        content.addView(choice);
        container.addContentView(content);
        container.setAdTitleView(title);
        container.setAdSubTitleView(subtitle);
        container.setAdBodyView(body);
        container.setAdActionView(action);
        container.setAdIconView(icon);
        container.setAdPrimaryView(primary);
        // Without withAdChoices the layout has no AdChoices view, which the Tier2 test relies on.
        container.setAdChoiceView(withAdChoices ? choice : null);
        // Every click is recorded with the ad that reported it.
        ad.setNativeClickListener(new AcbNativeAd.AcbNativeClickListener() {
            @Override
            public void onAdClick(AcbAd clicked) {
                clicks.add(clicked);
            }
        });
        container.fillNativeAd(ad);
        unityActivity.setContentView(container);
        // Lets posted work such as layout run before the caller checks the views.
        settle();
        return container;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void aPlacementLoadsAdsFromBothNativeAdaptersReportsAFailedLoadPreloadsAndFetches() {
        // Both adapters fail their next load. Which failure is reported first is not fixed, so
        // either message is accepted.
        MobileAds.setNextLoadFails(AdRequest.ERROR_CODE_NO_FILL);
        AdSettings.setNextLoadFails(1001);
        load(1);
        assertTrue(received.isEmpty());
        assertTrue(Set.of("3", "Facebook Ad Load Error : Error 1001").contains(finished.get(0).getMessage()));

        finished.clear();
        // The failures have been used up, so both adapters now fill: one ad each and a single null
        // result.
        AcbNativeAdManager.createLoaderWithPlacement("Native").load(2, listener());
        until(() -> !finished.isEmpty());
        assertEquals(2, received.size());
        assertNotNull(received(AdmobNativeAd.class));
        assertNotNull(received(FacebookNativeAd.class));
        assertEquals(1, finished.size());
        assertNull(finished.get(0));

        // Preload fills the placement's pool in the background, and fetch then takes one ad from
        // it.
        AcbNativeAdManager.preload(1, "Native");
        PlacementController pool = AcbNativeAdManager.getInstance().dispatchController(unityActivity, "Native");
        until(() -> pool.getInventorySize() > 0);
        assertEquals(1, AcbNativeAdManager.fetch("Native", 1).size());
    }

    @Test
    public void anAdShowsItsElementsInAContainerViewAndReportsOneClickUntilReleased() {
        load(2);
        FacebookNativeAd facebook = received(FacebookNativeAd.class);
        AcbNativeAdContainerView container = show(facebook);
        assertEquals(facebook.getTitle(), text(container.getAdTitleView()));
        assertEquals(facebook.getSubtitle(), text(container.getAdSubTitleView()));
        assertEquals(facebook.getBody(), text(container.getAdBodyView()));
        assertEquals(facebook.getCallToAction(), text(container.getAdActionView()));
        // The AdChoices view gets a child whose text is "AdChoices".
        assertEquals("AdChoices", text(container.getAdChoiceView().getChildAt(0)));

        // A tap on a filled element, here the title, is reported as one click.
        assertTrue(container.getAdTitleView().performClick());
        settle();
        assertEquals(List.of(facebook), clicks);

        AdmobNativeAd admob = received(AdmobNativeAd.class);
        container = show(admob);
        assertEquals(admob.getTitle(), text(container.getAdTitleView()));
        assertTrue(container.getAdActionView().performClick());
        settle();
        assertEquals(List.of(facebook, admob), clicks);

        // After release, a tap is no longer reported.
        admob.release();
        assertTrue(admob.isAdReleased());
        container.getAdActionView().performClick();
        settle();
        assertEquals(2, clicks.size());
    }

    @Test
    public void anAdsIconAndImageAreDownloadedFromTheLoopbackServerIntoItsViewsAndAFailedDownloadLeavesThemEmpty() throws Exception {
        // Written by the server thread while this thread reads it.
        final List<String> requests = new CopyOnWriteArrayList<>();
        String base = serveImages(requests);
        MobileAds.setNativeAdImages(base + "/icon.png", base + "/image.png");
        // The Facebook icon path has no .png ending, so it gets a 404, and that ad has no image
        // URL.
        AdSettings.setNativeAdImages(base + "/icon-missing", null);
        load(2);

        AdmobNativeAd admob = received(AdmobNativeAd.class);
        final List<Object> results = new ArrayList<>();
        AcbNativeAd.LoadResourceListener resources = new AcbNativeAd.LoadResourceListener() {
            @Override
            public void onLoadSucc(AcbNativeAd ad) {
                results.add(ad);
            }

            @Override
            public void onLoadFailed(AcbNativeAd ad, AcbError error) {
                results.add(error);
            }
        };
        // Both resource types are requested in one call through the bit flags, and one success
        // callback covers both.
        admob.loadResource(AcbNativeAd.LOAD_RESOURCE_TYPE_ICON | AcbNativeAd.LOAD_RESOURCE_TYPE_IMAGE, resources);
        until(() -> !results.isEmpty());
        assertEquals(List.of(admob), results);
        assertTrue(new File(admob.getResourceFilePath(AcbNativeAd.LOAD_RESOURCE_TYPE_ICON)).exists());
        assertTrue(new File(admob.getResourceFilePath(AcbNativeAd.LOAD_RESOURCE_TYPE_IMAGE)).exists());

        AcbNativeAdContainerView container = show(admob);
        ImageView icon = container.getAdIconView().getImageView();
        ImageView image = container.getAdPrimaryView().getNormalImageView();
        until(() -> icon.getDrawable() != null && image.getDrawable() != null);
        assertNotNull(icon.getDrawable());
        assertNotNull(image.getDrawable());
        // Two requests in all: each file was fetched once, and showing the ad used the downloaded
        // files without asking again.
        assertEquals(Set.of("/icon.png", "/image.png"), new HashSet<>(requests));
        assertEquals(2, requests.size());

        FacebookNativeAd facebook = received(FacebookNativeAd.class);
        results.clear();
        // The 404 makes the load report an error, and the shown ad's icon stays empty.
        facebook.loadResource(AcbNativeAd.LOAD_RESOURCE_TYPE_ICON, resources);
        until(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof AcbError);
        container = show(facebook);
        settle();
        assertNull(container.getAdIconView().getImageView().getDrawable());
    }

    @Test
    public void withTier2PagesOnATapOnALayoutLackingAnElementOpensTheFullPageWhichClosesOnTheAdsClick() throws Exception {
        String base = serveImages(new CopyOnWriteArrayList<>());
        MobileAds.setNativeAdImages(base + "/icon.png", base + "/image.png");
        load(2);
        AdmobNativeAd admob = received(AdmobNativeAd.class);
        assertNotNull(admob.getIconUrl());
        AcbNativeAdContainerView container = show(admob, false);
        // Before Tier2 pages are turned on, a layout without an AdChoices view gets no click
        // listener on the content's parent.
        assertFalse(((View) container.getContentView().getParent()).hasOnClickListeners());

        // Tier2PageInUse is turned on by editing the stored config JSON. commit writes
        // synchronously, so the reload below reads the change.
        SharedPreferences stored = unityActivity.getSharedPreferences("goldeneye_ad_config", Context.MODE_PRIVATE);
        String key = SelmeTra.CONFIG_NAME + "/config";
        JSONObject config = new JSONObject(stored.getString(key, null));
        config.getJSONObject("adAdapter").getJSONObject("admobnative").put("Tier2PageInUse", true);
        stored.edit().putString(key, config.toString()).commit();
        AcbAdConfigManager.reloadLocalConfig(unityActivity, SelmeTra.CONFIG_NAME);
        settle();
        final List<String> fullAd = new ArrayList<>();
        admob.setFullAdListener(new AcbNativeAd.FullAdListener() {
            @Override
            public void onFullAdWillShow(AcbNativeAd nativeAd) {
                fullAd.add("show");
            }

            @Override
            public void onFullAdWillClose(AcbNativeAd nativeAd) {
                fullAd.add("close");
            }
        });
        // The ad is shown again so the reloaded setting applies.
        container = show(admob, false);
        // The tap on the layout opens the full page and fires the will-show callback, but no click
        // is reported yet.
        assertTrue(((View) container.getContentView().getParent()).performClick());
        Activity page = startNextActivity();
        assertTrue(page instanceof FullAdActivity);
        assertEquals(List.of("show"), fullAd);
        assertEquals(admob.getTitle(), text(page.findViewById(R.id.ad_title)));
        assertEquals(admob.getCallToAction(), text(page.findViewById(R.id.ad_action)));
        assertTrue(clicks.isEmpty());

        // The click on the page's action is reported as the ad's click and finishes the page.
        page.findViewById(R.id.ad_action).performClick();
        settle();
        assertEquals(List.of(admob), clicks);
        assertTrue(page.isFinishing());
        // The close callback has come by the time the page has finished.
        finish(page);
        assertEquals(List.of("show", "close"), fullAd);
    }

    /** A 2x2 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";
}
