package net.vallara.ads.adadapter.IronsourceInterstitialAdapter;

import android.app.Application;

/**
 * ironSource interstitial adapter, only initialised by AcbAdAdapterManager. The vendor's SDK is not in this
 * build, so, as the other adapters do without their SDK, the callback runs at once.
 */
public class IronsourceInterstitialAdapter {
    /**
     * A null callback is skipped; any other runs on the caller's thread before returning.
     */
    public static void initializeSDK(Application application, Runnable initCallback) {
        if (initCallback != null) {
            initCallback.run();
        }
    }
}
