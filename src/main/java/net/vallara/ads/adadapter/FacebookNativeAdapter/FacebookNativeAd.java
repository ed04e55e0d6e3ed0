/*
 * Presents a loaded Facebook native ad through the base native-ad class. Text and image URLs come
 * straight from the SDK ad, and layout hooks fill the choices badge, the arrow and the primary
 * media slot. The upper-cased primary-view option chooses between the SDK's MediaView and the base
 * image handling, and it also decides whether the base loader fetches the cover image.
 * onRegister() hands views to the SDK and stamps registerTime. The listener set in the constructor
 * compares that stamp with impression and click times for analytics, but only when the static
 * placementName matches the configured one.
 */
package net.vallara.ads.adadapter.FacebookNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Class to present ACB ad as AFN(Facebook Audience Network) ad.
 */
public class FacebookNativeAd extends AcbNativeAd {
    private NativeAd nativeAd;
    /**
     * Held in upper case; "MEDIAVIEW" and "IMAGEVIEW" each select a behavior, and any other value
     * leaves the primary view unfilled.
     */
    private String primaryViewOption;

    FacebookNativeAd(AcbVendorConfig vendorConfig, NativeAd nativeAd,String primaryViewOption) {
        super(vendorConfig);
        this.nativeAd = nativeAd;
        // Upper-casing with Locale.US keeps the comparison the same on every device locale, so
        // "mediaview" still matches; an empty result falls back to "MEDIAVIEW".
        this.primaryViewOption = primaryViewOption.toUpperCase(Locale.US);
        if(TextUtils.isEmpty(this.primaryViewOption )){
           this.primaryViewOption = "MEDIAVIEW";
        }
        AcbLog.d(this.primaryViewOption);

        // Replaces the loading adapter's listener on the SDK ad; only the click and impression
        // callbacks do any work here.
        this.nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {
                onAdClick();
                clickTime = System.currentTimeMillis();
                logTimeEvent("impression_click", impressionTime, clickTime);
                // Both deltas come from stamps that stay 0 if their event never happened, and a 0
                // start yields the 3sUP bucket.
                logTimeEvent("register_click", registerTime, clickTime);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                impressionTime = System.currentTimeMillis();
                logTimeEvent("register_impression", registerTime, impressionTime);
            }

        });
    }


    public boolean needComplyPolicy() {
        return true;
    }

    @Override
    protected void onRegister(View adView, List<View> clickableViews) {
        // A non-empty list limits clicks to those views; a null or empty list registers the whole
        // ad view.
        if (clickableViews != null && clickableViews.size() != 0) {
            nativeAd.registerViewForInteraction(adView, clickableViews);
        } else {
            nativeAd.registerViewForInteraction(adView);
        }
        // Stamped after registration so register_impression and register_click measure from this
        // point; registering again moves it.
        registerTime = System.currentTimeMillis();
    }


    @Override
    public void unregister() {
        nativeAd.unregisterView();
    }


    @Override
    protected void doRelease() {
        super.doRelease();
        // Runs after the base release and destroys the SDK ad with no null check.
        nativeAd.destroy();
    }


    @Override
    public List<String> getDefaultClickableElements() {
        // Builds a new list on each call, so callers may change it freely.
        List<String> clickables = new ArrayList<>();
        clickables.add("image");
        clickables.add("icon");

        clickables.add("title");
        clickables.add("body");
        clickables.add("subtitle");

        clickables.add("callToAction");
        return clickables;
    }


    @Override
    public boolean needShowFullAd(AcbNativeAdContainerView adContainerView) {
        View actionView = adContainerView.getAdActionView();
        AcbNativeAdIconView iconView = adContainerView.getAdIconView();
        ViewGroup choicesView = adContainerView.getAdChoiceView();
        View cornerView = adContainerView.getAdCornerView();
        View titleView = adContainerView.getAdTitleView();
        View primaryView = adContainerView.getAdPrimaryView();

        // True when any required slot is missing: no corner, title, choices or action view, or
        // neither an icon nor a primary view. A layout with every slot except the primary view
        // gives false, because the icon covers that pair.
        return cornerView == null || titleView == null ||
                ((iconView == null && primaryView == null) ||
                        (choicesView == null || actionView == null));
    }

    @Override
    protected void fillContent(AcbNativeAdContainerView adContainerView) {
        // The base fill runs first; the choices slot is then cleared and given a fresh
        // AdChoicesView tied to this SDK ad, so repeated fills do not stack badges.
        super.fillContent(adContainerView);
        ViewGroup choicesView = adContainerView.getAdChoiceView();
        if (choicesView != null) {
            choicesView.removeAllViews();
            choicesView.setVisibility(View.VISIBLE);
            AdChoicesView adChoicesView = new AdChoicesView(adContainerView.getContext(), nativeAd, true);
            choicesView.addView(adChoicesView);
        }
    }

    @Override
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView adPrimaryView) {
        // In MEDIAVIEW mode a single MediaView is created on first use and reused on later calls.
        if (primaryViewOption .equals("MEDIAVIEW")) {
            if(mediaView == null){
                mediaView = new MediaView(context);
            }
            ViewParent mediaParent  =  mediaView.getParent();
            // A view can have only one parent, so the reused MediaView is detached first; this
            // clears every child of the old parent, not just the MediaView.
            if(mediaParent !=null && mediaParent instanceof ViewGroup){
                ((ViewGroup) mediaParent).removeAllViews();
            }
            mediaView.setNativeAd(nativeAd);
            adPrimaryView.fillCustomView(mediaView);
        } else if(primaryViewOption.equals("IMAGEVIEW")){
            // IMAGEVIEW falls back to the base image handling; other option values leave the
            // primary view as it is.
            super.handleAdMediaDisplay(context, adPrimaryView);
        }
    }


    @Override
    public void addAdArrow(AcbNativeAdContainerView containerView) {
        ViewGroup arrowView = containerView.getAdArrowView();
        // When the layout has an arrow slot, it gets this package's drawable and the base arrow is
        // skipped; otherwise the base class handles it.
        if (arrowView != null) {
            arrowView.removeAllViews();
            arrowView.setVisibility(View.VISIBLE);
            ImageView arrowImage = new ImageView(containerView.getContext());
            arrowImage.setImageResource(R.drawable.lib_native_fullad_arrow);
            arrowView.addView(arrowImage, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return;
        }
        super.addAdArrow(containerView);
    }

    /**
     * Created on the first MEDIAVIEW display and kept for the life of the ad.
     */
    private MediaView mediaView;


    @Override
    public void loadResource(int resourceType, boolean reportLogIfCached, LoadResourceListener listener) {
        if(primaryViewOption .equals("MEDIAVIEW")){
            // The image bit is cleared because MediaView shows the cover, and other requested
            // types pass on unchanged; a request for the image alone leaves 0.
            resourceType = resourceType&(~LOAD_RESOURCE_TYPE_IMAGE);
        }
        super.loadResource(resourceType, reportLogIfCached, listener);
    }

    @Override
    public String getIconUrl() {
        // An SDK ad with no icon gives an empty string rather than null.
        NativeAd.Image icon = nativeAd.getAdIcon();
        if (icon == null)
            return "";

        return icon.getUrl();
    }

    @Override
    public String getImageUrl() {
        // Same fallback as the icon: with no cover image the result is an empty string.
        NativeAd.Image image = nativeAd.getAdCoverImage();
        if (image == null)
            return "";

        return image.getUrl();
    }

    @Override
    public String getTitle() {
        return nativeAd.getAdTitle();
    }

    @Override
    public String getBody() {
        return nativeAd.getAdBody();
    }

    @Override
    public String getSubtitle() {
        return nativeAd.getAdSubtitle();
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getAdCallToAction();
    }

    @Override
    public String getPackageName() {
        // No package name is exposed for this ad type; the result is always empty.
        return "";
    }
    private long registerTime;
    private long impressionTime;
    private long clickTime;
    /**
     * Shared by every instance; timing events are logged only when it equals this ad's configured
     * placement name and a placement id exists.
     */
    public static String placementName;

    private void logTimeEvent(String eventName,long startTime ,long endTime){
        if(TextUtils.isEmpty(placementName)|| getVendorConfig() == null|| getVendorConfig().getPlacementName() == null || !placementName.equals(getVendorConfig().getPlacementName())){
            return;
        }
        if(getVendorConfig().getPlacementId().length <= 0){
            return;
        }
        // Buckets the delta by upper bound: 180 ms gives "200", 1200 ms gives "1500", a negative
        // delta gives "0", and 3000 ms or more keeps "3sUP".
        long time = endTime-startTime;
        String value = "3sUP";
        if(time<0){
            value = "0";
        }else if(time<100){
            value = "100";
        }else if(time<200){
            value = "200";
        }else if(time<500){
            value = "500";
        }else if(time<700){
            value = "700";
        }else if(time<1000){
            value = "1000";
        }else if(time<1500){
            value = "1500";
        }else if(time<2000){
            value = "2000";
        }else if(time<3000){
            value = "3000";
        }
        // The event category is the placement name followed by the first placement id.
        AcbAnalytics.logEvent(getVendorConfig().getPlacementName()+getVendorConfig().getPlacementId()[0],eventName,value);
    }
}
