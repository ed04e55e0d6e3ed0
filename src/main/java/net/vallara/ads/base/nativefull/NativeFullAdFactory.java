/*
 * Builds the full-screen native ad view. It inflates native_full_ad, wraps it in an
 * AcbNativeAdContainerView and registers each child by id as the slot for the title, subtitle,
 * body, action, choice, arrow, primary and icon. It then fills those slots from the ad. The
 * returned view is the container, not the inflated layout. After layout it reveals a filler view
 * when the body takes fewer than three lines.
 */
package net.vallara.ads.base.nativefull;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;

public class NativeFullAdFactory {
    public static View createNativeFullAdView(Activity context, ViewGroup parent, AcbNativeAd nativeAd) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot false, parent only supplies layout params; the container becomes the
        // layout's actual parent.
        View view = inflater.inflate(R.layout.native_full_ad, parent, false);

        final AcbNativeAdContainerView container = new AcbNativeAdContainerView(context);
        container.addContentView(view);
        container.setAdTitleView((TextView) view.findViewById(R.id.ad_title));
        container.setAdSubTitleView((TextView) view.findViewById(R.id.ad_subtitle));
        container.setAdBodyView((TextView) view.findViewById(R.id.ad_body));
        container.setAdActionView(view.findViewById(R.id.ad_action));
        container.setAdChoiceView((ViewGroup) view.findViewById(R.id.ad_choice));
        container.setAdArrowView((ViewGroup) view.findViewById(R.id.ad_arrow));
        container.setAdPrimaryView((AcbNativeAdPrimaryView) view.findViewById(R.id.ad_primary));
        container.setAdIconView((AcbNativeAdIconView) view.findViewById(R.id.ad_icon));

        container.fillNativeAd(nativeAd, true);

        // Runs after filling, so an ad without body text leaves no empty body gap.
        if (TextUtils.isEmpty(nativeAd.getBody())) {
            container.getAdBodyView().setVisibility(View.GONE);
        }

        // Short body text leaves room, so show the filler above the action button
        final TextView bodyView = (TextView) view.findViewById(R.id.ad_body);
        // getLineCount returns 0 until the text has been laid out, so the check is posted to run
        // later on the UI thread. For example, a two-line body shows the filler, while three or
        // more lines keep it hidden.
        bodyView.post(new Runnable() {
            @Override
            public void run() {
                if (bodyView.getLineCount() < 3) {
                    View aboveActionFillView = container.findViewById(R.id.above_action_fill_view);
                    aboveActionFillView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Center crop fills the primary image area, trimming the edges rather than leaving bars.
        container.getAdPrimaryView().setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
        return container;
    }
}
