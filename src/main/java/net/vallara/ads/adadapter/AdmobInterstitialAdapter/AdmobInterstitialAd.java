/*
 * Wraps a loaded Google Mobile Ads interstitial so the base ad class receives its lifecycle
 * events. The constructor attaches a listener that forwards close, leave-application and open
 * callbacks to onAdClosed, onAdClicked and onAdDisplayed. show() displays only when the wrapped ad
 * exists and reports it is loaded. doRelease detaches the listener and drops both references, so
 * show() does nothing afterwards.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AdmobInterstitialAd extends AcbInterstitialAd {

    protected InterstitialAd interstitialAd;

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            AcbLog.i("AcbAdmobInterstitialAd", "onAdClosed(), user close the Ad");

            AdmobInterstitialAd.this.onAdClosed();
        }

        @Override
        public void onAdLeftApplication() {
            AcbLog.i("AcbAdmobInterstitialAd", "onAdLeftApplication(), user click the Ad");

            AdmobInterstitialAd.this.onAdClicked();
        }

        @Override
        public void onAdOpened() {
            AcbLog.i("AcbAdmobInterstitialAd", "onAdOpened(), Ad display");

            AdmobInterstitialAd.this.onAdDisplayed();
        }
    };

    public AdmobInterstitialAd(AcbVendorConfig vendorConfig, InterstitialAd interstitialAd) {
        super(vendorConfig);
        this.interstitialAd = interstitialAd;
        // Attaching here replaces the loading listener the adapter set earlier, so display events
        // from now on reach this wrapper.
        this.interstitialAd.setAdListener(adListener);
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // The null check makes a second release call harmless.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            adListener = null;
            interstitialAd = null;
        }
    }

    @Override
    public void show() {
        AcbLog.i("AcbAdmobInterstitialAd", "show(), interstitialAd = " + interstitialAd);

        if (null == interstitialAd) {
            return;
        }

        AcbLog.i("AcbAdmobInterstitialAd", "showAd(), interstitialAd.isLoaded() = " + interstitialAd.isLoaded());
        // An ad that is not yet loaded is skipped silently, with no error reported.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
