// Stand-in of Facebook Audience Network (com.facebook.ads), not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * A native ad. Once loaded, its texts are made from the placement id and its icon and cover image
 * are the URLs a test set through AdSettings.setNativeAdImages (none by default). After
 * registerViewForInteraction, a tap on a registered view is the ad's click, and the impression is
 * logged when the ad view is attached to a window.
 */
public class NativeAd implements Ad {
    public enum MediaCacheFlag {
        NONE, IMAGE, VIDEO
    }

    public abstract static class Image {
        public abstract String getUrl();
    }

    private final String placementId;
    private final List<View> registeredViews = new ArrayList<>();
    private AdListener listener;
    private boolean loaded;
    private final Image icon = image(AdSettings.nativeIconUrl());
    private final Image coverImage = image(AdSettings.nativeCoverUrl());

    /**
     * The context is unused here, though the real SDK needs it to load the ad.
     */
    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags) {
        final AdError error = AdSettings.errorForLoad(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = error == null;
            if (listener == null) {
                return;
            }
            if (loaded) {
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, error);
            }
        });
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(this);
                }
            });
            registeredViews.add(clickable);
        }
        view.post(() -> {
            if (listener != null && !registeredViews.isEmpty()) {
                listener.onLoggingImpression(this);
            }
        });
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    public void destroy() {
        unregisterView();
        listener = null;
        loaded = false;
    }

    private static Image image(final String url) {
        return url == null ? null : new Image() {
            @Override
            public String getUrl() {
                return url;
            }
        };
    }

    public Image getAdIcon() {
        return loaded ? icon : null;
    }

    public Image getAdCoverImage() {
        return loaded ? coverImage : null;
    }

    /**
     * Built from the placement id here; the real SDK returns the served ad's title.
     */
    public String getAdTitle() {
        return loaded ? placementId + " title" : null;
    }

    public String getAdBody() {
        return loaded ? placementId + " body" : null;
    }

    public String getAdSubtitle() {
        return loaded ? placementId + " subtitle" : null;
    }

    public String getAdCallToAction() {
        return loaded ? placementId + " action" : null;
    }
}
