/*
 * Strategy for replacing one ad view with another inside an express ad view, then signalling
 * completion.
 */
package net.vallara.ads.expressad.animation;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

interface  SwitchAnimation {
    void playSwitch(AcbExpressAdView expressAdView, View prevView,  View newView, Runnable endAction);
}
