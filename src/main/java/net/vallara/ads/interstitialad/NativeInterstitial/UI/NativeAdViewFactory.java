/*
 * Builds native interstitial screens in two ways. One path uses a caller-supplied
 * AcbInterstitialLayout and AcbContentLayout. The other uses a ViewType, fixed view ids and a
 * CloseButtonType. Both inflate a root layout and an ad content layout, then pass the content to
 * createNativeAdContainerView. That method registers the title, body, action, choice, icon and
 * primary views, starts an optional action-button flash and fills in the ad data. The result is
 * placed into the root, and the root is returned unattached. Any close button finishes the
 * activity, and the static debug fields only change output when AcbLog reports debugging.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.app.Activity;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;

public class NativeAdViewFactory {

    /**
     * Each constant pairs a full-screen root layout (resId) with the layout of the ad content
     * placed inside it (contentResId).
     */
    public enum ViewType {

        EFFECT_4(R.layout.acb_native_interstitial_effect_4, R.layout.acb_native_interstitial_effect_4_content),
        EFFECT_5(R.layout.acb_native_interstitial_effect_5, R.layout.acb_native_interstitial_effect_5_content),
        EFFECT_6(R.layout.acb_native_interstitial_effect_6, R.layout.acb_native_interstitial_effect_6_content),
        EFFECT_7(R.layout.acb_native_interstitial_effect_7, R.layout.acb_native_interstitial_effect_7_content),
        EFFECT_LAND(R.layout.acb_native_interstitial_effect_land, R.layout.acb_native_interstitial_effect_land_content);

        private int resId;
        private int contentResId;

        ViewType(int resId, int contentResId) {
            this.resId = resId;
            this.contentResId = contentResId;
        }

        public int getResID() {
            return resId;
        }

        public int getContentResID() {
            return contentResId;
        }

        private final static HashMap<String, ViewType> lookupByName = new HashMap<>();

        static {
            for (ViewType e: ViewType.values()) {
                lookupByName.put(e.toString().toLowerCase(Locale.US), e);
            }
        }

        /**
         * Lookup ignores case: "effect_5" gives EFFECT_5. An unknown name gives EFFECT_4, and name
         * must not be null.
         */
        public static ViewType get(String name) {
            ViewType viewType = lookupByName.get(name.toLowerCase(Locale.US));
            if (viewType == null) {
                viewType = EFFECT_4;
            }
            return viewType;
        }
    }

    /**
     * resId is the close button image. TYPE_0 has 0, which createNativeAdView treats as "make the
     * button invisible" rather than as an image.
     */
    public enum CloseButtonType {
        TYPE_0(0),
        TYPE_1(R.mipmap.acb_native_interstitial_closebutton_translucent),
        TYPE_2(R.mipmap.acb_native_interstitial_closebutton),
        TYPE_3(R.mipmap.acb_native_interstitial_closebutton_gray);

        private int resId;

        CloseButtonType(int resId) {
            this.resId = resId;
        }

        private final static HashMap<String, CloseButtonType> lookupByName = new HashMap<>();

        static {
            for (CloseButtonType e: CloseButtonType.values()) {
                lookupByName.put(e.toString().toLowerCase(Locale.US), e);
            }
        }

        /**
         * A known name, in any case, picks its constant. Otherwise the default depends on the
         * adapter: "FacebookNative", matched in any case, gets TYPE_1, the translucent button, and
         * every other adapter gets TYPE_0, a hidden button. Both arguments must be non-null.
         */
        public static CloseButtonType get(String name, String adapterName) {
            CloseButtonType buttonType = lookupByName.get(name.toLowerCase(Locale.US));
            if (buttonType == null) {
                if (adapterName.equalsIgnoreCase("FacebookNative")) {
                    buttonType = TYPE_1;
                } else {
                    buttonType = TYPE_0;
                }
            }
            return buttonType;
        }
    }

    /**
     * Read only in the EFFECT_LAND branch. When it is true and AcbLog is debugging, the icon view
     * is hidden whatever the icon URL holds.
     */
    private static boolean hideIconInDebug;
    /**
     * Used only while debugging: a non-empty value replaces the text of the R.id.title view in the
     * ViewType-based createNativeAdView.
     */
    public static String testAdTitle;
    public static String testAdBody;

    /**
     * Wraps adContentView in a new AcbNativeAdContainerView and looks up each role's view by the
     * ids in contentLayout. A role is registered only if its view exists and has the expected
     * type; otherwise it is skipped. The ad is filled in last, after all views are set.
     */
    public static AcbNativeAdContainerView createNativeAdContainerView(
            Activity activity, View adContentView, AcbContentLayout contentLayout, final NativeInterstitialAd nativeAd) {

        AcbNativeAdContainerView containerView = new AcbNativeAdContainerView(activity);
        containerView.addContentView(adContentView);

        // Ad Title
        View adTitleView = adContentView.findViewById(contentLayout.getTitleId());
        if (adTitleView != null && adTitleView instanceof TextView) {
            containerView.setAdTitleView((TextView)adTitleView);
        }

        // Ad Body
        View adBodyView = adContentView.findViewById(contentLayout.getDescriptionId());
        if (adBodyView != null && adBodyView instanceof TextView) {
            containerView.setAdSubTitleView((TextView)adBodyView);
        }
        AcbNativeAd acbNativeAd =  nativeAd.getNativeAd();
        // A subtitle that is null, empty or only whitespace makes the description view act as the
        // body view, and the subtitle role is cleared. Here one TextView serves as body instead of
        // subtitle.
        if (TextUtils.isEmpty(acbNativeAd.getSubtitle()) || TextUtils.isEmpty(acbNativeAd.getSubtitle().trim())) {
            containerView.setAdBodyView((TextView)adBodyView);
            containerView.setAdSubTitleView(null);
        }

        // Ad Action
        View adActionView = adContentView.findViewById(contentLayout.getActionId());
        if (adActionView != null) {
            containerView.setAdActionView(adActionView);
        }

        // Ad Choice
        View adChoiceView = adContentView.findViewById(contentLayout.getChoiceId());
        if (adChoiceView != null && adChoiceView instanceof ViewGroup) {
            containerView.setAdChoiceView((ViewGroup) adChoiceView);
        }

        // Ad Icon
        View adIconView = adContentView.findViewById(contentLayout.getIconId());
        if (adIconView != null && adIconView instanceof AcbNativeAdIconView) {
            containerView.setAdIconView((AcbNativeAdIconView)adIconView);
        }

        // Ad Primary
        View adPrimaryView = adContentView.findViewById(contentLayout.getPrimaryId());
        if (adPrimaryView != null && adPrimaryView instanceof AcbNativeAdPrimaryView) {
            containerView.setAdPrimaryView((AcbNativeAdPrimaryView) adPrimaryView);
        }
        // The primary view crops its image to fill its bounds rather than letter-boxing it.
        if (adPrimaryView != null && adPrimaryView instanceof AcbNativeAdPrimaryView) {
            ((AcbNativeAdPrimaryView) adPrimaryView).setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Flashing starts on the first global layout pass; the listener then removes itself.
        if (nativeAd.getVendorConfig().isFlashEnable()) {
            // A FlashButton gets its flash count and interval from the vendor config. The flash
            // waits for the first global layout, once the view tree has been laid out.
            if (adActionView instanceof FlashButton) {
                final FlashButton flashButton = (FlashButton) adActionView;
                ViewTreeObserver viewTreeObserver = containerView.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself before starting, so later layout passes do
                        // not start the flash again.
                        containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        flashButton.startFlash(nativeAd.getVendorConfig().getFlashCount(), nativeAd.getVendorConfig().getFlashInterval());
                    }
                });
            } else if (adActionView instanceof FlashButtonForEffect7) { // 特例
                // FlashButtonForEffect7 uses its own startFlash with no arguments, so the vendor
                // count and interval are not applied.
                final FlashButtonForEffect7 flashButton = (FlashButtonForEffect7) adActionView;
                ViewTreeObserver viewTreeObserver = containerView.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        flashButton.startFlash();
                    }
                });
            }
        }

        containerView.hideAdCorner();
        // Runs after every role view has been registered, so the ad data goes into whichever views
        // were found above.
        containerView.fillNativeAd(acbNativeAd);

        return containerView;
    }

    /**
     * Builds a screen from caller-supplied layouts. The content is inflated into the view with id
     * containerId inside the root. Close, title and subtitle ids come from interstitialLayout; an
     * id the root lacks is skipped.
     */
    public static View createNativeAdView(
            Activity activity, ViewGroup container, AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout, NativeInterstitialAd nativeAd) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        ViewGroup rootView = (ViewGroup) inflater.inflate(interstitialLayout.getLayoutId(), container, false);
        ViewGroup contentParent = (ViewGroup)rootView.findViewById(interstitialLayout.getContainerId());

        // contentParent is passed only for layout params; the content is added later, wrapped in
        // the container view.
        ViewGroup adContentView = (ViewGroup) inflater.inflate(contentLayout.getLayoutId(), contentParent, false);

        AcbNativeAdContainerView containerView =
                NativeAdViewFactory.createNativeAdContainerView(activity, adContentView, contentLayout, nativeAd);
        contentParent.addView(containerView);

        final View closeButton = rootView.findViewById(interstitialLayout.getInterstitialCloseId());
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
        // Called after the ad container is added, so the close button stays drawn above the ad
        // content.
        rootView.bringChildToFront(closeButton);

        // The interstitial title and subtitle come from nativeAd, apart from the ad's own title
        // and body, and go into the root layout's views.
        View titleView = rootView.findViewById(interstitialLayout.getInterstitialTitleId());
        if (titleView != null && titleView instanceof TextView) {
            ((TextView)titleView).setText(nativeAd.getInterstitialTitle());
        }
        View subtitleView = rootView.findViewById(interstitialLayout.getInterstitialSubtitleId());
        if (subtitleView != null && subtitleView instanceof TextView) {
            ((TextView)subtitleView).setText(nativeAd.getInterstitialSubtitle());
        }

        return rootView;
    }

    /**
     * Builds a screen from a ViewType. Every content layout is expected to use the same ids
     * (title, subtitle, action, choice, icon, primary_view). Each effect then sets its own texts
     * and the container's position inside the root.
     */
    public static View createNativeAdView(
            Activity activity, ViewGroup container, ViewType viewType, CloseButtonType closeButtonType, final NativeInterstitialAd nativeAd) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Fill out root view
        ViewGroup rootView = (ViewGroup) inflater.inflate(viewType.getResID(), container, false);

        // Fill out Ad Containerview
        ViewGroup adContentView = (ViewGroup) inflater.inflate(viewType.getContentResID(), rootView, false);
        // The role ids below are the same for every ViewType. Only the root and content layouts
        // differ between effects.
        AcbContentLayout contentLayout = new AcbContentLayout(viewType.getResID());
        contentLayout
                .setTitleId(R.id.title)
                .setDescriptionId(R.id.subtitle)
                .setActionId(R.id.action)
                .setChoiceId(R.id.choice)
                .setIconId(R.id.icon)
                .setPrimaryId(R.id.primary_view);

        AcbNativeAdContainerView containerView =
                NativeAdViewFactory.createNativeAdContainerView(activity, adContentView, contentLayout, nativeAd);
        rootView.addView(containerView);

        // CloseButton
        AppCompatImageView closeButton = (AppCompatImageView) rootView.findViewById(R.id.close_btn);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            // In debug builds with testAdTitle set, the filled-in ad title is replaced, so
            // testAdTitle wins over the ad's own title.
            if (AcbLog.isDebugging() && !TextUtils.isEmpty(testAdTitle)) {
                ((TextView)containerView.findViewById(R.id.title)).setText(testAdTitle);
            }
            rootView.bringChildToFront(closeButton);
        }
        // A resId of 0 (TYPE_0) hides the button but keeps its space. Any other value becomes the
        // button image.
        if (closeButtonType.resId == 0) {
            closeButton.setVisibility(View.INVISIBLE);
        } else {
            closeButton.setImageResource(closeButtonType.resId);
        }

        // Fill out Ad Containerview
        PercentRelativeLayout.LayoutParams param;
        PercentLayoutHelper.PercentLayoutInfo info;
        switch (viewType) {
            case EFFECT_LAND:
                // In landscape the container fills the whole root; no percent margins are used.
                containerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                // nextInt(1000) gives 0 to 999, so the count shown runs from 4000 to 4999. For
                // example, 237 shows "4237 Reviews".
                int reviews = new Random().nextInt(1000) + 4000;
                View ratingView = rootView.findViewById(R.id.reviews);
                if (ratingView != null && ratingView instanceof TextView) {
                    ((TextView) ratingView).setText(reviews + " Reviews");
                }

                View acbNativeAdIconView = containerView.findViewById(contentLayout.getIconId());
                // The icon stays visible unless debug hiding is on, or the ad has no icon URL and
                // the icon view exists. For example, with no debugging, an empty URL and an icon
                // view present, execution falls through to the GONE line.
                if (!AcbLog.isDebugging() || !hideIconInDebug) {
                    if (!TextUtils.isEmpty(nativeAd.getNativeAd().getIconUrl()) || acbNativeAdIconView == null) {
                        break;
                    }
                }
                acbNativeAdIconView.setVisibility(View.GONE);
                break;
            case EFFECT_4:
                TextView title = (TextView)rootView.findViewById(R.id.custom_title);
                TextView subtitle = (TextView)rootView.findViewById(R.id.custom_subtitle);
                title.setText(nativeAd.getInterstitialTitle());
                subtitle.setText(nativeAd.getInterstitialSubtitle());

                // The cast expects the root of this effect to hand out PercentRelativeLayout
                // params: containerView was added without params of its own, so they came from
                // rootView.
                param = (PercentRelativeLayout.LayoutParams)containerView.getLayoutParams();
                // The top margin and the height add up to 1.0 (0.2 + 0.8), so the container runs
                // from below the custom title to the bottom of the root.
                param.getPercentLayoutInfo().topMarginPercent = 0.2f;
                info = param.getPercentLayoutInfo();
                info.heightPercent = 0.8f;
                containerView.setLayoutParams(param);
                break;
            case EFFECT_5:
                TextView title5 = (TextView)rootView.findViewById(R.id.custom_title);
                title5.setText(nativeAd.getInterstitialTitle());

                param = (PercentRelativeLayout.LayoutParams) containerView.getLayoutParams();
                // 0.211 + 0.789 = 1.0, so the container again ends at the bottom edge, below the
                // custom title.
                param.getPercentLayoutInfo().topMarginPercent = 0.211f;
                info = param.getPercentLayoutInfo();
                info.heightPercent = 0.789f;
                containerView.setLayoutParams(param);
                break;
            case EFFECT_6:
                TextView title6 = (TextView)rootView.findViewById(R.id.custom_title);
                title6.setText(nativeAd.getInterstitialTitle());

                param = (PercentRelativeLayout.LayoutParams) containerView.getLayoutParams();
                // 0.28 + 0.72 = 1.0, which leaves a taller band above the container for this
                // effect's title.
                param.getPercentLayoutInfo().topMarginPercent = 0.28f;
                info = param.getPercentLayoutInfo();
                info.heightPercent = 0.72f;
                containerView.setLayoutParams(param);
                break;
            case EFFECT_7:
                param = (PercentRelativeLayout.LayoutParams) containerView.getLayoutParams();
                // EFFECT_7 sets no custom title. It uses a smaller top band (0.11 + 0.89 = 1.0).
                param.getPercentLayoutInfo().topMarginPercent = 0.11f;
                info = param.getPercentLayoutInfo();
                info.heightPercent = 0.89f;
                containerView.setLayoutParams(param);
                break;
        }

        return rootView;
    }
}
