/*
 * Loads one Facebook interstitial per onLoad() call and hands it to the base adapter as a
 * FacebookInterstitialAd. onLoad() creates the SDK ad for the first placement id and starts
 * loading; the listener then reports either a failure or a one-element result list. The pending
 * SDK ad lives in a field that cancel() destroys, and that field is cleared once the ad is handed
 * off, so ownership passes to the wrapper.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.HashMap;

import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class FacebookInterstitialAdapter extends AcbInterstitialAdapter {

    private InterstitialAd interstitialAd;

    public FacebookInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
        // Runs every time an adapter is constructed, and passes the application context rather
        // than the given one.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onError(final Ad ad, final AdError error) {
            HashMap<String, Object> extraError = new HashMap<String, Object>();
            extraError.put("facebookError", error);
            // Every SDK error maps to the unknown-reason code; the raw SDK error travels in the
            // extra map under "facebookError".
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN, "load facebook interstitial loadad Exception ", extraError));
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (AcbLog.isDebugging()) {
                AcbLog.i("FacebookInterstitialAdapter", "onAdLoaded(), ad = " + ad);
            }
            if (ad == null) {
                AcbLog.i("FacebookInterstitialAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
                adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL, "Facebook ad is null"));
                return;
            }

            AcbLog.i("FacebookInterstitialAdapter", "onAdLoaded(), Load Success, Facebook!");
            // The wrapper takes this same SDK object and installs its own listener on it, so this
            // listener gets no further callbacks for that ad.
            FacebookInterstitialAd facebookInterstitialAd = new FacebookInterstitialAd(vendorConfig, interstitialAd);
            ArrayList interstitialAds = new ArrayList<>();
            interstitialAds.add(facebookInterstitialAd);

            // Cleared before success is reported, so a later cancel() does not destroy an ad the
            // wrapper now owns.
            interstitialAd = null;
            adsLoadFinished(interstitialAds);
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {

        }
    };

    @Override
    public void onLoad() {
        // Without a placement id no SDK ad is created and the load fails at once with the
        // ids-not-set reason.
        if (vendorConfig.getPlacementId().length <= 0) {
            AcbLog.e("Facebook Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
            return;
        }

        interstitialAd = new InterstitialAd(context, vendorConfig.getPlacementId()[0]);
        interstitialAd.setAdListener(adListener);

        try {
            interstitialAd.loadAd();
        } catch (Exception | Error e) {
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR, "Facebook loadAd Exception"));
        }
    }

    @Override
    public void updateVendor() {
        // Passes the same fixed values to the vendor config on every call.
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    /**
     * Only a version gate: it does no SDK setup, returns false below API 15 and true on any level
     * from 15 up.
     */
    @SuppressLint("NewApi")
	public static boolean initSDK(Context ctx) {
        // Only support api >= 15
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i("FacebookInterstitialAdapter", "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    /**
     * Destroys only an ad that is still loading; after a successful load the field is null and the
     * handed-off ad is left alone.
     */
    public void cancel() {
        super.cancel();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }
}
