// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads.formats), not the real SDK.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

/** The view an app-install ad is shown in. */
public final class NativeAppInstallAdView extends NativeAdView {
    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setIconView(View view) {
        setAssetView("icon", view);
    }
}
