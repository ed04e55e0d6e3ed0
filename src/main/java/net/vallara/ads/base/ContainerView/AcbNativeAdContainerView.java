/*
 * Binds a native ad into a caller-supplied content view inside this FrameLayout. Callers first
 * hand over the content view and the individual slot views (title, body, icon, primary media and
 * so on) through the setters, then call fillNativeAd. That call detaches the content view,
 * releases any previously bound ad, picks the clickable slots from the ad's vendor
 * "clickableViews" settings, rebuilds the children, adds a top-left corner badge when the policy
 * asks for it, and registers the ad with the chosen views. hideAdCorner and hideAdReleaseCheck
 * only change flags read during fillNativeAd, so they must be called before it.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbPolicyConfig;
import net.vallara.ads.base.AdEventLogger;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbNativeAdContainerView extends FrameLayout {
    protected View adActionView;
    protected ViewGroup adArrowView;
    protected View adBodyView;
    protected ViewGroup adChoiceView;
    protected ImageView adCornerView;
    protected AcbNativeAdIconView adIconView;
    protected AcbNativeAdPrimaryView adPrimaryView;
    protected View adSubTitleView;
    protected View adTitleView;
    private boolean adCornerEnabled = true;
    protected List<View> clickableViews;
    protected View contentView;
    protected AcbNativeAd nativeAd;
    private boolean releaseCheckEnabled = true;
    
    public AcbNativeAdContainerView(Context context) {
        super(context);
    }
    
    /**
     * The corner ImageView is created once and reused on later fills; fillNativeAd has already
     * removed all children, so re-adding the same instance does not fail with a view that still
     * has a parent.
     */
    private void addAdCorner() {
        if (this.adCornerView == null) {
            this.adCornerView = new ImageView(getContext());
            this.adCornerView.setImageResource(R.drawable.lib_adcorner_lefttop);
        }
        addView(this.adCornerView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // addView gives the child FrameLayout layout params, which is why this cast holds.
        LayoutParams layoutParams = (LayoutParams) this.adCornerView.getLayoutParams();
        layoutParams.gravity = 51;
        this.adCornerView.setLayoutParams(layoutParams);
    }
    
    /**
     * Accepts null, which clears the content view, or a view without a parent. A view that already
     * has a parent is only logged and the previous content view is kept.
     */
    public void addContentView(View view) {
        if (view == null || view.getParent() == null) {
            this.contentView = view;
        } else {
            AcbLog.i("one Container can just one content, and content view shouldn't with parent");
        }
    }
    
    /**
     * Passes false for rewardSdkNative, so a missing content view also logs a show_failed event.
     */
    public void fillNativeAd(AcbNativeAd acbNativeAd) {
        fillNativeAd(acbNativeAd, false);
    }
    
    /**
     * Checks run in order: a released ad throws only when debugging and the release check is on;
     * without a content view the call logs and, unless rewardSdkNative is set, records a
     * show_failed event; only otherwise is the ad bound.
     */
    public void fillNativeAd(AcbNativeAd acbNativeAd, boolean rewardSdkNative) {
        if (AcbLog.isDebugging() && acbNativeAd.isAdReleased() && this.releaseCheckEnabled) {
            throw new AssertionError(acbNativeAd.getVendor().name() + " has released", acbNativeAd.getLocationThrowable());
        } else if (this.contentView == null) {
            AcbLog.i("fill ad need content view");
            if (!rewardSdkNative) {
                AdEventLogger.logEvent("SelmeTra_AppShowAd", "show_failed", "appContentView", acbNativeAd.getVendorConfig(), 1);
            }
        } else {
            // The content view must be detached so it can be wrapped again by the new ad's
            // container view.
            if (this.contentView.getParent() != null && this.contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.contentView.getParent()).removeView(this.contentView);
            }
            // The previous ad is unregistered and its click handlers are cleared from the whole
            // content tree, so old listeners do not stay on the reused views.
            if (this.nativeAd != null) {
                this.nativeAd.unregister();
                removeAllClickListeners(this.contentView);
            }
            this.nativeAd = acbNativeAd;
            List clickableElements = new ArrayList();
            String callToAction = "callToAction";
            String body = "body";
            String subtitle = "subtitle";
            String title = "title";
            String icon = "icon";
            String image = "image";
            // A missing or empty "clickableViews" map falls back to the ad's own default element
            // list.
            if (AcbMapUtils.getMap(this.nativeAd.getVendorConfig().getSpecialConfig(), "clickableViews") == null || AcbMapUtils.getMap(this.nativeAd.getVendorConfig().getSpecialConfig(), "clickableViews").size() <= 0) {
                clickableElements = this.nativeAd.getDefaultClickableElements();
            } else if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), false, "clickableViews", "all")) {
                clickableElements.add(image);
                clickableElements.add(icon);
                clickableElements.add(title);
                clickableElements.add(body);
                clickableElements.add(subtitle);
                clickableElements.add(callToAction);
                clickableElements.add("content");
            } else {
                // Each element defaults to clickable unless its flag is set false. For example, a
                // map holding only title=false yields image, icon, body, subtitle and
                // callToAction.
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", image)) {
                    clickableElements.add(image);
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", icon)) {
                    clickableElements.add(icon);
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", title)) {
                    clickableElements.add(title);
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", body)) {
                    clickableElements.add(body);
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", subtitle)) {
                    clickableElements.add(subtitle);
                }
                if (AcbMapUtils.optBoolean(this.nativeAd.getVendorConfig().getSpecialConfig(), true, "clickableViews", callToAction)) {
                    clickableElements.add(callToAction);
                }
            }
            // The list is rebuilt on every fill in element order; names that are unknown or whose
            // slot view is null are skipped without notice.
            this.clickableViews = new ArrayList<>();
            Iterator it = clickableElements.iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                String content = "content";
                if (!hasNext) {
                    break;
                }
                String element = (String) it.next();
                if (content.equals(element) && this.contentView != null) {
                    this.clickableViews.add(this.contentView);
                } else if (image.equals(element) && this.adPrimaryView != null) {
                    this.clickableViews.add(this.adPrimaryView);
                } else if (title.equals(element) && this.adTitleView != null) {
                    this.clickableViews.add(this.adTitleView);
                } else if (subtitle.equals(element) && this.adSubTitleView != null) {
                    this.clickableViews.add(this.adSubTitleView);
                } else if (body.equals(element) && this.adBodyView != null) {
                    this.clickableViews.add(this.adBodyView);
                } else if (icon.equals(element) && this.adIconView != null) {
                    this.clickableViews.add(this.adIconView);
                } else if (callToAction.equals(element) && this.adActionView != null) {
                    this.clickableViews.add(this.adActionView);
                }
            }
            // This clears the previous ad container and the corner badge before both are added
            // again.
            removeAllViews();
            // Without an explicit policy mode the ad corner follows the ad's own policy requirement.
            if (this.adCornerEnabled && ((this.nativeAd.getVendorConfig().getPolicyConfig() == null || this.nativeAd.getVendorConfig().getPolicyConfig().getAdCornerShowMode() == AcbPolicyConfig.AdCornerMode.POLICY) ? this.nativeAd.needComplyPolicy() : this.nativeAd.getVendorConfig().getPolicyConfig().getAdCornerShowMode() == AcbPolicyConfig.AdCornerMode.ALLSHOW)) {
                addAdCorner();
            }
            // The ad is registered with the clickable views before its container view is added,
            // and rewardSdkNative is passed through.
            this.nativeAd.registerView(this, this.clickableViews, rewardSdkNative);
            ViewGroup.LayoutParams layoutParams = this.contentView.getLayoutParams();
            // The ad's container view, which wraps the content view, takes the content view's own
            // width and height, or WRAP_CONTENT on both axes when it has no layout params.
            addView(this.nativeAd.getAdContainerView(this, getContext(), this.contentView), layoutParams == null ? LayoutParams.WRAP_CONTENT : layoutParams.width, layoutParams == null ? LayoutParams.WRAP_CONTENT : layoutParams.height);
            // The corner was added before the container view, so without this it would be drawn
            // underneath it.
            if (this.adCornerView != null) {
                this.adCornerView.bringToFront();
            }
        }
    }
    
    public View getAdActionView() {
        return this.adActionView;
    }
    
    public ViewGroup getAdArrowView() {
        return this.adArrowView;
    }
    
    public View getAdBodyView() {
        return this.adBodyView;
    }
    
    public ViewGroup getAdChoiceView() {
        return this.adChoiceView;
    }
    
    public View getAdCornerView() {
        return this.adCornerView;
    }
    
    public AcbNativeAdIconView getAdIconView() {
        return this.adIconView;
    }
    
    public AcbNativeAdPrimaryView getAdPrimaryView() {
        return this.adPrimaryView;
    }
    
    public View getAdSubTitleView() {
        return this.adSubTitleView;
    }
    
    public View getAdTitleView() {
        return this.adTitleView;
    }
    
    public View getContentView() {
        return this.contentView;
    }
    
    public void hideAdCorner() {
        this.adCornerEnabled = false;
    }
    
    public void hideAdReleaseCheck() {
        this.releaseCheckEnabled = false;
    }
    
    /**
     * Walks the whole subtree depth-first, dropping each click listener and making each view
     * non-clickable; a null view is ignored.
     */
    public void removeAllClickListeners(View view) {
        if (view != null) {
            view.setOnClickListener(null);
            view.setClickable(false);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    removeAllClickListeners(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
    
    public void setAdActionView(View view) {
        this.adActionView = view;
    }
    
    public void setAdArrowView(ViewGroup viewGroup) {
        this.adArrowView = viewGroup;
    }
    
    public void setAdBodyView(TextView textView) {
        this.adBodyView = textView;
    }
    
    public void setAdChoiceView(ViewGroup viewGroup) {
        this.adChoiceView = viewGroup;
    }
    
    public void setAdIconView(AcbNativeAdIconView acbNativeAdIconView) {
        this.adIconView = acbNativeAdIconView;
    }
    
    public void setAdPrimaryView(AcbNativeAdPrimaryView acbNativeAdPrimaryView) {
        this.adPrimaryView = acbNativeAdPrimaryView;
    }
    
    public void setAdSubTitleView(TextView textView) {
        this.adSubTitleView = textView;
    }
    
    public void setAdTitleView(TextView textView) {
        this.adTitleView = textView;
    }
}
