// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads.formats), not the real SDK.
package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * A loaded native ad. Its texts are made from the ad unit id; its icon and image are the URLs a
 * test set through MobileAds.setNativeAdImages (none by default); it has no video.
 * Clicks on the views a NativeAdView binds go to the AdLoader's listener until destroy().
 */
public abstract class NativeAd {
    private final String adUnitId;
    private final VideoController videoController = new VideoController();
    private AdListener adListener;
    private final Image icon = image(MobileAds.nativeIconUrl());
    private final Image image = image(MobileAds.nativeImageUrl());

    NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    private static Image image(final String url) {
        return url == null ? null : new Image() {
            @Override
            public Uri getUri() {
                return Uri.parse(url);
            }
        };
    }

    Image icon() {
        return icon;
    }

    public CharSequence getHeadline() {
        return adUnitId + " headline";
    }

    public CharSequence getBody() {
        return adUnitId + " body";
    }

    public CharSequence getCallToAction() {
        return adUnitId + " action";
    }

    public List<Image> getImages() {
        return image == null ? Collections.<Image>emptyList() : Collections.singletonList(image);
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void destroy() {
        adListener = null;
    }

    /**
     * Only the listener is told; no page or store opens, as it does with the real SDK.
     */
    void click() {
        if (adListener != null) {
            adListener.onAdLeftApplication();
        }
    }

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
