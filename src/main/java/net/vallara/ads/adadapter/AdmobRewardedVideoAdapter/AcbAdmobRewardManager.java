/*
 * Connects AdMob's one rewarded video object, shared across the whole process, to the
 * AcbSingleInstanceAdapterManager base class, which controls init, load, show and release. A
 * single listener, built in the constructor, forwards every SDK event to the base callbacks under
 * the one key identifier, so the base can route it to the waiting adapter or ad. doInitSDK must
 * run before loads. doLoadAdapter registers the listener and starts the request on mainHandler.
 * doShowAd and doReleaseAd act on the same shared SDK instance.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbSingleInstanceAdapterManager;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

class AcbAdmobRewardManager extends AcbSingleInstanceAdapterManager {
    private static final String TAG = "AcbAdmobRewardManager";
    /**
     * The key passed to every base-class callback. The Adx subclasses inherit the same load and
     * show paths, so they share this key.
     */
    protected static String identifier = "googleRewardAd";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built manager to
     * other threads.
     */
    private static volatile AcbAdmobRewardManager manager;
    /**
     * Built once and reattached before each load, because the SDK hands back the same rewarded
     * instance every time.
     */
    private RewardedVideoAdListener rewardedVideoAdListener;

    private AcbAdmobRewardManager() {
        this.rewardedVideoAdListener = new RewardedVideoAdListener() {
            public void onRewardedVideoAdOpened() {
                AcbLog.d(AcbAdmobRewardManager.TAG, "on Ad Display");
                AcbAdmobRewardManager.this.onAdDisplayed(AcbAdmobRewardManager.identifier);
            }

            public void onRewardedVideoStarted() {
            }

            public void onRewardedVideoAdClosed() {
                AcbLog.d(AcbAdmobRewardManager.TAG, "On Ad Closed");
                AcbAdmobRewardManager.this.onAdClosed(AcbAdmobRewardManager.identifier);
            }

            public void onRewarded(RewardItem rewardItem) {
                AcbLog.d(AcbAdmobRewardManager.TAG, "on Ad reward");
                AcbAdmobRewardManager.this.onAdRewarded(AcbAdmobRewardManager.identifier);
            }

            public void onRewardedVideoAdLeftApplication() {
                AcbLog.d(AcbAdmobRewardManager.TAG, "on Ad clicked");
                AcbAdmobRewardManager.this.onAdClicked(AcbAdmobRewardManager.identifier);
            }

            public void onRewardedVideoAdLoaded() {
                AcbAdmobRewardManager.this.loadAdapterSuccess(AcbAdmobRewardManager.identifier);
            }

            // Builds an AcbError from the mapped reason and the raw SDK code as a decimal string,
            // then reports the load as failed under identifier.
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Map<String, Object> errorInfo = new HashMap<>();
                errorInfo.put("admobError", "");
                AcbAdmobRewardManager.this.loadAdapterFailed(AcbAdmobRewardManager.identifier, new AcbError(AcbAdmobRewardManager.this.getLoadAdFailedReason(errorCode), Integer.valueOf(errorCode).toString(), errorInfo));
            }
        };
    }

    protected void doInitSDK(Application application, Handler handler, Runnable runnable) {
        // Reads the app id from adAdapter/admobrewardedvideo/appid, with an empty-string default
        // when the key is absent.
        String appId = AdConfig.optString("", new String[]{"adAdapter", "admobrewardedvideo", "appid"});
        if (!TextUtils.isEmpty(appId)) {
            MobileAds.initialize(application.getApplicationContext(), appId);
            AcbLog.d(TAG, "MobileAds initialize");
        }
        // Success is reported even when no app id is configured, so the init callback always runs.
        initSDKSuccess(handler, runnable);
    }

    // Maps an AdMob load error code to the matching AcbError code.
    protected int getLoadAdFailedReason(int admobErrorCode) {
        // Any code not listed below maps to LOAD_AD_FAILED_REASON_UNKNOWN.
        switch (admobErrorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_ERROR;
            case AdRequest.ERROR_CODE_NO_FILL:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL;
            default:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN;
        }
    }

    protected void doLoadAdapter(final String slotOrNwName, final IAcbSingleInstanceAdapter adapter) {
        // Posting defers the listener setup and the request to mainHandler's thread, so this
        // method returns before the load starts.
        this.mainHandler.post(new Runnable() {
            public void run() {
                MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).setRewardedVideoAdListener(AcbAdmobRewardManager.this.rewardedVideoAdListener);
                AdRequest.Builder builder = new AdRequest.Builder();
                // The cast requires the adapter to be an AdmobRewardedVideoAdapter or a subclass,
                // such as AdxRewardedVideoAdapter.
                AcbVendorConfig vendorConfig = ((AdmobRewardedVideoAdapter) adapter).getVendorConfig();
                if (!TextUtils.isEmpty(vendorConfig.getContentUrl())) {
                    builder.setContentUrl(vendorConfig.getContentUrl());
                }
                // A test device is added only while debugging and only if a second placement entry
                // exists. For example, placement ids {unit, device} add device, while {unit} adds
                // nothing.
                if (AcbLog.isDebugging() && vendorConfig.getPlacementId().length > 1) {
                    builder.addTestDevice(vendorConfig.getPlacementId()[1]);
                }
                // Entry 0 is the ad unit id. AdmobRewardedVideoAdapter.onLoad rejects an empty
                // placement array before reaching this point.
                MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).loadAd(vendorConfig.getPlacementId()[0], builder.build());
            }
        });
    }

    protected void doShowAd(String slotOrNwName, IAcbSingleInstanceAd ad) {
        // If no ad is loaded, the call returns without showing anything and without firing a
        // callback.
        if (MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).isLoaded()) {
            MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).show();
        }
    }

    protected void doReleaseAd(String slotOrNwName, IAcbSingleInstanceAd ad) {
        // Destroys the shared SDK instance, whichever ad object is passed in.
        MobileAds.getRewardedVideoAdInstance(AcbApplicationHelper.getContext()).destroy(AcbApplicationHelper.getContext());
    }

    protected void doCancelAdapter(String slotOrNwName, IAcbSingleInstanceAdapter adapter) {
    }

    /**
     * The outer null check skips the lock once the manager exists. The inner check stops two
     * racing threads from each creating one.
     */
    static AcbAdmobRewardManager getInstance() {
        if (manager == null) {
            synchronized (AcbAdmobRewardManager.class) {
                if (manager == null) {
                    manager = new AcbAdmobRewardManager();
                }
            }
        }
        return manager;
    }
}
