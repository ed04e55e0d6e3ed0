/*
 * Wraps a loaded Facebook interstitial so the base ad class can show and release it, and times the
 * steps the user sees. show() records showTime, and the SDK listener then stamps display,
 * impression and click times as those callbacks arrive. Each stamp is compared with an earlier one
 * and logged as a bucketed analytics event, but only for the placement whose name matches the
 * shared static placementName.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.common.utils.AcbLog;

public class FacebookInterstitialAd extends AcbInterstitialAd {

    /**
     * Owned by this object once the adapter hands it over, and destroyed in doRelease().
     */
    private InterstitialAd interstitialAd;


    public FacebookInterstitialAd(AcbVendorConfig vendorConfig, InterstitialAd ad) {
        super(vendorConfig);
        this.interstitialAd = ad;
        // Replaces the listener the adapter attached during loading, so from here on the SDK
        // callbacks drive this object's timing and its click and close reporting.
        this.interstitialAd.setAdListener(interstitialListener);

    }

    @Override
    protected void doRelease() {
        super.doRelease();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    public void show() {
        AcbLog.i("AcbFBInterstitialAd", "show(), interstitialAd = " + interstitialAd);
        if (interstitialAd == null) {
            return;
        }

        AcbLog.i("AcbFBInterstitialAd", "showAd(), interstitialAd.isLoaded() = " + interstitialAd.isAdLoaded());
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
        // Stamped even when the ad is not loaded and nothing is shown, so later deltas measure
        // from this call either way.
        showTime = System.currentTimeMillis();
    }

    private InterstitialAdListener interstitialListener = new InterstitialAdListener() {
        @Override
        public void onError(final Ad ad, final AdError error) {

        }

        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onAdClicked(Ad ad) {
            AcbLog.i("AcbFBInterstitialAd", "onAdClicked(), user click the Ad");
            FacebookInterstitialAd.this.onAdClicked();
            clickTime = System.currentTimeMillis();
            // Each delta uses whatever its start stamp holds; a stamp that was never set stays 0,
            // so the difference is large and lands in the 3sUP bucket.
            logTimeEvent("impression_click", impressionTime, clickTime);
            logTimeEvent("display_click",displayTime,clickTime);
            logTimeEvent("adShow_click",showTime,clickTime);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            impressionTime = System.currentTimeMillis();
            logTimeEvent("adShow_impression",showTime,impressionTime);
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            AcbLog.i("AcbFBInterstitialAd", "onInterstitialDisplayed(), Ad display");
            onAdDisplayed();
            displayTime = System.currentTimeMillis();
            logTimeEvent("adShow_display",showTime,displayTime);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            AcbLog.i("AcbFBInterstitialAd", "onInterstitialDismissed(), user closed the Ad");
            onAdClosed();
        }
    };
    /**
     * All four stamps are epoch milliseconds and stay 0 until their callback or show() sets them.
     */
    private long impressionTime;
    private long clickTime;
    private long displayTime;

    private long showTime;
    /**
     * Static, so every instance shares one value; timing events are logged only when it equals
     * this ad's configured placement name.
     */
    public static String placementName;
    private void logTimeEvent(String eventName,long startTime,long endTime) {
        if(TextUtils.isEmpty(placementName)|| getVendorConfig() == null|| getVendorConfig().getPlacementName() == null || !placementName.equals(getVendorConfig().getPlacementName())){
            return;
        }
        if(getVendorConfig().getPlacementId().length <= 0){
            return;
        }
        // Buckets the delta by upper bound: 650 ms is past 500 and under 700, so it gives "700"; a
        // negative delta gives "0"; 3000 ms or more keeps "3sUP".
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
        // The event category joins the placement name and the first placement id, so name "home"
        // with id "123" gives "home123".
        AcbAnalytics.logEvent(getVendorConfig().getPlacementName()+getVendorConfig().getPlacementId()[0],eventName,value);
    }
}
