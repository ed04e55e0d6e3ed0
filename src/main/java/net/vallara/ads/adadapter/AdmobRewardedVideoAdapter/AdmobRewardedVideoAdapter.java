/*
 * Serves as the rewarded-video adapter that the ad framework creates. Static initSDK checks
 * whether the AdMob classes can be loaded, and initializeSDK starts the shared manager's init only
 * when that check passes. onLoad checks the vendor config and hands loading to
 * AcbAdmobRewardManager. The manager reads the config back through getVendorConfig and gets the
 * resulting ad from createAcbAd.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbSingleInstanceAdapterManager;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class AdmobRewardedVideoAdapter extends AcbAdAdapter implements AcbSingleInstanceAdapterManager.IAcbSingleInstanceAdapter {
    private static final String TAG = "AdmobRewardAdapter";

    public AdmobRewardedVideoAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    /**
     * Touching the two SDK classes throws an Error, such as NoClassDefFoundError, when the AdMob
     * library is not on the classpath. In that case the method returns false instead of crashing.
     */
    public static boolean initSDK(Context context) {
        try {
            RewardedVideoAd.class.getSimpleName();
            RewardedVideoAdListener.class.getSimpleName();
        } catch (Error e) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return true;
        }
        AcbLog.i(TAG, "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
        return false;
    }

    /**
     * When the SDK is unavailable, the callback is still run directly, so callers waiting on init
     * can carry on.
     */
    public static void initializeSDK(Application application, Runnable initCallback) {
        if (initSDK(application)) {
            AcbAdmobRewardManager.getInstance().initSDK(application, initSdkHandler, new Handler(), initCallback);
        } else if (initCallback != null) {
            initCallback.run();
        }
    }

    protected boolean isAlreadyInit() {
        return AcbAdmobRewardManager.getInstance().isSDKAlreadyInit();
    }

    public void updateVendor() {
        // Applies fixed config values, the same ones AdxRewardedVideoAdapter uses.
        this.vendorConfig.updateAdapterConfig(1800, -1, -1);
    }

    public void onLoad() {
        // An empty placement array fails the load right away. Without this check, the manager's
        // index 0 lookup would throw.
        if (this.vendorConfig.getPlacementId().length <= 0) {
            AcbLog.e("Admob reward Adapter onLoad() must have plamentId");
            adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_IDS_NOT_SET, "App id not set"));
            return;
        }
        AcbAdmobRewardManager.getInstance().loadAdapter(AcbAdmobRewardManager.identifier, this);
    }

    /**
     * Exposed so AcbAdmobRewardManager.doLoadAdapter can read the content URL and placement ids.
     */
    protected AcbVendorConfig getVendorConfig() {
        return this.vendorConfig;
    }

    public void cancel() {
        super.cancel();
        AcbLog.d(TAG, "Admob reward adapter cancelled");
        AcbAdmobRewardManager.getInstance().cancelAdapter(AcbAdmobRewardManager.identifier, this);
    }

    /**
     * Each call creates a new ad object, but all of them drive the one shared SDK instance.
     */
    public AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd createAcbAd(AcbVendorConfig vendorConfig) {
        return new AcbAdmobRewardedVideoAd(vendorConfig);
    }
}
