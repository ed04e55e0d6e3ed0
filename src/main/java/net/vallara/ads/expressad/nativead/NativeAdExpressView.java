/*
 * Wraps a native ad as an express ad whose view is built once and cached in containerView. The
 * view comes from a remote theme for the placement, a bundled default layout, or a caller-supplied
 * AcbContentLayout; each path fills a ViewHolder that bindViews wires into the container before
 * filling in the ad data. Target sizes and bitmap config only affect image views if set before the
 * view is built. Once built, startFlashBubble can loop an animation on the action button until
 * doRelease stops it.
 */
package net.vallara.ads.expressad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbExpressVendorConfig;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.json2view.AcbDynamicViewId;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.expressad.remotetheme.NativeAdThemeManager;

public class NativeAdExpressView extends AcbExpressAd {

    /**
     * The wrapped ad; its clicks are reported as express ad clicks, and it is released together
     * with this wrapper.
     */
    private final AcbNativeAd nativeAd;

    public NativeAdExpressView(AcbNativeAd nativeAd) {
        super(nativeAd.getVendorConfig());
        this.nativeAd = nativeAd;
        nativeAd.setNativeClickListener(new AcbNativeAd.AcbNativeClickListener() {
            @Override
            public void onAdClick(AcbAd ad) {
                onExpressAdClicked();
            }
        });
    }

    // 当前ViewHolder支持的FunctionID
    public static class ViewHolder {
        @AcbDynamicViewId(id = "title")
        public View titleView;

        @AcbDynamicViewId(id = "icon")
        public View iconView;

        @AcbDynamicViewId(id = "primary")
        public View primaryView;

        @AcbDynamicViewId(id = "subtitle")
        public View subtitleView;

        @AcbDynamicViewId(id = "body")
        public View bodyView;

        /**
         * Carries no theme id, so only createViewFromLayout sets it; when set, bindViews uses it
         * instead of the subtitle and body views.
         */
        public View descriptionView;

        @AcbDynamicViewId(id = "action")
        public View actionView;

        @AcbDynamicViewId(id = "choice")
        public View choiceView;
    }

    /**
     * Cached result of the first successful build; both build methods return it unchanged once it
     * exists.
     */
    private AcbNativeAdContainerView containerView;
    /**
     * Zero or negative values mean no target size is requested for that image view.
     */
    private int iconHeight = 0, iconWidth = 0;
    private int primaryHeight = 0, primaryWidth = 0;
    /**
     * Null skips setting a bitmap config on the icon and primary views.
     */
    private Bitmap.Config bitmapConfig;

    /**
     * Tries the remote theme only when the placement has a name, falls back to the bundled layout,
     * and returns null when neither gives a view with a ViewHolder tag.
     */
    private AcbNativeAdContainerView createContainerView(Context context, String theme, AcbNativeAd nativeAd) {
        AcbNativeAdContainerView containerView = new AcbNativeAdContainerView(context);
        View themeView = null;
        String placementName = getVendorConfig().getPlacementName();
        if (!TextUtils.isEmpty(placementName)) {
            long getThemeViewStartTime = System.currentTimeMillis();
            // The theme view is read back below through its tag, which must hold the ViewHolder.
            themeView = NativeAdThemeManager.getInstance().inflateThemeView(context, placementName, theme, containerView, ViewHolder.class);
            if (AcbLog.isEnabled()) {
                AcbLog.d(NativeAdExpressView.this.getClass().getName(), "getNativeAdThemeView cost time : " + (System.currentTimeMillis() - getThemeViewStartTime) + "ms");
            }
        }
        if (themeView == null) {
            AcbLog.d(this.getClass().getName(), "getNativeAdThemeView null, try default view");
            // The default layout fills the holder by resource ids and tags itself, so it reaches
            // the same tag check as a theme view.
            themeView = LayoutInflater.from(context).inflate(R.layout.acb_expressad_native_layout, this.containerView, false);
            if (themeView != null) {
                ViewHolder holder = new ViewHolder();
                holder.iconView = themeView.findViewById(R.id.ad_icon);
                holder.titleView = themeView.findViewById(R.id.ad_title);
                holder.subtitleView = themeView.findViewById(R.id.ad_subtitle);
                holder.actionView = themeView.findViewById(R.id.ad_call_to_action);
                holder.primaryView = themeView.findViewById(R.id.ad_cover_img);
                holder.choiceView = themeView.findViewById(R.id.ad_conner);
                themeView.setTag(holder);
            }
        }
        if (themeView == null) {
            return null;
        }
        // A view without a holder cannot be bound, so creation fails instead of showing an
        // unfilled ad.
        ViewHolder viewHolder = (ViewHolder) themeView.getTag();
        if (viewHolder == null) {
            AcbLog.d(this.getClass().getName(), "viewHolder == null");
            return null;
        }
        bindViews(containerView, themeView, viewHolder, nativeAd);
        return containerView;
    }

    /**
     * Registers each present view with its ad slot, sizes the container from the content's height
     * rule, and calls fillNativeAd last so the data reaches every slot registered above.
     */
    private void bindViews(AcbNativeAdContainerView containerView, View rootView, ViewHolder rootViewHolder, AcbNativeAd nativeAd) {
        ViewGroup.LayoutParams viewParams = rootView.getLayoutParams();
        ViewGroup.LayoutParams params;
        // Content with match_parent height makes the container fill its parent; a wrap_content or
        // fixed-height layout, or one with no params, makes it wrap.
        if (viewParams != null && viewParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        containerView.setLayoutParams(params);
        containerView.addContentView(rootView);

        // Title
        View titleView = rootViewHolder.titleView;
        if (titleView != null && titleView instanceof TextView) {
            containerView.setAdTitleView((TextView) titleView);
        }

        // description || subtitle || body
        View subtitleView = rootViewHolder.descriptionView;
        if (subtitleView != null && subtitleView instanceof TextView) {
            // A subtitle made only of spaces counts as missing, so the view shows the body text
            // instead.
            if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                containerView.setAdBodyView((TextView) subtitleView);
            } else {
                containerView.setAdSubTitleView((TextView) subtitleView);
            }
        } else {
            // Without a description view, body and subtitle can both be bound, each to its own
            // view.
            subtitleView = rootViewHolder.bodyView;
            if (subtitleView != null && subtitleView instanceof TextView) {
                containerView.setAdBodyView((TextView) subtitleView);
            }
            subtitleView = rootViewHolder.subtitleView;
            if (subtitleView != null && subtitleView instanceof TextView) {
                if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
                    containerView.setAdBodyView((TextView) subtitleView);
                } else {
                    containerView.setAdSubTitleView((TextView) subtitleView);
                }
            }
        }

        // Call to action
        View actionView = rootViewHolder.actionView;
        if (actionView != null) {
            containerView.setAdActionView(actionView);
        }

        // ChoiceView
        View choiceView = rootViewHolder.choiceView;
        if (choiceView != null && choiceView instanceof ViewGroup) {
            containerView.setAdChoiceView((ViewGroup) choiceView);
        }

        // Icon
        View iconView = rootViewHolder.iconView;
        // With no icon URL the icon view is hidden rather than left empty.
        if (TextUtils.isEmpty(nativeAd.getIconUrl())) {
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
        } else {
            // 有值，且Theme中有此字段
            if (iconView != null && (iconView instanceof AcbNativeAdIconView)) {
                // Both dimensions must be positive to request a size, so a call such as
                // setTargetSizes(0, 48, ...) leaves the icon unsized.
                if (iconHeight > 0 && iconWidth > 0) {
                    ((AcbNativeAdIconView) iconView).setTargetSizePX(iconWidth, iconHeight);
                }
                if (bitmapConfig != null) {
                    ((AcbNativeAdIconView) iconView).setBitmapConfig(bitmapConfig);
                }
                containerView.setAdIconView((AcbNativeAdIconView) iconView);
            }
        }

        // Primary
        View primaryView = rootViewHolder.primaryView;
        // The primary view is bound whenever present; unlike the icon it is not hidden based on
        // the ad's data.
        if (primaryView != null && (primaryView instanceof AcbNativeAdPrimaryView)) {
            if (primaryWidth > 0 && primaryHeight > 0) {
                ((AcbNativeAdPrimaryView) primaryView).setTargetSizePX(primaryWidth, primaryHeight);
            }
            if (bitmapConfig != null) {
                ((AcbNativeAdPrimaryView) primaryView).setBitmapConfig(bitmapConfig);
            }
            containerView.setAdPrimaryView((AcbNativeAdPrimaryView) primaryView);
        }

        // Only an action view of the flash bubble type is kept; without it startFlashBubble
        // returns at once.
        if (containerView.getAdActionView() != null && containerView.getAdActionView() instanceof FlashBubbleTextView) {
            flashBubbleView = (FlashBubbleTextView) containerView.getAdActionView();
        }
        containerView.fillNativeAd(nativeAd);
    }

    /**
     * The theme matters only on first creation; later calls with another theme get the cached
     * view.
     */
    public View getOrCreateAdView(Context context, String theme) {
        if (containerView == null) {
            if (nativeAd == null) {
                AcbLog.d(this.getClass().getName(), "nativeAd is null");
                return null;
            }
            containerView = createContainerView(context, theme, nativeAd);
            if (containerView == null) {
                AcbLog.d(this.getClass().getName(), "createContainerView return null");
                return null;
            }
        }
        return containerView;
    }

    /**
     * Builds from caller-given layout and ids, but if a view already exists from either path it is
     * returned and the layout is ignored.
     */
    public View createViewFromLayout(Context context, AcbContentLayout layout) {
        if (containerView == null) {
            if (nativeAd == null) {
                AcbLog.d(this.getClass().getName(), "nativeAd is null");
                return null;
            }
            AcbNativeAdContainerView containerView = new AcbNativeAdContainerView(context);
            View contentView = LayoutInflater.from(context).inflate(layout.getLayoutId(), containerView, false);
            if (contentView == null) {
                AcbLog.d(this.getClass().getName(), "create contentView fail");
                return null;
            }

            ViewHolder holder = new ViewHolder();
            // An id missing from the layout makes findViewById return null, leaving that slot
            // unbound.
            holder.actionView = contentView.findViewById(layout.getActionId());
            holder.descriptionView = contentView.findViewById(layout.getDescriptionId());
            holder.iconView = contentView.findViewById(layout.getIconId());
            holder.primaryView = contentView.findViewById(layout.getPrimaryId());
            holder.titleView = contentView.findViewById(layout.getTitleId());
            holder.choiceView = contentView.findViewById(layout.getChoiceId());
            bindViews(containerView, contentView, holder, nativeAd);
            this.containerView = containerView;
            return this.containerView;
        }
        return containerView;
    }

    /**
     * Read only inside bindViews, so calls made after the view is built have no effect on it.
     */
    public void setTargetSizes(int iconWidth, int iconHeight, int primaryWidth, int primaryHeight) {
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.primaryWidth = primaryWidth;
        this.primaryHeight = primaryHeight;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    @Override
    public View getExpressAdView(Context context) {
        // Builds through the theme lookup path without naming a theme.
        return getOrCreateAdView(context, "");
    }

    /**
     * Counts finished animation cycles, checked against the configured limit.
     */
    private int animationCount;
    private FlashBubbleTextView flashBubbleView;
    /**
     * Set by doRelease; stops any later startFlashBubble call from starting the animation.
     */
    private boolean released;
    private Handler handler;
    private Runnable animationRunnable;

    /**
     * Plays the action button animation once, then after each end reschedules it with the
     * configured interval until the count limit is reached or the ad is released.
     */
    public void startFlashBubble() {
        if (released) {
            return;
        }
        if (flashBubbleView == null) {
            return;
        }
        final AcbExpressVendorConfig.FlashBubbleConfig flashBubbleConfig = ((AcbExpressVendorConfig) getVendorConfig()).getFlashBubbleConfig();
        if (flashBubbleConfig.isEnable()) {
            flashBubbleView.setNeedBubble(flashBubbleConfig.getNeedBubble());
            flashBubbleView.startAnimation();
            // A no-argument Handler binds to the calling thread's looper, so this must run on a
            // looper thread such as the main thread.
            handler = new Handler();
            animationRunnable = new Runnable() {
                @Override
                public void run() {
                    flashBubbleView.startAnimation();
                }
            };
            flashBubbleView.setAnimationStateListener(new FlashBubbleTextView.AnimationStateListener() {

                @Override
                public void onAnimationEnd() {
                    // A negative count repeats without limit; with a count of 3, the first and
                    // second ends reschedule and the third stops, giving three plays in total.
                    if (flashBubbleConfig.getAnimationCount() < 0 || ++animationCount < flashBubbleConfig.getAnimationCount()) {
                        // doRelease clears the handler, so an animation that ends after release is
                        // not rescheduled.
                        if (handler != null) {
                            handler.postDelayed(animationRunnable, flashBubbleConfig.getAnimationInterval());
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        released = true;
        if (handler != null) {
            handler.removeCallbacks(animationRunnable);
            handler = null;
        }
    }

    @Override
    public void release() {
        // The wrapped ad is released first, then the base release runs, which leads to doRelease
        // stopping the animation.
        if (nativeAd != null) {
            nativeAd.release();
        }
        super.release();
    }
}
