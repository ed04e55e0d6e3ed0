/*
 * Loads one Facebook rewarded video for the shared adapter framework and hands it off as a
 * FacebookRewardAd. onLoad builds the SDK ad from the first placement ID, attaches the listener
 * and starts the load. The listener turns SDK errors and null results into failures, and turns a
 * loaded ad into a one-item result list. On success the field is cleared, so the wrapper takes
 * ownership and a later cancel does not destroy the ad now in use. initSDK is the static check the
 * framework calls by reflection before it constructs the adapter.
 */
package net.vallara.ads.adadapter.FacebookRewardedVideoAdapter;

import android.content.Context;
import android.os.Build;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbRewardAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class FacebookRewardedVideoAdapter extends AcbRewardAdapter {
    private RewardedVideoAd rewardedVideoAd;

    /**
     * Only onError and onAdLoaded matter while loading; display events go to the wrapper once it
     * takes over the SDK listener.
     */
    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
        @Override
        public void onLoggingImpression(Ad ad) {
        }

        @Override
        public void onRewardedVideoCompleted() {

        }

        @Override
        public void onRewardedVideoClosed() {
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            AcbLog.d("FacebookRewardAdapter", adError.getErrorMessage());
            HashMap<String, Object> extraInfo = new HashMap<>();
            // The raw SDK error is kept in the error's extra info under "facebookError", beside
            // the generic reason code.
            extraInfo.put("facebookError", adError);
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN, "load facebook reward ad Exception ", extraInfo));
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (AcbLog.isDebugging()) {
                AcbLog.i("FacebookRewardAdapter", "onAdLoaded(), ad = " + ad);
            }
            if (ad == null) {
                AcbLog.i("FacebookRewardAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
                adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NO_FILL, "Facebook ad is null"));
                return;
            }

            AcbLog.i("FacebookRewardAdapter", "onAdLoaded(), Load Success, Facebook!");
            FacebookRewardAd rewardAd = new FacebookRewardAd(vendorConfig, rewardedVideoAd);
            List<AcbAd> ads = new ArrayList<>();
            ads.add(rewardAd);
            // Clearing the field hands the SDK ad to the wrapper, so cancel() below then finds
            // nothing to destroy.
            rewardedVideoAd = null;
            adsLoadFinished(ads);
        }

        @Override
        public void onAdClicked(Ad ad) {
        }
    };

    public FacebookRewardedVideoAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    public static boolean initSDK(Context context) {
        try {
            // Touching both class literals forces the SDK classes to load; if the SDK is not on
            // the classpath this throws an Error such as NoClassDefFoundError, which becomes
            // false.
            RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        } catch (Error e) {
            return false;
        }

        // Devices below API level 15 are refused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i("FacebookRewardAdapter", "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    @Override
    public void cancel() {
        AcbLog.d("FacebookRewardAdapter", "facebook reward adapter cancelled");
        // Removing the listener keeps a late SDK callback from reporting a result after cancel; the
        // ad still loading is destroyed.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.setAdListener(null);
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }

        super.cancel();
    }

    @Override
    public void onLoad() {
        // Index 0 of the placement array is the placement ID; an empty array fails the load at
        // once.
        if (vendorConfig.getPlacementId().length <= 0) {
            AcbLog.e("FacebookRewardAdapter", "Facebook reward Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
            return;
        }
        AcbLog.d("FacebookRewardAdapter", "facebook reward adapter on loading");
        rewardedVideoAd = new RewardedVideoAd(context, vendorConfig.getPlacementId()[0]);
        rewardedVideoAd.setAdListener(adListener);
        // When AcbLog reports debugging, a second array entry, if present, is registered as an SDK
        // test device.
        if (AcbLog.isDebugging() && vendorConfig.getPlacementId().length > 1) {
            AdSettings.addTestDevice(vendorConfig.getPlacementId()[1]);
        }
        try {
            rewardedVideoAd.loadAd();
        } catch (Exception | Error e) {
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_INTERNAL_ERROR, "Facebook loadAd Exception"));
            return;
        }
    }

    @Override
    public void updateVendor() {
        // Runs from the base constructor, before this class's field initializers, so it may use
        // only vendorConfig, which the base constructor has already set.
        vendorConfig.updateAdapterConfig(60 * 60, 2, 1);
    }
}
