/*
 * Loads Google Mobile Ads interstitials for one vendor configuration and hands each loaded ad to
 * the base adapter. initializeSDK does process-wide SDK setup on initSdkHandler, using an app id
 * read from AdConfig, and records success in the static sdkInitialized flag that isAlreadyInit
 * reports. onLoad builds and sends the request on the main looper. The shared adListener then
 * either wraps the loaded InterstitialAd in an AdmobInterstitialAd and passes it to
 * adsLoadFinished, or turns the SDK error code into an AcbError for adsLoadFailed.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;

import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class AdmobInterstitialAdapter extends AcbInterstitialAdapter {

    /**
     * Holds the ad only between onLoad and onAdLoaded, after which the wrapper owns it.
     */
    protected InterstitialAd interstitialAd;

    /**
     * Static, so one successful initialization covers every adapter instance in the process; it is
     * set only after MobileAds.initialize returns for a non-empty app id.
     */
    private static boolean sdkInitialized = false;

    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            AcbLog.i("AdmobInterstitialAdapter", "onAdLoaded()");
            // The wrapper's constructor installs its own listener on this ad, so this listener
            // receives no further callbacks for it.
            AdmobInterstitialAd admobInterstitialAd = new AdmobInterstitialAd(vendorConfig, interstitialAd);
            ArrayList interstitialAds = new ArrayList<>();
            interstitialAds.add(admobInterstitialAd);
            // Cleared before the hand-off so the adapter keeps no reference to an ad the wrapper
            // now releases.
            interstitialAd = null;
            adsLoadFinished(interstitialAds);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            HashMap<String, Object> errorInfo = new HashMap<>();
            errorInfo.put("admobError", "");
            // The message is the raw code as text; for example, code 3 gives the message "3" and
            // the reason that mapErrorCode picks for it.
            adsLoadFailed(new AcbError(mapErrorCode(errorCode), "" + errorCode, errorInfo));

        }
    };

    /**
     * Maps the four known AdRequest error codes to AcbNativeAd failure reasons; any other code
     * falls through to the unknown reason.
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

    public AdmobInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    /**
     * Only checks whether the SDK can be used: it returns false when the InterstitialAd class is
     * missing from the classpath or the device is below GINGERBREAD. It initializes nothing and
     * does not read the context.
     */
    public static boolean initSDK(Context context) {
        try {
            // check if admob jar exist
            Class.forName("com.google.android.gms.ads.InterstitialAd");
        } catch (ClassNotFoundException e) {
            return false;
        }
        // check Admob SDK Support
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            AcbLog.i("AdmobInterstitialAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }
        return true;
    }

    @Override
    protected boolean isAlreadyInit() {
        return sdkInitialized;
    }

    /**
     * The callback runs at once on the caller's thread when the SDK is already initialized or
     * unusable; otherwise it is posted back after the background work. The calling thread must
     * have a Looper, because new Handler() binds to the current thread's looper.
     */
    public static void initializeSDK(final Application context, final Runnable callback) {
        if (sdkInitialized) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        if (!initSDK(context)) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // Captured before posting so the callback returns to the caller's thread, not the
        // initialization thread.
        final Handler handler = new Handler();
        initSdkHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because another call may have queued and completed initialization
                // first.
                if (sdkInitialized) {
                    if (callback != null) {
                        handler.post(callback);
                    }
                    return;
                }

                try {
                    // Defaults to empty. A missing app id skips initialization and leaves the flag
                    // false, but the callback still runs, so a later call will try again.
                    String appId = AdConfig.optString("", "adAdapter", "admobinterstitial", "appid");
                    if (!TextUtils.isEmpty(appId)) {
                        AcbLog.d(AdmobInterstitialAdapter.class.getName(), "MobileAds initialize");

                        long start = System.currentTimeMillis();
                        MobileAds.initialize(context.getApplicationContext(), appId);
                        AcbLog.d(AdmobInterstitialAdapter.class.getName(), "initialize use time:" + (System.currentTimeMillis() - start));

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
        // An empty placement array fails at once; when there are several ids, only the first is
        // used.
        if (vendorConfig.getPlacementId().length <= 0) {
            AcbLog.e("Admob Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
            return;
        }
        // The ad is created and loaded on the main looper. Any Throwable raised there is reported
        // as an unexpected load failure with its stack trace.
        new Handler(AcbApplicationHelper.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
                    interstitialAd.setAdUnitId(vendorConfig.getPlacementId()[0]);
                    interstitialAd.setAdListener(adListener);
                    AcbLog.i("AdmobInterstitialAdapter", "onLoad(), Start Load AdmobInterstitialAd, interstitialAd = " + interstitialAd);

                    AdRequest.Builder builder = new AdRequest.Builder();
                    // The content URL is added only when it is non-empty.
                    if (!TextUtils.isEmpty(vendorConfig.getContentUrl())) {
                        builder.setContentUrl(vendorConfig.getContentUrl());
                    }
                    AdRequest adRequest = builder.build();

                    interstitialAd.loadAd(adRequest);
                } catch (Throwable e) {
                    adsLoadFailed(new AcbError(AcbNativeAd.UNEXPECT_REASON, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                }
            }
        });
    }

    @Override
    public void updateVendor() {
        // Applies the same fixed adapter settings on every vendor update.
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }
}
