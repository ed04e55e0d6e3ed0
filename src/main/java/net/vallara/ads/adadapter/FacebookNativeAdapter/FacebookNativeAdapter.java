/*
 * Loads one Facebook native ad per onLoad() call and hands it to the base adapter as a
 * FacebookNativeAd. The constructor fixes the primary-view option from the vendor config's special
 * settings. onLoad() builds the SDK ad for the first placement id, attaches a listener, may
 * register a debug test device, and starts the load with media cache flags taken from the
 * pre-cache settings. The pending SDK ad stays in a field that cancel() destroys until a
 * successful load hands it off.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class FacebookNativeAdapter extends AcbAdAdapter {
    /**
     * The constructor always replaces this initial value.
     */
    private String primaryViewOption = "IMAGEVIEW";
    private String logTag = "AcbLog.FacebookAdapter";

    static public boolean initSDK(Context context) {
        // Below API 15 it logs and returns false; it does no SDK setup itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.e("Failed to Create Ad, The Android version wasn't supported! Facebook support version is 15");
            return false;
        }
        return true;
    }

    public FacebookNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
        // Read from the special-config map under "primaryViewOption"; a missing or empty entry
        // becomes "MEDIAVIEW", and the ad upper-cases the value later.
        primaryViewOption = (String)vendorConfig.getSpecialConfig().get("primaryViewOption");
        if(TextUtils.isEmpty(primaryViewOption)){
            primaryViewOption = "MEDIAVIEW";
        }
        AcbLog.d(primaryViewOption);
    }

    private NativeAd nativeAd;

    public void onLoad() {
        // With no placement id the load fails at once with the ids-not-set reason, and no SDK ad
        // is created.
        if (this.vendorConfig.getPlacementId().length <= 0) {
            AcbLog.e("Facebook Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
            return;
        }

        AcbContext acbContext = new AcbContext(context);
        // Only the first placement id selects the ad; the SDK ad is built with an AcbContext made
        // from the adapter's context.
        nativeAd = new NativeAd(acbContext, vendorConfig.getPlacementId()[0]);
        nativeAd.setAdListener(new AdListener() {

            public void onAdLoaded(Ad ad) {
                if (AcbLog.isDebugging()) {
                    AcbLog.i(logTag, "onAdLoaded(), ad = " + ad);
                }
                if (ad == null) {
                    AcbLog.i(logTag, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                    adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL, "Facebook ad is null"));
                    return;
                }

                AcbLog.i(logTag, "onAdLoaded(), Load Success, Facebook!");
                // The wrapper installs its own listener on this SDK ad, so later clicks and
                // impressions go to it rather than to this listener.
                FacebookNativeAd facebookNativeAd = new FacebookNativeAd(vendorConfig, nativeAd, primaryViewOption);
                ArrayList nativeAds = new ArrayList<>();
                nativeAds.add(facebookNativeAd);

                // Cleared before success is reported, so a later cancel() leaves the handed-off ad
                // alive.
                nativeAd = null;
                adsLoadFinished(nativeAds);
            }

            public void onError(Ad ad, AdError error) {
                HashMap<String, Object> extraError = new HashMap<>();
                extraError.put("facebookError", error);
                // The SDK message is added to the failure text, and the raw error is kept under
                // "facebookError".
                adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN, "Facebook Ad Load Error : " + error.getErrorMessage(), extraError));
            }

            public void onAdClicked(Ad ad) {

            }

            public void onLoggingImpression(Ad ad) {

            }
        });

        // In debug mode the optional second placement id is registered as a test device
        if (AcbLog.isDebugging() && vendorConfig.getPlacementId().length > 1 && !TextUtils.isEmpty(vendorConfig.getPlacementId()[1])) {
            AdSettings.addTestDevice(vendorConfig.getPlacementId()[1]);
        }

        try {
            boolean needCacheImage = vendorConfig.isPreCacheImage();
            boolean needCacheVideo = vendorConfig.isPreCacheVideo();
            AcbLog.d(logTag, "isPreCacheImage" + needCacheImage);
            AcbLog.d(logTag, "isPreCacheVideo" + needCacheVideo);
            // The flags follow the settings: image alone gives {IMAGE}, both give {IMAGE, VIDEO},
            // and neither gives {NONE} rather than an empty set.
            EnumSet<NativeAd.MediaCacheFlag> cacheFlags = EnumSet.noneOf(NativeAd.MediaCacheFlag.class);
            if (needCacheImage || needCacheVideo) {
                if (needCacheImage) {
                    cacheFlags.add(NativeAd.MediaCacheFlag.IMAGE);
                }
                if (needCacheVideo) {
                    cacheFlags.add(NativeAd.MediaCacheFlag.VIDEO);
                }
            } else {
                cacheFlags.add(NativeAd.MediaCacheFlag.NONE);
            }
            nativeAd.loadAd(cacheFlags);
        } catch (Exception e) {
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR, "Facebook loadAd Exception"));
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Destroys only an ad that is still loading; after a handoff the field is null.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public void updateVendor() {
        // Passes fixed values to the vendor config on each call: four here, where the interstitial
        // adapter passes three.
        vendorConfig.updateAdapterConfig(3600, 100, 5, 30);
    }

}
