package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;

/**
 * Describes an interstitial's outer layout by resource IDs. Only the layout and container IDs are
 * required; title, subtitle and close IDs stay 0 until set, and setters return this so they can be
 * chained.
 */
public class AcbInterstitialLayout {

    /** The Resource ID of the close button view. */
    @IdRes
    private int interstitialCloseId;

    /** The Resource ID of the title view. */
    @IdRes
    private int interstitialTitleId;

    /** The Resource ID of the subtitle view. */
    @IdRes
    private int interstitialSubtitleId;

    /** The Layout of the interstitial. Including all the views below: */
    @LayoutRes
    private int layoutId;

    /** The ViewGroup holding the content view which is inflated with AcbContentLayout */
    @IdRes
    private int containerId;

    public AcbInterstitialLayout(@LayoutRes int layoutId, @IdRes int containerId) {
        this.layoutId = layoutId;
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getInterstitialCloseId() {
        return interstitialCloseId;
    }

    public int getInterstitialSubtitleId() {
        return interstitialSubtitleId;
    }

    public int getInterstitialTitleId() {
        return interstitialTitleId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public AcbInterstitialLayout setInterstitialCloseId(@IdRes int interstitialCloseId) {
        this.interstitialCloseId = interstitialCloseId;
        return this;
    }

    public AcbInterstitialLayout setInterstitialSubtitleId(@IdRes int interstitialSubtitleId) {
        this.interstitialSubtitleId = interstitialSubtitleId;
        return this;
    }

    public AcbInterstitialLayout setInterstitialTitleId(@IdRes int interstitialTitleId) {
        this.interstitialTitleId = interstitialTitleId;
        return this;
    }
}
