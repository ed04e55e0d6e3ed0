/*
 * Reuses AdmobRewardedVideoAdapter's SDK checks, init and loading under a separate class. Loads
 * and shows still go through AcbAdmobRewardManager and its shared identifier.
 */
package net.vallara.ads.adadapter.AdxRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAdapter;
import net.vallara.ads.base.AcbVendorConfig;

public class AdxRewardedVideoAdapter extends AdmobRewardedVideoAdapter {
    public AdxRewardedVideoAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        return AdmobRewardedVideoAdapter.initSDK(context);
    }

    public static void initializeSDK(Application application, Runnable initCallback) {
        AdmobRewardedVideoAdapter.initializeSDK(application, initCallback);
    }

    protected boolean isAlreadyInit() {
        return super.isAlreadyInit();
    }

    public void updateVendor() {
        // Same values as AdmobRewardedVideoAdapter.updateVendor.
        this.vendorConfig.updateAdapterConfig(1800, -1, -1);
    }
}
