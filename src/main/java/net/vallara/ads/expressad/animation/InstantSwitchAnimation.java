/*
 * Swaps ad views with no animation: the previous view, if any, is removed at once and the end
 * action runs synchronously.
 */
package net.vallara.ads.expressad.animation;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

class InstantSwitchAnimation implements SwitchAnimation {
    @Override
    public void playSwitch(AcbExpressAdView expressAdView, View prevView, View newView, Runnable endAction) {
        if (prevView != null) {
            expressAdView.removeView(prevView);
        }
        endAction.run();
    }
}
