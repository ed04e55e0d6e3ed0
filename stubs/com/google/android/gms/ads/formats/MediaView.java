// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads.formats), not the real SDK.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

/** Where a native ad's media would play; stand-in ads have none, so it stays empty. */
public final class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
