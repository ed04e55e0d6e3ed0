package net.vallara.ads.adadapter.YeahmobiNativeAdapter;

import android.app.Application;

/**
 * Yeahmobi native adapter, only initialised by AcbAdAdapterManager. The vendor's SDK is not in this
 * build, so, as the other adapters do without their SDK, the callback runs at once.
 */
public class YeahmobiNativeAdapter {
    /**
     * The callback runs on the caller's thread before this returns; a null callback is skipped.
     */
    public static void initializeSDK(Application application, Runnable initCallback) {
        if (initCallback != null) {
            initCallback.run();
        }
    }
}
