/*
 * Builds the view for an express interstitial. An ExpressEffect picks one of two layouts, and the
 * ad's own express view is placed inside that layout's content_view. A close_btn, if the layout
 * has one, finishes the hosting activity. The caller gets the inflated root back and must attach
 * it itself.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial.UI;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import net.vallara.ads.R;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;

public class ExpressAdViewFactory {

    public enum ExpressEffect {

        EXPRESS_1(R.layout.acb_express_interstitial_effect_1),
        EXPRESS_2(R.layout.acb_express_interstitial_effect_2);

        private int layoutResId;

        ExpressEffect(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        public int getLayoutResId() {
            return layoutResId;
        }

        /**
         * Each constant is stored under its name in lower case, so fromName can match names in any
         * case.
         */
        private final static HashMap<String, ExpressEffect> lookupByName = new HashMap<>();

        static {
            for (ExpressEffect e : ExpressEffect.values()) {
                lookupByName.put(e.toString().toLowerCase(Locale.US), e);
            }
        }

        /**
         * Lookup ignores case: "express_2" and "EXPRESS_2" both give EXPRESS_2. An unknown name
         * falls back to EXPRESS_1, and a null name throws on toLowerCase.
         */
        public static ExpressEffect fromName(String name) {
            ExpressEffect effect = lookupByName.get(name.toLowerCase(Locale.US));
            if (effect == null) {
                effect = EXPRESS_1;
            }
            return effect;
        }
    }

    public static View createExpressAdView(final Activity activity, ViewGroup container,
                                           ExpressEffect expressEffect, ExpressInterstitialAd expressInterstitialAd) {

        final LayoutInflater inflater = LayoutInflater.from(activity);
        // Passing container with attachToRoot false gives the root layout params from container
        // but does not add it there.
        ViewGroup rootView = (ViewGroup) inflater.inflate(expressEffect.getLayoutResId(), container, false);

        // 设置 ExpressAdView。
        View expressAdView = expressInterstitialAd.getExpressAd().getExpressAdView(activity);
        ViewGroup contentLayout = (ViewGroup) rootView.findViewById(R.id.content_view);
        contentLayout.addView(expressAdView);

        // 设置关闭按钮。
        TextView closeView = (TextView) rootView.findViewById(R.id.close_btn);
        // Not every effect layout has a close button. When one is present, tapping it ends the
        // activity that shows the ad.
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }

        return rootView;
    }
}
