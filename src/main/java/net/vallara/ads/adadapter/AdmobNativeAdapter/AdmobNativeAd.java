/*
 * Adapts a Google Mobile Ads native ad, either a content ad or an app-install ad, to AcbNativeAd.
 * The constructor fixes adType from whichever ad is non-null, preferring the content ad. The
 * headline, body, call-to-action, icon and image getters read from that ad and return "" when data
 * is missing. onRegister records the clickable views. getAdContainerView later wraps the caller's
 * custom view in the matching SDK ad view and binds only registered asset views. For the MediaView
 * primary type, handleAdMediaDisplay supplies a reused MediaView and loadResource skips image
 * loading. doRelease destroys the ad and clears every stored view.
 */
package net.vallara.ads.adadapter.AdmobNativeAdapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbLog;

public class AdmobNativeAd extends AcbNativeAd {
    private String logTag = "AcbLog.AcbAdmobNativeAd";
    private PrimaryViewType primaryViewType;
    /**
     * Stays null when both ads are null; then the getters return "" and getAdContainerView falls
     * back to the base view.
     */
    private AdType adType;

    /**
     * When both ads are given, only the content ad is kept and the app-install ad is ignored.
     */
    AdmobNativeAd(AcbVendorConfig vendorConfig, NativeContentAd contentAd,
                  NativeAppInstallAd appInstallAd, PrimaryViewType type) {
        super(vendorConfig);

        if (contentAd != null) {
            adType = AdType.CONTENT;
            this.contentAd = contentAd;
        } else if (appInstallAd != null) {
            adType = AdType.APP;
            this.appInstallAd = appInstallAd;
        } else {
            AcbLog.w(logTag, "set null ad");
        }

        primaryViewType = type;
    }

    private NativeContentAd contentAd;
    private NativeAppInstallAd appInstallAd;

    private NativeContentAdView contentAdView;
    private NativeAppInstallAdView appInstallAdView;
    private MediaView mediaView;
    /**
     * Null until onRegister runs. While it is null no filtering happens, and every non-null asset
     * view is bound to the SDK ad view.
     */
    private Set<View> registeredViews;

    /**
     * Reads the headline from the ad that matches adType and converts it to a String; a missing
     * headline becomes "".
     */
    private String getHeadline() {
        CharSequence findValue = null;

        if (adType == AdType.APP && appInstallAd != null) {
            findValue = appInstallAd.getHeadline();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            findValue = contentAd.getHeadline();
        }

        return findValue == null ? "" : String.valueOf(findValue);
    }

    @Override
    protected void doRelease() {
        // After this method the ad fields are null, so every getter returns "" and
        // getAdContainerView uses the base implementation.
        super.doRelease();

        if (appInstallAd != null) {
            // The media-view detach step runs only when the ad has video and a container view was
            // built for it.
            if (appInstallAd.getVideoController().hasVideoContent()) {
                if (appInstallAdView != null) {
                    // Detach the media view and rebind the ad before destroying it.
                    appInstallAdView.setMediaView(null);
                    appInstallAdView.setNativeAd(appInstallAd);
                }
            }
            appInstallAd.destroy();
            appInstallAd = null;
        }

        if (contentAd != null) {
            if (contentAd.getVideoController().hasVideoContent()) {
                if (contentAdView != null) {
                    // Detach the media view and rebind the ad before destroying it.
                    contentAdView.setMediaView(null);
                    contentAdView.setNativeAd(contentAd);
                }
            }
            contentAd.destroy();
            contentAd = null;
        }

        appInstallAdView = null;
        contentAdView = null;
        if (registeredViews != null) {
            registeredViews.clear();
        }
        registeredViews = null;
        mediaView = null;
    }

    @Override
    public View getAdContainerView(AcbNativeAdContainerView adContainerView, Context context, final View customView){
        if(appInstallAd != null) {
            AcbLog.d(getClass().getName(), "AppInstallAd " + (appInstallAd.getVideoController().hasVideoContent()? "has Video Content":"does not have Video Content"));
        }else if(contentAd != null) {
            AcbLog.d(getClass().getName(), "ContentAd " + "does not have Video Content");
        }

        if(indeedNeedShowFullAd(adContainerView)) {
            return super.getAdContainerView(adContainerView, context, customView);
        }

        if (adType == AdType.APP && appInstallAd != null) {
            NativeAppInstallAdView appInstallAdView = new NativeAppInstallAdView(context);

            // An asset is bound only if it was registered or nothing was registered. For example,
            // with registered views {title, action}, the body view is left unbound even when the
            // container has one.
            if (adContainerView.getAdTitleView() != null &&
                    (registeredViews == null || registeredViews.contains(adContainerView.getAdTitleView()))) {
                appInstallAdView.setHeadlineView(adContainerView.getAdTitleView());
            }

            if (adContainerView.getAdBodyView() != null &&
                    (registeredViews == null || registeredViews.contains(adContainerView.getAdBodyView()))) {
                appInstallAdView.setBodyView(adContainerView.getAdBodyView());
            }

            if (adContainerView.getAdActionView() != null &&
                    (registeredViews == null || registeredViews.contains(adContainerView.getAdActionView()))) {
                appInstallAdView.setCallToActionView(adContainerView.getAdActionView());
            }

            // An icon slot is bound only through its inner ImageView; an icon view with no
            // ImageView is skipped.
            if (adContainerView.getAdIconView() != null &&
                    (registeredViews == null || registeredViews.contains(adContainerView.getAdIconView())) &&
                    adContainerView.getAdIconView().getImageView() != null) {
                appInstallAdView.setIconView(adContainerView.getAdIconView().getImageView());
            }

            // For the ImageView type, the primary view's normal image view is bound. For the
            // MediaView type, the MediaView built in handleAdMediaDisplay is bound, and nothing is
            // bound if that method has not run yet.
            if (adContainerView.getAdPrimaryView() != null) {
                if (primaryViewType == PrimaryViewType.ImageView) {
                    if (registeredViews == null || registeredViews.contains(adContainerView.getAdPrimaryView())) {
                        ImageView adPrimaryImageView = adContainerView.getAdPrimaryView().getNormalImageView();
                        if (adPrimaryImageView != null) {
                            appInstallAdView.setImageView(adPrimaryImageView);
                        }
                    }
                } else if (primaryViewType == PrimaryViewType.MediaView) {
                    if (mediaView != null) {
                        appInstallAdView.setMediaView(mediaView);
                    }
                }
            }

            // Called after all asset views are assigned, so the SDK sees the full set of views
            // when the ad is attached.
            appInstallAdView.setNativeAd(appInstallAd);

            // customView keeps its own width and height; when it has no layout params, both become
            // WRAP_CONTENT.
            ViewGroup.LayoutParams layoutParams = customView.getLayoutParams();
            int width = layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.width;
            int height = layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.height;
            appInstallAdView.addView(customView, width, height);
            appInstallAdView.setVisibility(View.VISIBLE);
            this.appInstallAdView = appInstallAdView;
            return appInstallAdView;
        } else if (adType == AdType.CONTENT && contentAd != null) {
            // Mirrors the app-install branch, but the icon slot is bound with setLogoView, which
            // matches getIconUrl reading the logo of content ads.
            NativeContentAdView contentAdView = new NativeContentAdView(context);
            if (adContainerView.getAdTitleView() != null &&
                    (registeredViews == null || registeredViews.contains(adContainerView.getAdTitleView()))) {
                contentAdView.setHeadlineView(adContainerView.getAdTitleView());
            }

            if (adContainerView.getAdBodyView() != null &&
                    (registeredViews == null || registeredViews.contains(adContainerView.getAdBodyView()))) {
                contentAdView.setBodyView(adContainerView.getAdBodyView());
            }

            if (adContainerView.getAdActionView() != null &&
                    (registeredViews == null || registeredViews.contains(adContainerView.getAdActionView()))) {
                contentAdView.setCallToActionView(adContainerView.getAdActionView());
            }

            if (adContainerView.getAdIconView() != null &&
                    (registeredViews == null || registeredViews.contains(adContainerView.getAdIconView())) &&
                    adContainerView.getAdIconView().getImageView() != null) {
                contentAdView.setLogoView(adContainerView.getAdIconView().getImageView());
            }

            if (adContainerView.getAdPrimaryView() != null) {
                if (primaryViewType == PrimaryViewType.ImageView) {
                    if(registeredViews == null || registeredViews.contains(adContainerView.getAdPrimaryView())){
                        ImageView adPrimaryImageView = adContainerView.getAdPrimaryView().getNormalImageView();
                        if(adPrimaryImageView != null){
                            contentAdView.setImageView(adPrimaryImageView);
                        }
                    }
                } else if (primaryViewType == PrimaryViewType.MediaView) {
                    if (mediaView != null) {
                        contentAdView.setMediaView(mediaView);
                    }
                }
            }

            contentAdView.setNativeAd(contentAd);

            ViewGroup.LayoutParams layoutParams = customView.getLayoutParams();
            int width = layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.width;
            int height = layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.height;
            contentAdView.addView(customView, width, height);
            contentAdView.setVisibility(View.VISIBLE);
            this.contentAdView = contentAdView;
            return contentAdView;
        }
        // Reached when adType is null or the ad has been released.
        return super.getAdContainerView(adContainerView, context, customView);
    }

    @Override
    public String getBody() {
        CharSequence findValue = null;

        if (adType == AdType.APP && appInstallAd != null) {
            findValue = appInstallAd.getBody();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            findValue = contentAd.getBody();
        }

        return findValue == null ? "" : String.valueOf(findValue);
    }

    @Override
    public String getCallToAction() {
        CharSequence findValue = null;

        if (adType == AdType.APP && appInstallAd != null) {
            findValue = appInstallAd.getCallToAction();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            findValue = contentAd.getCallToAction();
        }

        return findValue == null ? "" : String.valueOf(findValue);
    }

    /**
     * Uses the icon for app-install ads and the logo for content ads; it returns "" when there is
     * no image or no URI, or when getUri throws an Error.
     */
    @Override
    public String getIconUrl() {
        NativeAd.Image image = null;

        if (adType == AdType.APP && appInstallAd != null) {
            image = appInstallAd.getIcon();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            image = contentAd.getLogo();
        }

        if (image == null) {
            return "";
        }

        try {
            // getUri() may throw an Error.
            Uri uri = image.getUri();
            if (uri != null) {
                return uri.toString();
            }
        } catch (Error e) {
        }

        return "";
    }

    /**
     * Returns the URI of the first image that is non-null and has a URI. For example, [null, image
     * without URI, image with URI] gives the third image's URI, and an empty or missing list gives
     * "".
     */
    @Override
    public String getImageUrl() {
        List<NativeAd.Image> images = null;

        if (adType == AdType.APP && appInstallAd != null) {
            images = appInstallAd.getImages();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            images = contentAd.getImages();
        }

        if (images == null || images.isEmpty()) {
            return "";
        }

        for (NativeAd.Image image : images) {
            if (image == null) {
                continue;
            }

            Uri uri = image.getUri();
            if (uri == null) {
                continue;
            }
            return uri.toString();
        }
        return "";
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    /**
     * When the first headline read is empty, it reads once more, logs the AcbAd_getAdmobTitleAgain
     * event with a success or failure result, and returns the second read even if that is empty.
     */
    @Override
    public String getTitle() {
        String title = getHeadline();

        if(!TextUtils.isEmpty(title)) {
            return title;
        } else {
            String findTitle = getHeadline();
            AcbAnalytics.logEvent("AcbAd_getAdmobTitleAgain", TextUtils.isEmpty(findTitle) ? new String[]{"result", "failure"} : new String[]{"result", "success"});
            return findTitle;
        }
    }

    @Override
    public boolean needComplyPolicy() {
        return true;
    }

    @Override
    public void unregister() {

    }

    /**
     * Asks for the full ad when the corner or choice view is missing, or when the ad has an asset
     * the container has no slot for. Content ads check title and body; app-install ads check
     * title, icon and call-to-action. For example, an app-install ad with an icon and a container
     * without an icon view gives true. With no ad it returns false.
     */
    @Override
    public boolean needShowFullAd(AcbNativeAdContainerView adContainerView) {
        View titleView = adContainerView.getAdTitleView();
        View bodyView = adContainerView.getAdBodyView();
        View actionView = adContainerView.getAdActionView();
        AcbNativeAdIconView iconView = adContainerView.getAdIconView();
        View cornerView = adContainerView.getAdCornerView();
        ViewGroup choiceView = adContainerView.getAdChoiceView();

        if (adType == AdType.CONTENT && contentAd != null) {
            if (cornerView == null || choiceView == null) {
                return true;
            }

            if (titleView == null && contentAd.getHeadline() != null) {
                return true;
            }

            if (bodyView == null && contentAd.getBody() != null) {
                return true;
            }

            return false;
        } else if (adType == AdType.APP && appInstallAd != null) {
            if (cornerView == null || choiceView == null) {
                return true;
            }

            if (titleView == null && appInstallAd.getHeadline() != null) {
                return true;
            }

            if (iconView == null && appInstallAd.getIcon() != null) {
                return true;
            }

            if (actionView == null && appInstallAd.getCallToAction() != null) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * For the MediaView type, one MediaView is created lazily and reused. It is removed from its
     * previous parent before fillCustomView, because an Android view can have only one parent and
     * adding it elsewhere would otherwise throw.
     */
    @Override
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView adPrimaryView) {
        if (primaryViewType == PrimaryViewType.MediaView) {
            if (mediaView == null) {
                mediaView = new MediaView(context);
            }
            ViewParent mediaViewParent = mediaView.getParent();
            if (mediaViewParent != null && mediaViewParent instanceof ViewGroup) {
                ((ViewGroup) mediaViewParent).removeView(mediaView);
            }
            adPrimaryView.fillCustomView(mediaView);
        } else if (primaryViewType == PrimaryViewType.ImageView) {
            super.handleAdMediaDisplay(context, adPrimaryView);
        }
    }

    @Override
    public void loadResource(int loadType, boolean reportLogIfCached, LoadResourceListener loadResourceListener) {
        // Clears only the image bit and keeps all other requested resource types, since the
        // MediaView renders the ad's media itself.
        if (primaryViewType == PrimaryViewType.MediaView) {
            loadType = loadType & (~LOAD_RESOURCE_TYPE_IMAGE);
        }
        super.loadResource(loadType, reportLogIfCached, loadResourceListener);
    }

    @Override
    protected void onRegister(View adView, List<View> clickableViews) {
        // Copied into a set so that getAdContainerView can check each asset view for membership;
        // duplicate entries collapse.
        registeredViews = new HashSet<>(clickableViews);
    }

    /**
     * Exposes the base class's click handling to outside callers.
     */
    public void clickAd() {
        onAdClick();
    }

    enum PrimaryViewType {
        ImageView,
        MediaView;

        static PrimaryViewType DEFAULT = ImageView;

        /**
         * Matches case-insensitively, so "mediaview" gives MediaView; null, empty or unknown names
         * give DEFAULT.
         */
        static PrimaryViewType fromName(String name) {
            if (TextUtils.isEmpty(name)) {
                return DEFAULT;
            }

            // Locale.US keeps the uppercasing independent of the device locale, so names such as
            // "imageview" still match in locales with special casing rules for the letter i.
            String simpleName = name.toUpperCase(Locale.US);
            if (TextUtils.equals(simpleName, "IMAGEVIEW")) {
                return ImageView;
            } else if (TextUtils.equals(simpleName, "MEDIAVIEW")) {
                return MediaView;
            }
            return DEFAULT;
        }
    }
}
