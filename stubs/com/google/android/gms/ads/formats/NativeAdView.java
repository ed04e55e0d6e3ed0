// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads.formats), not the real SDK.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/** Holds a native ad's asset views; setNativeAd makes a tap on any of them the ad's click. */
public abstract class NativeAdView extends FrameLayout {
    private final Map<String, View> assetViews = new HashMap<>();

    NativeAdView(Context context) {
        super(context);
    }

    void setAssetView(String asset, View view) {
        View old = view == null ? assetViews.remove(asset) : assetViews.put(asset, view);
        if (old != null && old != view) {
            old.setOnClickListener(null);
        }
    }

    public void setHeadlineView(View view) {
        setAssetView("headline", view);
    }

    public void setBodyView(View view) {
        setAssetView("body", view);
    }

    public void setCallToActionView(View view) {
        setAssetView("callToAction", view);
    }

    public void setImageView(View view) {
        setAssetView("image", view);
    }

    public void setMediaView(MediaView view) {
        setAssetView("media", view);
    }

    public void setNativeAd(final NativeAd ad) {
        for (View view : assetViews.values()) {
            view.setOnClickListener(v -> ad.click());
        }
    }
}
