package net.vallara.ads.adadapter.AdmobNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.HashMap;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Loads one AdMob native ad, app-install or content, per onLoad call through AdMob's AdLoader and
 * hands it to the base class as an AdmobNativeAd.
 */
public class AdmobNativeAdapter extends AcbAdAdapter {

    /**
     * Shared by every adapter instance, so the AdMob SDK is initialized at most once per process
     * once an app id has been found.
     */
    private static boolean sdkInitialized = false;

    /**
     * Set once in the constructor and passed to every ad this adapter loads.
     */
    private AdmobNativeAd.PrimaryViewType primaryViewType;

    /**
     * The ad this adapter loaded last. AdMob reports a click on a native ad to its loader's
     * listener, which passes it on to this ad.
     */
    private AdmobNativeAd admobNativeAd;

    /**
     * One listener per adapter, attached to each loader this adapter builds.
     */
    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            HashMap<String, Object> errorInfo = new HashMap<>();
            errorInfo.put("admobError", "");
            // The raw AdMob code is kept as the message text.
            adsLoadFailed(new AcbError(mapErrorCode(errorCode), "" + errorCode, errorInfo));
        }

        @Override
        public void onAdLeftApplication() {
            AcbLog.i("AdmobNativeAdapter", "onAdLeftApplication(), user click the Ad");
            // As for the interstitial, leaving the app after a tap is counted as the click.
            if (admobNativeAd != null) {
                admobNativeAd.clickAd();
            }
        }
    };

    /**
     * Same table as the AdMob interstitial: the four known AdMob request error codes map to this
     * library's codes, anything else to 1.
     */
    protected int mapErrorCode(int admobErrorCode) {
        switch (admobErrorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_ERROR;
            case AdRequest.ERROR_CODE_NO_FILL:
                return AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL;
        }
        return AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN;
    }

    public AdmobNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
        // Read as the Facebook native adapter reads it; empty or unknown names give ImageView.
        primaryViewType = AdmobNativeAd.PrimaryViewType.fromName((String) vendorConfig.getSpecialConfig().get("primaryViewOption"));
    }

    /**
     * Only checks that the SDK is usable here: the AdMob native loader is on the classpath and the
     * OS is at least Gingerbread. It does not initialize anything.
     */
    public static boolean initSDK(Context context) {
        try {
            Class.forName("com.google.android.gms.ads.AdLoader");
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            AcbLog.i("AdmobNativeAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }
        return true;
    }

    @Override
    protected boolean isAlreadyInit() {
        // Reads the shared flag, so it is true for every instance once any call has initialized
        // the SDK.
        return sdkInitialized;
    }

    /**
     * The callback runs once, whether the SDK is already up, unavailable, or initialized now. When
     * posted, it goes to the handler of the calling thread.
     */
    public static void initializeSDK(final Application context, final Runnable callback) {
        // The callback runs on the caller's thread before this returns.
        if (sdkInitialized || !initSDK(context)) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // Bound to the calling thread's looper, so this must be called on a thread with a Looper,
        // or the constructor throws.
        final Handler handler = new Handler();
        // The app id is read and the SDK initialized on initSdkHandler's thread. The callback is
        // then posted back to the caller's handler.
        initSdkHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String appId = AdConfig.optString("", "adAdapter", "admobnative", "appid");
                    // With no app id configured, sdkInitialized stays false, but the callback
                    // still runs.
                    if (!sdkInitialized && !TextUtils.isEmpty(appId)) {
                        MobileAds.initialize(context.getApplicationContext(), appId);
                        sdkInitialized = true;
                    }
                } catch (Exception e) {

                }
                // Runs once even if MobileAds.initialize throws; sdkInitialized then stays false.
                if (callback != null) {
                    handler.post(callback);
                }
            }
        });
    }

    @Override
    public void onLoad() {
        // The first placement id is the AdMob ad unit id.
        if (vendorConfig.getPlacementId().length <= 0) {
            AcbLog.e("Admob Native Adapter onLoad() must have plamentId");
            // Reported through the normal failure path, so the caller gets a result even without a
            // request.
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
            return;
        }
        // The loader is built and started on the main looper, as for the AdMob interstitial.
        new Handler(AcbApplicationHelper.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first placement id is used; any further ids are ignored.
                    AdLoader adLoader = new AdLoader.Builder(context, vendorConfig.getPlacementId()[0])
                            .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                                @Override
                                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                                    // Exactly one of the content ad and the app-install ad is
                                    // non-null: content comes second, app-install third.
                                    onNativeAdLoaded(new AdmobNativeAd(vendorConfig, null, appInstallAd, primaryViewType));
                                }
                            })
                            .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                                @Override
                                public void onContentAdLoaded(NativeContentAd contentAd) {
                                    onNativeAdLoaded(new AdmobNativeAd(vendorConfig, contentAd, null, primaryViewType));
                                }
                            })
                            .withAdListener(adListener)
                            .build();

                    AdRequest.Builder builder = new AdRequest.Builder();
                    // A content URL is set only when one is configured.
                    if (!TextUtils.isEmpty(vendorConfig.getContentUrl())) {
                        builder.setContentUrl(vendorConfig.getContentUrl());
                    }
                    adLoader.loadAd(builder.build());
                } catch (Throwable e) {
                    adsLoadFailed(new AcbError(AcbNativeAd.UNEXPECT_REASON, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                }
            }
        });
    }

    private void onNativeAdLoaded(AdmobNativeAd nativeAd) {
        AcbLog.i("AdmobNativeAdapter", "onNativeAdLoaded(), Load Success, Admob!");
        // Replaced on every load, so a later click goes to the newest ad.
        admobNativeAd = nativeAd;
        ArrayList nativeAds = new ArrayList<>();
        nativeAds.add(nativeAd);
        adsLoadFinished(nativeAds);
    }

    @Override
    public void updateVendor() {
        // The same values as the Facebook native adapter: 3600, 100, 5 and 30.
        vendorConfig.updateAdapterConfig(3600, 100, 5, 30);
    }
}
