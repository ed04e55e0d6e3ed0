/*
 * Slides the old ad view out to the left while the new one slides in from the right, both over 500
 * ms, moving by the container's measured width.
 */
package net.vallara.ads.expressad.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

class SlideSwitchAnimation implements SwitchAnimation {
    @Override
    public void playSwitch(final AcbExpressAdView expressAdView, final View prevView, final View newView, final Runnable endAction) {
        if (prevView != null) {
            // Removal waits for the slide-out to end, so both views stay attached while they move.
            prevView.animate().translationX(-expressAdView.getMeasuredWidth()).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    expressAdView.removeView(prevView);
                }
            }).start();
        }
        // The new view starts one container width to the right, so with a 320 px wide container it
        // begins at x=320 and moves to 0.
        newView.setTranslationX(expressAdView.getMeasuredWidth());
        newView.animate().translationX(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The end action fires only after the incoming view reaches its resting position.
                endAction.run();
            }
        }).start();
    }
}
