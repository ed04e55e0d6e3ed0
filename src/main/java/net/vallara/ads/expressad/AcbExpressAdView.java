package net.vallara.ads.expressad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbExpressVendorConfig;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.AdEventLogger;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.animation.SwitchAnimationStyle;
import net.vallara.ads.expressad.nativead.NativeAdExpressView;
import net.vallara.ads.expressad.remotetheme.NativeAdThemeManager;
import net.vallara.ads.loader.PlacementController;
import net.vallara.goldeneye.config.AcbConfigChangeListener;

/**
 * View that shows one express ad at a time for a placement, swapping in a newly prepared ad on app
 * request, on a timer, on becoming visible, or when a higher-CPM ad arrives in the shared pool.
 */
public class AcbExpressAdView extends RelativeLayout implements PlacementController.AdsLoadedListener, ViewVisibilityTracker.VisibilityListener {

    /**
     * Bit flags for setAutoSwitchAd; they are tested with masks, so combinations such as
     * AutoSwitchAd_All are valid.
     */
    public static final int AutoSwitchAd_None = 0x00;
    public static final int AutoSwitchAd_Timer = 0x01;
    public static final int AutoSwitchAd_VisibilityChanged = 0x02;
    public static final int AutoSwitchAd_All = AutoSwitchAd_Timer | AutoSwitchAd_VisibilityChanged;
    private final String placementName;
    private AcbExpressAdLoader adLoader;
    private ShownAd showingAd;
    private AcbExpressAdViewListener viewListener;
    private AcbTaskTimer refreshTimer;
    private AcbTaskTimer preemptTimer = null;
    private ViewVisibilityTracker visibilityTracker;
    private View defaultView;
    private AcbExpressAd preparedAd;
    private boolean destroyed;
    private Map<String, AcbContentLayout> customLayouts = new HashMap<>();
    private String customUiAssetsPath;
    private int gravity = Gravity.CENTER;
    private PlacementConfig placementConfig;
    private SwitchType switchType = SwitchType.None;
    private SwitchSource switchSource = SwitchSource.None;
    private boolean hasShownAd;
    private boolean switching = false;
    private int autoSwitchMode = AutoSwitchAd_None;
    private PrepareAdListener prepareListener = null;

    /**
     * Config changes rebuild placementConfig and re-check preemption, so the view starts or stops
     * listening to the controller without being recreated.
     */
    private AcbConfigChangeListener configChangeListener = new AcbConfigChangeListener() {
        @Override
        public void onChanged() {
            bindAdController(placementName);
        }
    };

    public AcbExpressAdView(@NonNull Context context, String placementName) {
        // Holding the application context keeps the view from retaining an Activity; every child
        // view created later uses this context too.
        super(context.getApplicationContext());
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);
        this.placementName = placementName;
        bindAdController(this.placementName);
        // Auto switching starts off, so until setAutoSwitchAd is called only prepareAd and
        // switchAd change the ad.
        autoSwitchMode = AutoSwitchAd_None;
        this.visibilityTracker = new ViewVisibilityTracker(this, this);
        AdConfig.addAcbAdConfigChangeListener(this.configChangeListener);
        AcbLog.d(AcbExpressAdView.class.getSimpleName(), "new " + "AcbExpressAdView");
    }

    public void prepareAd(PrepareAdListener listener) {
        if (destroyed) {
            return;
        }
        // Type None only prepares an ad: the runnable reports to this listener but shows nothing
        // unless a switch request of higher type is merged in before it runs.
        prepareListener = listener;
        requestSwitch(SwitchSource.App, SwitchType.None);
    }

    private void preloadNextAd() {
        if (autoSwitchMode != AutoSwitchAd_None) {
            AcbExpressAdManager.preload(1, placementName);
        }
    }

    private void bindAdController(String placementName) {
        placementConfig = PlacementConfig.create(placementName, AdConfig.getMap("expressAds", placementName));

        prepareTheme();
        PlacementController controller = AcbExpressAdManager.getInstance().getAdLoader(getContext(), this.placementName);
        if (isPreemptionEnabled()) {
            if (controller != null) {
                controller.addListener(this);
            }
        } else {
            if (controller != null) {
                controller.removeListener(this);
            }
            cancelPreemptTimer();
        }

    }

    private void requestSwitch(SwitchSource source, SwitchType type) {
        // Requests made while a load is pending are merged, keeping the highest type and source,
        // so one load serves them all; both are reset to None after the runnable runs.
        if (type.outranks(switchType)) {
            switchType = type;
        }
        if (source.outranks(switchSource)) {
            switchSource = source;
        }

        Runnable switchRunnable = new Runnable() {
            @Override
            public void run() {
                // The prepare listener is called once, whether or not an ad arrived, and then
                // cleared.
                if (null != prepareListener) {
                    if (preparedAd != null) {
                        prepareListener.onAdReady(AcbExpressAdView.this);
                    } else {
                        prepareListener.onPrepareAdFailed(AcbExpressAdView.this);
                    }
                    prepareListener = null;
                }

                switch (switchType) {
                    case InitiativeSwitch:
                        showNewAd(true);
                        break;
                    case AutoSwitch:
                        showNewAd(false);
                        break;
                    default:
                        break;
                }

                switchType = SwitchType.None;
                switchSource = SwitchSource.None;
            }
        };

        // A fresh prepared ad is used on the next looper turn instead of loading; posting keeps
        // the callback from running inside the caller's stack.
        if (preparedAd != null && !preparedAd.isExpired()) {
            new Handler().post(switchRunnable);
            return;
        } else if (preparedAd != null && preparedAd.isExpired()) {
            preparedAd.release();
            preparedAd = null;
        }

        // Only one load runs at a time; a request made while loading is served by that load's
        // completion, which runs the same runnable.
        if (this.adLoader == null) {
            adLoader = new AcbExpressAdLoader(placementName);
            AcbLog.d(getClass().getName(), "start load ad");
            adLoader.load(1, new AcbExpressAdLoader.AcbExpressAdLoadListener() {
                // Ads are collected across several onAdReceived calls and only the first is used
                // when loading finishes.
                private List<AcbExpressAd> ads = new ArrayList<>();

                @Override
                public void onAdReceived(AcbExpressAdLoader loader, List<AcbExpressAd> adList) {
                    if (null != adList) {
                        ads.addAll(adList);
                    }
                }

                @Override
                public void onAdFinished(AcbExpressAdLoader loader, AcbError error) {
                    AcbLog.d(getClass().getName(), "load ad finished : " + error);
                    // adLoader is cleared first so that requests and preemption made from the
                    // callbacks below are not blocked as still loading.
                    adLoader = null;
                    prepareTheme();
                    if (!ads.isEmpty()) {
                        // Expired prepared ads were released before loading and shown ones are
                        // cleared in showNewAd, so preparedAd should be null here.
                        if (AcbLog.isDebugging() && preparedAd != null) {
                            throw new AssertionError("toShowExpressAd should be null");
                        }
                        preparedAd = ads.get(0);
                        logAdState();
                    }
                    switchRunnable.run();
                }
            });
        }
    }

    private void cancelLoading(boolean forceCancel) {
        // A non-forced cancel leaves a load started by the app running, so prepareAd and switchAd
        // still get their callback.
        if (!forceCancel) {
            if (switchSource == SwitchSource.App) {
                return;
            }
        }

        if (adLoader != null) {
            adLoader.cancel();
            adLoader = null;
            // The switch the cancelled load was for is dropped with it.
            switchType = SwitchType.None;
            switchSource = SwitchSource.None;
            // After cancelling, a preload is requested only when auto switching is on, so the next
            // ad can come from the pool.
            preloadNextAd();
        }
    }

    /**
     * True when nothing is showing, or the new CPM is at least the shown CPM times the vendor's
     * preemption ratio. Example: shown CPM 2.0, ratio 1.5, new CPM 3.0 preempts and 2.9 does not.
     * A new CPM not above the shown CPM never preempts.
     */
    private boolean canPreempt(float cpm) {
        boolean result;
        do {
            if (showingAd == null) {
                result = true;
                break;
            }
            /* CPM check */
            if (showingAd.shownAd.getCpm() < cpm) {
                AcbVendorConfig vendorConfig = showingAd.shownAd.getVendorConfig();
                if (AcbLog.isDebugging() && !(vendorConfig instanceof AcbExpressVendorConfig)) {
                    throw new AssertionError("this ad's vendorConfig should be instance of AcbExpressVendorConfig");
                }
                if (vendorConfig instanceof AcbExpressVendorConfig
                        && showingAd.shownAd.getCpm() * ((AcbExpressVendorConfig) vendorConfig).getShowPreemptionRatio() <= cpm) {
                    result = true;
                    break;
                }

            }

            result = false;
            AcbLog.d(getClass().getName(), "Can not preempt show because CPM is not high enough");

        } while (false);

        return result;
    }

    private void cancelPreemptTimer() {
        if (this.preemptTimer != null) {
            this.preemptTimer.cancel();
            this.preemptTimer = null;
        }
    }

    /**
     * forceSwitch true means an app request: it outranks auto requests and passes the visibility check.
     * When refused, the preload and timer are renewed so auto switching keeps running.
     */
    private void trySwitchAd(boolean forceSwitch) {
        if (!shouldSwitchAd(forceSwitch)) {
            refreshAutoSwitch();
            return;
        }
        AcbLog.d(getClass().getName(), "start switchAd");
        requestSwitch(forceSwitch ? SwitchSource.App : SwitchSource.Auto, forceSwitch ? SwitchType.InitiativeSwitch : SwitchType.AutoSwitch);
    }

    /**
     * Any earlier timer is cancelled before a new one starts, so at most one refresh is pending;
     * the mode is checked again when it fires since it may have changed.
     */
    private void scheduleAutoSwitch() {
        if (placementConfig == null) {
            return;
        }
        if (!placementConfig.getAutoRefresh().isEnabled()) {
            return;
        }
        if ((autoSwitchMode & AutoSwitchAd_Timer) == 0) {
            return;
        }

        cancelAutoSwitch();
        refreshTimer = new AcbTaskTimer();
        refreshTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                if ((autoSwitchMode & AutoSwitchAd_Timer) == 0) {
                    return;
                }
                trySwitchAd(false);
            }
        }, getRefreshIntervalInMs());
    }

    /**
     * switching guards against re-entry while an animation runs; every exit path must call
     * resetSwitching or no ad will switch again.
     */
    private void showNewAd(boolean forceSwitch) {
        if (switching) {
            return;
        }
        switching = true;

        if (preparedAd == null) {
            resetSwitching();
            return;
        }

        // Checked again because the minimum show time or visibility may have changed while the ad
        // was loading.
        if (!shouldSwitchAd(forceSwitch)) {
            resetSwitching();
            return;
        }

        if (placementConfig != null && placementConfig.isCompressImage() && preparedAd instanceof NativeAdExpressView) {
            ((NativeAdExpressView) preparedAd).setBitmapConfig(Bitmap.Config.RGB_565);
            // Example: width 1080 px at density 3 gives 240 px square icons and a 1080 x 568 main
            // image, about a 1.9:1 ratio.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int imgHeight = (int) (80 * dm.density);
            ((NativeAdExpressView) preparedAd).setTargetSizes(imgHeight, imgHeight, screenWidth, (int) (screenWidth / 1.9));
        }

        View adView;
        if (preparedAd instanceof NativeAdExpressView) {
            // A layout registered for the vendor name in lower case wins over the "default"
            // layout, which wins over the built-in or themed view.
            AcbContentLayout customLayout = customLayouts.get(preparedAd.getVendor().name().toLowerCase(Locale.US));
            if (customLayout == null) {
                customLayout = customLayouts.get("default");
            }
            if (customLayout == null) {
                adView = ((NativeAdExpressView) preparedAd).getOrCreateAdView(getContext(), customUiAssetsPath);
            } else {
                adView = ((NativeAdExpressView) preparedAd).createViewFromLayout(getContext(), customLayout);
            }
        } else {
            adView = preparedAd.getExpressAdView(getContext());
        }

        // An ad with no view is released and dropped, so the next request loads another.
        if (adView == null) {
            preparedAd.release();
            preparedAd = null;
            resetSwitching();
            return;
        }

        RelativeLayout container;
        if (AcbExpressAdManager.getInstance().isUseFlurryForAutoClick()) {
            container = new TouchKeyLayout(getContext(), preparedAd.getVendorConfig());
        } else {
            container = new RelativeLayout(getContext());
        }
        container.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container.setGravity(gravity);
        container.addView(adView);
        addView(container);

        // The previous ad stays alive until the animation ends and is released in onShow, so its
        // view can be animated out.
        final ShownAd previous = showingAd;
        showingAd = new ShownAd(preparedAd, container);
        showingAd.shownAd.setOnClickListener(new AcbExpressAd.AcbExpressAdOnClickListener() {
            @Override
            public void onExpressAdClicked(AcbExpressAd expressAd) {
                if (viewListener != null) {
                    viewListener.onAdClicked(AcbExpressAdView.this);
                }
                // A click counts as shown long enough, so the next switch is not delayed by the
                // minimum show time.
                showingAd.markUserClicked();

                String type = showingAd.shownAd.getVendor().name().toLowerCase(Locale.US);
                if (!TextUtils.isEmpty(type) && (type.endsWith("express") || type.endsWith("banner"))) {
                    Map<String, Object> values = new HashMap<>();
                    values.put(showingAd.shownAd.getVendorConfig().getPlacementName(), "");
                    AcbAnalytics.logEventToAppsFlyer("lib_3", values);
                    AcbAnalytics.logEventToAppsFlyer("lib_3", null);
                }

            }
        });
        // Ownership passes to showingAd; clearing preparedAd keeps destroy and later requests from
        // releasing or reusing it.
        preparedAd = null;

        logAdState();

        if (AcbLog.isDebugging()) {
            Toast.makeText(getContext(), "ExpressAd Switching:[" + placementName + "]", Toast.LENGTH_SHORT).show();
        }

        String type = showingAd.shownAd.getVendor().name().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(type) && (type.endsWith("express") || type.endsWith("banner"))) {
            Map<String, Object> values = new HashMap<>();
            values.put(showingAd.shownAd.getVendorConfig().getPlacementName(), "");
            AcbAnalytics.logEventToAppsFlyer("lib_2", values);
            AcbAnalytics.logEventToAppsFlyer("lib_2", null);
        }

        // markShown is called once per ShownAd, so minimum show time is counted from here, not
        // from the end of the animation.
        showingAd.markShown();
        hasShownAd = true;

        final Runnable onShow = new Runnable() {
            @Override
            public void run() {
                if (showingAd.shownAd instanceof NativeAdExpressView) {
                    ((NativeAdExpressView) showingAd.shownAd).startFlashBubble();
                } else {
                    AdEventLogger.logEvent("SelmeTra_AppShowAd", "show_success", null, showingAd.shownAd.getVendorConfig(), 1);
                }
                if (previous != null) {
                    previous.shownAd.release();
                }

                if (viewListener != null) {
                    viewListener.onAdShown(AcbExpressAdView.this);
                }

                // Clearing the guard last lets no new switch begin before the old ad is released
                // and listeners are told.
                resetSwitching();
            }
        };

        SwitchAnimationStyle style = SwitchAnimationStyle.from(
                placementConfig != null ? placementConfig.getAnimationStyle() : null);
        // Before the first layout the view has no size to animate, so the animation waits for the
        // next global layout.
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            style.startSwitchAdAnimation(this,
                    previous == null ? defaultView : previous.adView, showingAd.adView, onShow);
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The listener was added to this view's observer; removing it via the
                        // child's observer relies on both returning the same window observer.
                        showingAd.adView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        showingAd.adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    style.startSwitchAdAnimation(AcbExpressAdView.this, previous == null ? defaultView : previous.adView, showingAd.adView, onShow);
                }
            });
        }
    }


    private void cancelAutoSwitch() {
        if (null != refreshTimer) {
            refreshTimer.cancel();
        }
    }


    /**
     * In None mode only forced requests switch. Otherwise an invisible view switches only when
     * forced. In both, a switch also needs nothing showing or the shown ad past its minimum time.
     */
    private boolean shouldSwitchAd(boolean forceSwitch) {
        String msg;
        boolean result;
        do {
            if (destroyed) {
                result = false;
                msg = "Already Destroyed, should NOT.";
                break;
            }
            if (autoSwitchMode == AutoSwitchAd_None) {
                if (!forceSwitch) {
                    msg = "Not InitiativeRefreshAd, should NOT.";
                    result = false;
                    break;
                }
                if (showingAd == null) {
                    msg = "No Ads showing, should SWITCH.";
                    result = true;
                    break;
                }
                if (showingAd.isShownLongEnough()) {
                    msg = "ShownLongEnough, should SWITCH.";
                    result = true;
                    break;
                }

                msg = "Not ShownLongEnough, should NOT.";
                result = false;
                break;
            }

            if (!visibilityTracker.isVisible() && !forceSwitch) {
                msg = "Not visible, should NOT.";
                result = false;
                break;
            }
            if (showingAd == null) {
                msg = "No Ads showing, should SWITCH.";
                result = true;
                break;
            }
            if (showingAd.isShownLongEnough()) {
                msg = "ShownLongEnough, should SWITCH.";
                result = true;
                break;
            }

            msg = "Not ShownLongEnough, should NOT.";
            result = false;
            break;
        } while (false);

        AcbLog.d("ExpressShouldSwitchCheck", msg);
        return result;
    }

    private void logAdState() {
        if (!AcbLog.isDebugging()) {
            return;
        }

        String msg;
        if (showingAd != null) {
            msg = String.format("Showing ad : (vendor = %s, CPM = %f)",
                    showingAd.shownAd.getVendor().name(), showingAd.shownAd.getCpm());
        } else {
            msg = "Showing ad : ";
        }
        AcbLog.d(getClass().getName(), msg);

        if (preparedAd != null) {
            msg = String.format("toShow ad : (vendor = %s, CPM = %f)",
                    preparedAd.getVendor().name(), preparedAd.getCpm());
        } else {
            msg = "toShow ad : ";
        }
        AcbLog.d(getClass().getName(), msg);
    }

    private void refreshAutoSwitch() {
        preloadNextAd();
        scheduleAutoSwitch();
    }

    private void prepareTheme() {
        NativeAdThemeManager.getInstance().prepareTheme(placementName);
    }

    /**
     * Returns 0 without config; scheduleAutoSwitch returns first in that case, so no zero-delay
     * timer starts.
     */
    private int getRefreshIntervalInMs() {
        if (placementConfig == null) {
            return 0;
        }
        return placementConfig.getAutoRefresh().getInterval() * 1000;
    }

    private void resetSwitching() {
        switching = false;
        refreshAutoSwitch();
    }

    private boolean isPreemptionEnabled() {
        if (placementConfig == null) {
            return false;
        }
        PlacementConfig.PlacementVendorConfig expressVendorConfig = (PlacementConfig.PlacementVendorConfig) placementConfig.getPlacement();
        return expressVendorConfig != null && expressVendorConfig.getShowPreemption().isEnabled();
    }

    /**
     * Loading is force-cancelled so even an app load never calls back into a destroyed view;
     * destroyed is set last and makes later public calls return early.
     */
    public void destroy() {
        removeAllViews();

        cancelAutoSwitch();
        cancelLoading(true);
        visibilityTracker.unregister();

        cancelPreemptTimer();
        if (null != showingAd) {
            showingAd.shownAd.release();
        }
        if (null != preparedAd) {
            preparedAd.release();
        }
        viewListener = null;
        AdConfig.removeAcbAdConfigChangeListener(configChangeListener);

        PlacementController controller = AcbExpressAdManager.getInstance().getAdLoader(getContext(), this.placementName);
        if (controller != null) {
            controller.removeListener(this);
        }

        destroyed = true;
    }

    @Override
    public void handleVisibleChanged() {
        if (visibilityTracker.isVisible()) {
            // Becoming visible may switch at once in visibility mode; in timer mode the timer
            // restarts, and an empty view loads its first ad.
            if ((autoSwitchMode & AutoSwitchAd_VisibilityChanged) == AutoSwitchAd_VisibilityChanged) {
                trySwitchAd(false);
            }
            if ((autoSwitchMode & AutoSwitchAd_Timer) == AutoSwitchAd_Timer) {
                scheduleAutoSwitch();
                if (showingAd == null) {
                    trySwitchAd(false);
                }
            }
        } else {
            cancelAutoSwitch();
            // A non-forced cancel lets an app-started load finish while hidden.
            cancelLoading(false);
            cancelPreemptTimer();
        }
    }

    public boolean isPreparedAdReady() {
        return preparedAd != null && !preparedAd.isExpired();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        visibilityTracker.onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        visibilityTracker.removePreDrawListener();
    }

    private boolean canPreemptCurrent() {
        PlacementController controller = AcbExpressAdManager.getInstance().getAdLoader(getContext(), this.placementName);
        // Without a controller the top CPM is 0, which preempts only when nothing is showing.
        float topCpm = controller == null ? 0f : controller.getTopCpm();
        return canPreempt(topCpm);
    }

    @Override
    public void onNewAdsLoaded() {
        // Skipped while loading since the load will set preparedAd; only one preempt timer is
        // pending at a time.
        if (adLoader != null) {
            AcbLog.d(getClass().getName(), "is loading ad\uff0cso not showPreemption");
            return;
        }
        if (destroyed) {
            AcbLog.d(getClass().getName(), "The expressAdView is destroyed, so not showPreemption");
            return;
        }
        if (preemptTimer != null) {
            AcbLog.d(getClass().getName(), "already delay showPreemption");
            return;
        }

        int delay = 0;
        if (showingAd == null || showingAd.isShownLongEnough()) {
            delay = 0;
        } else {
            // Waits out the rest of the current ad's minimum show time, so a preempting ad
            // replaces it right when it may.
            delay = showingAd.getRemainingShowTimeMs();
        }
        AcbLog.d(getClass().getName(), "delay " + delay + "ms to preemptShow");

        preemptTimer = new AcbTaskTimer();
        preemptTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                if (!isPreemptionEnabled()) {
                    AcbLog.d(getClass().getName(), "ShowPreemptionConfig is not enabled");
                    return;
                }

                AcbLog.d(getClass().getName(), "try showPreemption");
                // Cleared before the checks so a later onNewAdsLoaded can schedule again even if
                // this attempt fails.
                preemptTimer = null;
                if (adLoader == null && shouldSwitchAd(false) && canPreemptCurrent()) {
                    List<AcbAd> fetchedAds = null;
                    PlacementController controller = AcbExpressAdManager.getInstance()
                            .getAdLoader(getContext(), placementName);
                    if (controller != null) {
                        fetchedAds = controller.fetchAds(1, false);
                    }
                    if (fetchedAds != null && !fetchedAds.isEmpty()) {
                        AcbExpressAd ad = AcbExpressAdLoader.toExpressAd(fetchedAds.get(0));
                        AcbLog.d(getClass().getName(), "Fetch Ad from controller and try showPreemption");
                        if (canPreempt(ad.getCpm())) {
                            AcbLog.d(getClass().getName(), "Do showPreemption");
                            // release or put back preparedAd
                            if (preparedAd != null) {
                                if (preparedAd.isExpired()) {
                                    preparedAd.release();
                                } else {
                                    // A still valid prepared ad goes back to the pool instead of
                                    // being dropped, since the preempting ad takes its place.
                                    controller.mergeAds(Collections.singletonList((AcbAd) preparedAd));
                                }
                            }

                            // record and show
                            preparedAd = ad;
                            logAdState();
                            showNewAd(false);
                        } else {
                            AcbLog.d(getClass().getName(), "Put ad back into pool");
                            // Ads not good enough to preempt are returned to the pool for other
                            // views.
                            controller.mergeAds(fetchedAds);
                        }
                    }
                }

            }
        }, delay);
    }

    public void setAutoSwitchAd(int autoSwitchMode) {
        // Setting the current mode again does nothing, so timers and visibility tracking are not
        // restarted.
        if (this.autoSwitchMode != autoSwitchMode) {
            this.autoSwitchMode = autoSwitchMode;
            cancelLoading(false);
            if ((autoSwitchMode & AutoSwitchAd_Timer) == 0) {
                cancelAutoSwitch();
            } else {
                scheduleAutoSwitch();
            }

            if (autoSwitchMode == AutoSwitchAd_None) {
                visibilityTracker.unregister();
            } else {
                visibilityTracker.register();
            }
        }
    }

    public void setCustomLayout(String vendorName, @NonNull AcbContentLayout container) {
        customLayouts.put(vendorName.toLowerCase(Locale.US), container);
    }

    public void setCustomLayout(@NonNull AcbContentLayout container) {
        customLayouts.put("default", container);
    }

    @Deprecated
    public void setCustomUIAssetsPath(String smallAssetsPath, String normalAssetsPath, String largeAssetsPath) {
        ScreenSizeUrlResolver urlResolver = new ScreenSizeUrlResolver(smallAssetsPath, normalAssetsPath, largeAssetsPath);
        customUiAssetsPath = urlResolver.resolveUrl(getContext());
        NativeAdThemeManager.getInstance().preloadTheme(customUiAssetsPath);
    }

    @Deprecated
    public void setCustomUiAssetsPath(String adAssetsPath) {
        ScreenSizeUrlResolver urlResolver = new ScreenSizeUrlResolver(adAssetsPath);
        customUiAssetsPath = urlResolver.resolveUrl(getContext());
        NativeAdThemeManager.getInstance().preloadTheme(customUiAssetsPath);
    }


    public void setDefaultView(View view) {
        this.defaultView = view;
        // The default view is added only before any ad has shown; it stays the outgoing view for
        // the first switch animation.
        if (!hasShownAd) {
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(view);
        }
    }

    public void setExpressAdViewListener(AcbExpressAdViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);

        // Kept so each new ad container uses the same gravity.
        this.gravity = gravity;
    }

    public void switchAd() {
        if (destroyed) {
            return;
        }
        trySwitchAd(true);
    }

    public interface AcbExpressAdViewListener {
        public void onAdShown(AcbExpressAdView expressAdView);

        public void onAdClicked(AcbExpressAdView expressAdView);

    }

    public interface PrepareAdListener {
        public void onAdReady(AcbExpressAdView expressAdView);

        public void onPrepareAdFailed(AcbExpressAdView expressAdView);
    }

    /**
     * Priorities order merged requests: InitiativeSwitch shows even where AutoSwitch would, and
     * None shows nothing.
     */
    private enum SwitchType {
        None(0),
        AutoSwitch(1),
        InitiativeSwitch(2);

        private int priority;

        private SwitchType(int priority) {
            this.priority = priority;
        }

        boolean outranks(SwitchType type) {
            return priority > type.priority;
        }
    }

    /**
     * App outranks Auto; a pending App source keeps a non-forced cancel from stopping the load.
     */
    private enum SwitchSource {
        None(0),
        Auto(1),
        App(2);

        private int priority;

        private SwitchSource(int priority) {
            this.priority = priority;
        }

        boolean outranks(SwitchSource source) {
            return this.priority > source.priority;
        }
    }

    private class ShownAd {
        private AcbExpressAd shownAd;
        private View adView;
        private long shownAtMs;
        private boolean userClicked = false;

        private ShownAd(AcbExpressAd shownAd, View adView) {
            this.shownAd = shownAd;
            this.adView = adView;
            // -1 marks not yet shown: isShownLongEnough is false and the remaining time is the
            // full minimum.
            shownAtMs = -1;
        }

        private void markShown() {
            if (shownAtMs == -1) {
                shownAtMs = System.currentTimeMillis();
            }
        }

        private void markUserClicked() {
            userClicked = true;
        }

        private boolean isShownLongEnough() {
            if (shownAtMs == -1) {
                return false;
            }

            return userClicked || (System.currentTimeMillis() - shownAtMs >= shownAd.getVendor().getMinShowTime() * 1000);
        }

        private int getRemainingShowTimeMs() {
            if (shownAtMs == -1L) {
                return shownAd.getVendor().getMinShowTime() * 1000;
            }

            // Negative once the minimum has passed; onNewAdsLoaded avoids this by using 0 when
            // shown long enough.
            return (int) (shownAd.getVendor().getMinShowTime() * 1000 - (System.currentTimeMillis() - shownAtMs));
        }
    }


}
