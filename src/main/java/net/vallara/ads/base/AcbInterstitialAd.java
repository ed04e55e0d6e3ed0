/*
 * Base for interstitial ads. Subclasses implement show() and call onAdDisplayed, onAdClicked and
 * onAdClosed as their vendor reports each event. Each handler first forwards to the optional
 * IAcbInterstitialAdListener, then logs analytics. Display and click events are logged to
 * AppsFlyer and AdEventLogger only for vendors whose lower-cased name ends in interstitial or
 * banner, while close is logged for every vendor. showQuietly registers the ad as pending on
 * BackgroundActivity before starting that activity, and doRelease clears the listener.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;

public abstract class AcbInterstitialAd extends AcbAd {

    public static final int LOAD_AD_FAILED_REASON_ALREADY_CALLED = 10;
    public static final int LOAD_AD_FAILED_REASON_IDS_NOT_SET = 12;
    public static final int LOAD_AD_FAILED_REASON_INTERNAL_ERROR = 6;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_ERROR = 2;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID = 13;
    /**
     * 广告load失败，无任何有效的fill。
     */
    public static final int LOAD_AD_FAILED_REASON_NO_FILL = 3;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT = 8;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID = 7;
    public static final int LOAD_AD_FAILED_REASON_SERVER_ERROR = 5;
    public static final int LOAD_AD_FAILED_REASON_TOO_FREQUENTLY_FROM_SDK = 4;
    public static final int LOAD_AD_FAILED_REASON_UNKNOWN = 1;
    public static final int LOAD_AD_FREQUENCY_INVALID = 11;

    public static final int LOAD_RESOURCE_NOT_SUPPORT = 14;

    /**
     * 动画类型
     */
    public enum AnimType {
        /**
         * The only constant. Its id 0 passed to overridePendingTransition means no enter
         * animation.
         */
        ANIM_NULL(0);

        private int animId;

        AnimType(int animId) {
            this.animId = animId;
        }

        public int getAnimId() {
            return animId;
        }
    }

    /**
     * 显示的监听回调接口
     */
    public interface IAcbInterstitialAdListener {
        void onAdDisplayed();

        void onAdClosed();

        void onAdClicked();
    }

    /**
     * A single listener: each setInterstitialAdListener call replaces it, and doRelease sets it to
     * null.
     */
    private IAcbInterstitialAdListener listener;

    public AcbInterstitialAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        setInterstitialAdListener(null);
    }

    /**
     * Calls show() directly in the current context; the separate background activity is used only
     * by showQuietly.
     */
    public void doShowQuietly() {
        show();
    }

    /**
     * The null and instanceof checks return false early, but the result is the same as plain
     * identity comparison.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (!(object instanceof AcbInterstitialAd)) {
            return false;
        }

        return this == object;
    }

    /**
     * The listener is notified for every vendor, before the name check that limits analytics to
     * interstitial and banner vendors.
     */
    protected void onAdClicked() {
        if (listener != null) {
            listener.onAdClicked();
        }

        String vendorName  = getVendor().name().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(vendorName)
                && (vendorName.endsWith("interstitial") || vendorName.endsWith("banner"))) {
            AcbLog.d("AutopilotAdClick - " + vendorName);
            sendAutopilotAdClickEvent();
            // "lib_3" is sent twice: once with the placement name as a key mapped to an empty
            // string, and once with no parameters.
            Map<String, Object> events = new HashMap<String, Object>();
            events.put(getVendorConfig().getPlacementName(),"");
            AcbAnalytics.logEventToAppsFlyer("lib_3", events);
            AcbAnalytics.logEventToAppsFlyer("lib_3", null);
            AdEventLogger.logEvent("SelmeTra_AppShowAd", "click", null, getVendorConfig(), 1);
        }
    }

    /**
     * Unlike display and click, close is logged whatever the vendor name.
     */
    protected void onAdClosed() {
        if (listener != null) {
            listener.onAdClosed();
        }
        AdEventLogger.logEvent("SelmeTra_AppShowAd", "close", null, getVendorConfig(), 1);
    }

    protected void onAdDisplayed() {
        if (listener != null) {
            listener.onAdDisplayed();
        }
        String vendorName  = getVendor().name().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(vendorName)
                && (vendorName.endsWith("interstitial") || vendorName.endsWith("banner"))) {
            Map<String, Object> events = new HashMap<String, Object>();
            events.put(getVendorConfig().getPlacementName(),"");
            AcbAnalytics.logEventToAppsFlyer("lib_2", events);
            AcbAnalytics.logEventToAppsFlyer("lib_2", null);
            AdEventLogger.logEvent("SelmeTra_AppShowAd", "show_success", null, getVendorConfig(), 1);
        }
    }

    /**
     * Both custom-text setters do nothing in this class.
     */
    public void setCustomTitle(String title){
    }
    public void setCustomSubtitle(String subTitle){
    }

    /**
     * 设置显示的监听回调接口
     *
     * @param listener IAcbInterstitialAdListener
     */
    public void setInterstitialAdListener(IAcbInterstitialAdListener listener) {
        this.listener = listener;
    }

    public abstract void show();

    /**
     * show() runs before the transition override, so a null activity or animType throws only after
     * the ad has been shown. An exit animation of 0 means no exit animation.
     */
    public void show(final Activity activity, final AnimType animType) {
        show();
        activity.overridePendingTransition(animType.getAnimId(), 0);
    }

    /**
     * start a background activity and show the interstitial ad on it
     *
     * @param contextForOpen open activity from this context
     */
    public void showQuietly(final Context contextForOpen) {
        // The pending ad is set before the activity starts so it is already registered when
        // BackgroundActivity launches. NEW_TASK allows a non-Activity context to start it, and
        // SINGLE_TOP reuses an instance already on top. Any failure is swallowed, and the pending
        // ad stays set.
        try {
            BackgroundActivity.setPendingAd(this);
            Intent intent = new Intent(AcbApplicationHelper.getContext(), BackgroundActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contextForOpen.startActivity(intent);
        } catch (Throwable throwable) {

        }
    }
}
