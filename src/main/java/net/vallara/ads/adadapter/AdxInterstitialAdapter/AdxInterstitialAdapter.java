/*
 * Reuses all of AdmobInterstitialAdapter's SDK checks, init and loading under a separate class.
 * The only change is that updateVendor applies its own fixed config values.
 */
package net.vallara.ads.adadapter.AdxInterstitialAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.AdmobInterstitialAdapter.AdmobInterstitialAdapter;
import net.vallara.ads.base.AcbVendorConfig;

public class AdxInterstitialAdapter extends AdmobInterstitialAdapter {
    public AdxInterstitialAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    public static boolean initSDK(Context context) {
        return AdmobInterstitialAdapter.initSDK(context);
    }

    public static void initializeSDK(Application application, Runnable initCallback) {
        AdmobInterstitialAdapter.initializeSDK(application, initCallback);
    }

    protected boolean isAlreadyInit() {
        return super.isAlreadyInit();
    }

    public void updateVendor() {
        // These values differ from the parent's.
        this.vendorConfig.updateAdapterConfig(3600, 100, 5);
    }
}
