/*
 * Abstract base for a native ad whose vendor subclasses supply the text, image URLs and view
 * registration, while this class handles the shared work. That work covers filling container
 * views, downloading icon and image files to the disk cache, sending clicks to listeners, and
 * logging show and click events. Resource downloads go from loadResource to the main thread, then
 * into loadResourceInternal. There each URL becomes an AcbFileConnection task tagged with this
 * instance, and the combined result is reposted to the caller's thread. registerView fills the
 * views before handing the content view to onRegister. doRelease marks the ad released and cancels
 * its pending downloads.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.R;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.FileConnection.AcbFileConnection;
import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.countrycode.AcbCountryCodeManager;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public abstract class AcbNativeAd extends AcbAd {
    public static final String TAG = "AcbNativeAd";
    public static final String AD_ELEMENT_ICON = "icon";
    public static final String AD_ELEMENT_IMAGE = "image";
    public static final String AD_ELEMENT_TITLE = "title";
    public static final String AD_ELEMENT_BODY = "body";
    public static final String AD_ELEMENT_SUBTITLE = "subtitle";
    public static final String AD_ELEMENT_CALLTOACTION = "callToAction";
    public static final String AD_ELEMENT_CONTENT = "content";
    public static final String Message_CreateAdapterFailed = "CreateAdapterFailed";
    public static final String Message_InvalidParameter = "INVALID_PARAMETER";
    public static final String Message_NetworkNotReachable = "NetworkNotReachable";
    public static final String Message_Timeout = "Timeout";
    public static final String Message_PlacementNotFound = "PLACEMENT_NOT_FOUND";
    public static final String Message_AdLoadedFailed = "AdLoadedFailed";

    /**
     * Numeric failure reasons; 9 is not assigned and PLACEMENT_NOT_FOUND (15) is declared after
     * CREATE_ADAPTER_FAILED (16).
     */
    public final static int LOAD_AD_FAILED_REASON_UNKNOWN = 1;
    public final static int LOAD_AD_FAILED_REASON_NETWORK_ERROR = 2;
    public final static int LOAD_AD_FAILED_REASON_NO_FILL = 3;
    public final static int LOAD_AD_FAILED_REASON_TOO_FREQUENTLY_FROM_SDK = 4;
    public final static int LOAD_AD_FAILED_REASON_SERVER_ERROR = 5;
    public final static int LOAD_AD_FAILED_REASON_INTERNAL_ERROR = 6;
    public final static int LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID = 7;
    public final static int LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT = 8;
    public final static int LOAD_AD_FAILED_REASON_ALREADY_CALLED = 10;
    public final static int LOAD_AD_FREQUENCY_INVALID = 11;
    public final static int LOAD_AD_FAILED_REASON_IDS_NOT_SET = 12;
    public final static int LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID = 13;
    public final static int LOAD_RESOURCE_NOT_SUPPORT = 14;
    public final static int CREATE_ADAPTER_FAILED = 16;
    public final static int PLACEMENT_NOT_FOUND = 15;
    public final static int INVALID_PARAMETER = 17;
    public final static int UNEXPECT_REASON = 18;
    /**
     * Debug overrides for displayed content. Each replaces the vendor value only while
     * AcbLog.isDebugging() is true and the override is non-empty.
     */
    private static String debugImageUrl;
    private static String debugIconUrl;
    private static String debugSubtitle = "";
    private static String debugTitle = "";
    private static String debugBody = "";
    private static String debugCallToAction = "";
    /**
     * Resource types act as bit flags in loadResourceInternal, so 3 (ICON | IMAGE) requests both
     * files; getResourceFilePath instead compares with ==.
     */
    public static int LOAD_RESOURCE_TYPE_ICON = 1;
    public static int LOAD_RESOURCE_TYPE_IMAGE = 2;
    private AcbNativeClickListener nativeClickListener;
    private AcbNativeClickListener fullAdClickListener;
    /**
     * Set by cancelLoadResource and reset to the value of released by each loadResource call. It
     * is read when a reposted result runs, not when the download finishes.
     */
    private boolean cancelled;
    /**
     * Set by doRelease; nothing in this class resets it, so a released ad keeps every later load
     * cancelled.
     */
    private boolean released = false;
    private FullAdListener fullAdListener;

    public AcbNativeAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    /**
     * Returns the cache path derived from the URL whether or not the file was downloaded. Any type
     * other than exactly 1 or 2, including the combined value 3, gives null.
     */
    public String getResourceFilePath(int type) {
        String url;
        if (type == LOAD_RESOURCE_TYPE_ICON) {
            url = getIconUrl();
        } else if (type == LOAD_RESOURCE_TYPE_IMAGE) {
            url = getImageUrl();
        } else {
            return null;
        }
        return AcbFileUtils.getDiskCachePath(AcbApplicationHelper.getContext(), url);
    }


    /**
     * Same as the three-argument form with reportLogIfCached set to false.
     */
    public void loadResource(int resourceType, LoadResourceListener listener) {
        loadResource(resourceType, false, listener);
    }

    @Override
    public void preLoadIcon() {
        loadResource(LOAD_RESOURCE_TYPE_ICON, true, null);
    }

    @Override
    public void preLoadImage() {
        loadResource(LOAD_RESOURCE_TYPE_IMAGE, true, null);
    }

    /**
     * The listener is wrapped so results are reposted to the Handler of the calling thread, and
     * they are dropped once cancelLoadResource has set cancelled; a new load after a cancel
     * reports again unless the ad is released. The calling thread therefore needs a Looper, or
     * new Handler() throws.
     */
    public void loadResource(final int resourceType, final boolean reportLogIfCached, final LoadResourceListener listener) {
        // A new load clears an earlier cancel, but a released ad stays cancelled so its callbacks
        // are always dropped.
        cancelled = released;
        // Captured before the hop to the main thread so results come back on the caller's Looper.
        final Handler handler = new Handler();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null listener is passed on as null, which makes finishOne skip reporting
                // altogether.
                loadResourceInternal(resourceType, reportLogIfCached, listener == null ? null : new LoadResourceListener() {
                    @Override
                    public void onLoadSucc(final AcbNativeAd nativeAd) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the reposted runnable runs, so a cancel made after
                                // the download finished still drops the result.
                                if (!cancelled) {
                                    listener.onLoadSucc(nativeAd);
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadFailed(final AcbNativeAd nativeAd, final AcbError error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!cancelled) {
                                    listener.onLoadFailed(nativeAd, error);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void loadResourceInternal(final int resourceType, final boolean reportLogIfCached, final LoadResourceListener listener) {
        // Collects one (url, type) pair for each requested type whose URL is non-empty.
        final List<Pair<String, Integer>> pairs = new ArrayList<>();
        if ((LOAD_RESOURCE_TYPE_ICON & resourceType) == LOAD_RESOURCE_TYPE_ICON && !TextUtils.isEmpty(getIconUrl())) {
            pairs.add(new Pair<String, Integer>(getIconUrl(), LOAD_RESOURCE_TYPE_ICON));
        }
        if ((resourceType & LOAD_RESOURCE_TYPE_IMAGE) == LOAD_RESOURCE_TYPE_IMAGE && !TextUtils.isEmpty(getImageUrl())) {
            pairs.add(new Pair<String, Integer>(getImageUrl(), LOAD_RESOURCE_TYPE_IMAGE));
        }
        // With nothing to download, success is still reported, posted rather than called directly,
        // even when both URLs are empty.
        if (pairs.isEmpty()) {
            if (listener != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadSucc(AcbNativeAd.this);
                    }
                });
            }
            return;
        }
        // Counter and last error shared by the listeners of all connections started in this call.
        class LoadState {
            int count = 0;
            AcbError error = null;
        }
        final LoadState state = new LoadState();
        for (Pair<String, Integer> pair : pairs) {
            final String url = pair.first;
            final int type = pair.second;
            AcbFileConnection connection = new AcbFileConnection(AcbApplicationHelper.getContext(), url, null);
            connection.setFileConnectionListener(new AcbFileConnection.AcbFileConnectionListener() {
                @Override
                public void onConnectionFailed(AcbError error) {
                    // A null error from the connection is replaced with an UNKNOWN error so
                    // finishOne still records a failure.
                    finishOne(error != null ? error : new AcbError(LOAD_AD_FAILED_REASON_UNKNOWN, "Unknown error"));
                    if (AcbLog.isDebugging()) {
                        AcbLog.d("AdAdapter", "load resource(" + (type == LOAD_RESOURCE_TYPE_ICON ? "icon" : "image") + ") failed : " + error);
                    }
                }

                @Override
                public void onConnectionSuccess() {
                    finishOne(null);
                    AcbLog.d("AdAdapter", "load resource(" + (type == LOAD_RESOURCE_TYPE_ICON ? "icon" : "image") + ") success");
                }

                // Reports exactly once, when every pair has finished. Any error makes the whole
                // load fail, and a later error overwrites an earlier one. For example, if the icon
                // fails first (count 1, error set) and the image then succeeds (count 2, error
                // kept), the listener gets onLoadFailed with the icon error.
                private void finishOne(AcbError error) {
                    state.count++;
                    state.error = error != null ? error : state.error;
                    if (state.count == pairs.size() && listener != null) {
                        if (state.error == null) {
                            listener.onLoadSucc(AcbNativeAd.this);
                        } else {
                            listener.onLoadFailed(AcbNativeAd.this, state.error);
                        }
                    }
                }
            });
            // The shared tag lets cancelLoadResource remove every connection of this ad with one
            // removeTasks call.
            connection.setTag(getTaskTag());
            TaskManager.getExecutor().addTask(connection);
            AcbLog.d("AdAdapter", "start load resource : " + (type == LOAD_RESOURCE_TYPE_ICON ? "icon" : "image"));
        }
    }

    /**
     * The flag is set at once on the calling thread, so results already queued are dropped, while
     * task removal is posted to the main thread where the loads were queued.
     */
    public void cancelLoadResource() {
        cancelled = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AcbLog.d("AdAdapter", "cancelLoadResource");
                TaskManager.getExecutor().removeTasks(getTaskTag());
            }
        });
    }

    /**
     * Empty hook for subclasses; the base class takes no action on impression.
     */
    public void handleImpression(Context context) {
    }

    /**
     * Empty hook for subclasses; the base class takes no action on click.
     */
    public void handleClick(Context context) {
    }

    public void setNativeClickListener(AcbNativeClickListener nativeClickListener) {
        this.nativeClickListener = nativeClickListener;
    }

    public void setFullAdListener(FullAdListener fullAdListener) {
        this.fullAdListener = fullAdListener;
    }

    /**
     * Kept separately from nativeClickListener; onAdClick notifies both.
     */
    protected void setFullAdClickListener(AcbNativeClickListener fullAdClickListener) {
        this.fullAdClickListener = fullAdClickListener;
    }

    protected void clearFullAdClickListener() {
        fullAdClickListener = null;
    }

    /**
     * Base default; subclasses override it to report their own requirement.
     */
    public boolean needComplyPolicy() {
        return false;
    }

    @Override
    public String getAdinfo() {
        // The expire time is cast to int, so any fractional part is cut off.
        return "vendor=" + getVendor() + ", packageName=" + getPackageName() + ", title=" + getTitle() + ", body=" + getBody() + ", cpm=" + getCpm() + ", expireTime=" + (int) getExpiredTime();
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        released = true;
        unregister();
        cancelLoadResource();
        nativeClickListener = null;
        fullAdClickListener = null;
    }

    public boolean isAdReleased() {
        return released;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AcbNativeAd)) {
            return false;
        }
        AcbNativeAd ad = (AcbNativeAd) o;
        // Prefer comparing package names; fall back to title and body
        if (!TextUtils.isEmpty(getPackageName()) && !TextUtils.isEmpty(ad.getPackageName())) {
            return TextUtils.equals(getPackageName(), ad.getPackageName());
        }
        return TextUtils.equals(getTitle(), ad.getTitle()) && TextUtils.equals(getBody(), ad.getBody());
    }

    protected void onAdClick() {
        // Listeners are read inside the posted runnable, so they are always called on the main
        // thread with whatever is set at that moment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (nativeClickListener != null) {
                    nativeClickListener.onAdClick(AcbNativeAd.this);
                }
                if (fullAdClickListener != null) {
                    fullAdClickListener.onAdClick(AcbNativeAd.this);
                }
            }
        });

        // Only vendors whose enum name, lowercased, ends with "native" send the autopilot click
        // event and the two "lib_3" AppsFlyer events, one keyed by placement name and one with no
        // values.
        String vendorName = getVendor().name().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(vendorName) && vendorName.endsWith("native")) {
            AcbLog.d("AutopilotAdClick - " + vendorName);
            sendAutopilotAdClickEvent();
            Map<String, Object> maps = new HashMap<>();
            maps.put(getVendorConfig().getPlacementName(), "");
            AcbAnalytics.logEventToAppsFlyer("lib_3", maps);
            AcbAnalytics.logEventToAppsFlyer("lib_3", null);
        }
        // Every click is logged under the show-ad event, whatever the vendor.
        AdEventLogger.logEvent("SelmeTra_AppShowAd", "click", null, getVendorConfig(), 1);
    }


    /**
     * Content getters implemented by each vendor; fillContent and the debug overrides decide what
     * actually appears.
     */
    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getImageUrl();

    public abstract String getIconUrl();

    @Override
    public abstract String getPackageName();

    /**
     * Called from doRelease to detach the vendor's view bindings.
     */
    public abstract void unregister();

    /**
     * Receives the container's content view and the extra clickable views after fillContent has
     * run.
     */
    protected abstract void onRegister(View adContainerView, List<View> extraClickableViews);

    /**
     * The ad view is wrapped in a new FrameLayout, keeping its own layout width and height, or
     * WRAP_CONTENT when it has no LayoutParams. When the layout cannot show the ad as its vendor
     * requires (indeedNeedShowFullAd), a tap on it opens the ad on the full page, FullAdActivity.
     */
    public View getAdContainerView(AcbNativeAdContainerView adView, Context context, View buildView) {
        FrameLayout frameLayout = new FrameLayout(context);
        // Android addView throws if buildView already has a parent, so it must be detached before
        // this call.
        ViewGroup.LayoutParams layoutParam = buildView.getLayoutParams();
        int width = layoutParam != null ? layoutParam.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = layoutParam != null ? layoutParam.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        frameLayout.addView(buildView, width, height);
        frameLayout.setVisibility(View.VISIBLE);
        if (indeedNeedShowFullAd(adView)) {
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fullAdListener != null) {
                        fullAdListener.onFullAdWillShow(AcbNativeAd.this);
                    }
                    // The ad is handed over through a static field that must be set before the
                    // activity starts. An application context needs FLAG_ACTIVITY_NEW_TASK to
                    // start an activity.
                    FullAdActivity.pendingAd = AcbNativeAd.this;
                    Context appContext = AcbApplicationHelper.getContext();
                    appContext.startActivity(new Intent(appContext, FullAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }
        return frameLayout;
    }

    /**
     * Vendor-specific test of whether the given layout shows the ad as that vendor requires.
     */
    protected abstract boolean needShowFullAd(AcbNativeAdContainerView view);


    /**
     * The vendor check is consulted only when the config flag adAdapter / lowercased vendor /
     * Tier2PageInUse is true. A missing flag counts as false, which gives false.
     */
    public boolean indeedNeedShowFullAd(AcbNativeAdContainerView adView) {
        return AdConfig.optBoolean(false,
                "adAdapter",
                getVendor().name().toLowerCase(Locale.US),
                "Tier2PageInUse") ? needShowFullAd(adView) : false;
    }

    /**
     * Each view is optional and is made non-clickable, so taps go to the views registered in
     * onRegister. Button is tested before TextView, but both branches set the same text. The icon
     * and media are filled through overridable handlers.
     */
    protected void fillContent(AcbNativeAdContainerView adContainerView) {
        final View titleView = adContainerView.getAdTitleView();
        if (titleView != null) {
            titleView.setClickable(false);
            if (titleView instanceof TextView) {
                ((TextView) titleView).setText(AcbLog.isDebugging() && !TextUtils.isEmpty(debugTitle) ? debugTitle : getTitle());
            }
        }
        View subTitleView = adContainerView.getAdSubTitleView();
        if (subTitleView != null) {
            subTitleView.setClickable(false);
            if (subTitleView instanceof TextView) {
                ((TextView) subTitleView).setText(AcbLog.isDebugging() && !TextUtils.isEmpty(debugSubtitle) ? debugSubtitle : getSubtitle());
            }
        }
        View bodyView = adContainerView.getAdBodyView();
        if (bodyView != null) {
            bodyView.setClickable(false);
            if (bodyView instanceof TextView) {
                ((TextView) bodyView).setText(AcbLog.isDebugging() && !TextUtils.isEmpty(debugBody) ? debugBody : getBody());
            }
        }
        View actionView = adContainerView.getAdActionView();
        if (actionView != null) {
            actionView.setClickable(false);
            if (actionView instanceof Button) {
                ((Button) actionView).setText(AcbLog.isDebugging() && !TextUtils.isEmpty(debugCallToAction) ? debugCallToAction : getCallToAction());
            } else if (actionView instanceof TextView) {
                ((TextView) actionView).setText(AcbLog.isDebugging() && !TextUtils.isEmpty(debugCallToAction) ? debugCallToAction : getCallToAction());
            }
        }

        AcbNativeAdIconView iconView = adContainerView.getAdIconView();
        if (iconView != null) {
            iconView.setClickable(false);
            handleAdIconDisplay(adContainerView.getContext(), iconView);
        }

        AcbNativeAdPrimaryView primaryView = adContainerView.getAdPrimaryView();
        if (primaryView != null) {
            primaryView.setClickable(false);
            // Cleared first so filling the same container again does not stack media views.
            primaryView.removeAllViews();
            handleAdMediaDisplay(adContainerView.getContext(), primaryView);
        }

        ViewGroup choiceView = adContainerView.getAdChoiceView();
        if (choiceView != null) {
            choiceView.removeAllViews();
            // INVISIBLE, not GONE, so the choice area keeps its space in the layout.
            choiceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Override point for vendors that draw the icon themselves; the default loads the icon URL, or
     * the debug URL, into the icon view.
     */
    protected void handleAdIconDisplay(Context context, AcbNativeAdIconView iconView) {
        iconView.fillIconImageView(context, AcbLog.isDebugging() && !TextUtils.isEmpty(debugIconUrl) ? debugIconUrl : getIconUrl());
    }

    /**
     * Override point for vendors with their own media view; the default shows the image URL, or
     * the debug URL, as a plain image.
     */
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView primaryView) {
        primaryView.fillNormalImageView(context, AcbLog.isDebugging() && !TextUtils.isEmpty(debugImageUrl) ? debugImageUrl : getImageUrl());
    }

    /**
     * Adds the arrow inside the icon view only when the container has no arrow view of its own.
     * Each call adds another ImageView.
     */
    public void addAdArrow(AcbNativeAdContainerView adView) {
        AcbNativeAdIconView iconView = adView.getAdIconView();
        ViewGroup arrowView = adView.getAdArrowView();
        if (iconView != null && arrowView == null) {
            Context context = adView.getContext();
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.lib_native_ad_arrow);
            iconView.addView(imageView, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * A new list is built on each call, so callers may change it freely.
     */
    public List<String> getDefaultClickableElements() {
        List<String> elements = new ArrayList<>();
        elements.add(AD_ELEMENT_IMAGE);
        elements.add(AD_ELEMENT_ICON);
        elements.add(AD_ELEMENT_TITLE);
        elements.add(AD_ELEMENT_BODY);
        elements.add(AD_ELEMENT_SUBTITLE);
        elements.add(AD_ELEMENT_CALLTOACTION);
        elements.add(AD_ELEMENT_CONTENT);
        return elements;
    }

    /**
     * A null container logs show_failed unless rewardSdkNative is true, and returns. Otherwise
     * show_success is logged, the views are filled, and onRegister binds the content view.
     */
    public void registerView(AcbNativeAdContainerView adView, List<View> extraClickView, boolean rewardSdkNative) {
        if (adView == null) {
            AcbLog.i("registerView(), hsNativeAdContainerView is null, Return Null!");
            if (!rewardSdkNative) {
                AdEventLogger.logEvent("SelmeTra_AppShowAd", "show_failed", "hsNativeAdContainerView", getVendorConfig(), 1);
            }
            return;
        }
        AcbCountryCodeManager.getInstance().getCountryCode();
        AdEventLogger.logEvent("SelmeTra_AppShowAd", "show_success", null, getVendorConfig(), 1);

        fillContent(adView);

        View containerView = adView.getContentView();
        // Uses needShowFullAd directly, not the config-gated check, so the debug toast, which says
        // the vendor's elements are not fully shown and break policy, appears regardless of
        // Tier2PageInUse, but only in TOAST mode.
        if (needShowFullAd(adView)) {
            AcbPolicyConfig policyConfig = getVendorConfig().getPolicyConfig();
            if (policyConfig != null
                    && policyConfig.getPolicyBreakingMode() == AcbPolicyConfig.PolicyBreakingMode.TOAST
                    && AcbLog.isDebugging()
                    ) {
                Toast.makeText(containerView.getContext(), getVendor().name() + "元素显示不全，不符合Policy", Toast.LENGTH_SHORT).show();
            }
        }
        onRegister(containerView, extraClickView);
        String vendorName = getVendor().name().toLowerCase(Locale.US);
        // Same vendor-name rule as in onAdClick, here sending the "lib_2" AppsFlyer events on
        // registration.
        if (!TextUtils.isEmpty(vendorName) && vendorName.endsWith("native")) {
            Map<String, Object> maps = new HashMap<>();
            maps.put(getVendorConfig().getPlacementName(), "");
            AcbAnalytics.logEventToAppsFlyer("lib_2", maps);
            AcbAnalytics.logEventToAppsFlyer("lib_2", null);
        }
    }

    /**
     * Class name plus identity hash ties the download tasks to this instance.
     */
    private String getTaskTag() {
        return this.getClass().getName() + "@" + System.identityHashCode(this);
    }

    public FullAdListener getFullAdListener() {
        return fullAdListener;
    }

    /**
     * Results of loadResource; when passed through loadResource they arrive on the caller's
     * thread, and not at all after a cancel.
     */
    public interface LoadResourceListener {
        void onLoadSucc(AcbNativeAd nativeAd);

        void onLoadFailed(AcbNativeAd nativeAd, AcbError error);
    }

    /**
     * Called on the main thread by onAdClick.
     */
    public static interface AcbNativeClickListener {
        void onAdClick(AcbAd acbAd);
    }

    /**
     * onFullAdWillShow is called from the container's click handler just before FullAdActivity
     * starts.
     */
    public interface FullAdListener {
        void onFullAdWillShow(AcbNativeAd nativeAd);

        void onFullAdWillClose(AcbNativeAd nativeAd);
    }

    public static enum AdType {
        UNKNOWN,//未知类型
        APP, //普通描述的广告
        CONTENT//富文本内容，带有大量文字的广告
    }
}
