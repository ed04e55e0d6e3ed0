/*
 * Base for express ads, which are shown as a view. Subclasses supply the view through
 * getExpressAdView and call onExpressAdClicked when their vendor reports a click. That method logs
 * click analytics for vendors whose name ends in express or banner, then forwards the click to the
 * registered listener on the main thread. doRelease drops the listener, and the ad size is read
 * from the config, which must be an AcbExpressVendorConfig.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

import net.vallara.ads.common.utils.AcbLog;

public abstract class AcbExpressAd extends AcbAd {

    public static final int LOAD_AD_FAILED_REASON_ALREADY_CALLED = 10;
    public static final int LOAD_AD_FAILED_REASON_CREATE_ADAPTER_FAILED = 15;
    public static final int LOAD_AD_FAILED_REASON_IDS_NOT_SET = 12;
    public static final int LOAD_AD_FAILED_REASON_INTERNAL_ERROR = 6;
    public static final int LOAD_AD_FAILED_REASON_MEDIATED_VENDOR_SDK_NOT_EXIST = 14;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_ERROR = 2;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID = 13;
    /**
     * 广告load失败，无任何有效的fill。
     */
    public static final int LOAD_AD_FAILED_REASON_NO_FILL = 3;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT = 8;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID = 7;
    public static final int LOAD_AD_FAILED_REASON_SERVER_ERROR = 5;
    public static final int LOAD_AD_FAILED_REASON_TOO_FREQUENTLY_FROM_SDK = 4;
    public static final int LOAD_AD_FAILED_REASON_UNKNOWN = 1;
    public static final int LOAD_AD_FREQUENCY_INVALID = 11;


    private AcbExpressAdOnClickListener clickListener;
    public AcbExpressAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }
    @Override
    protected void doRelease() {
        super.doRelease();
        clickListener = null;
    }

    /**
     * Identity equality; hashCode is not overridden, so it stays consistent with Object's identity
     * hash.
     */
    @Override
    public boolean equals(Object object) {
        return this == object;
    }

    /**
     * Throws ClassCastException if the ad was built with a config of another AcbVendorConfig
     * subclass.
     */
    public AcbExpressVendorConfig.AdSize getAdSize(){
        return ((AcbExpressVendorConfig)config).getAdSize();
    }

    public abstract View getExpressAdView(Context context);
    public void setOnClickListener(AcbExpressAdOnClickListener onClickListener){
        clickListener = onClickListener;
    }

    protected void onExpressAdClicked(){
        // Lower-cased with Locale.US so the suffix test gives the same result whatever the device
        // locale.
        String vendorName  = getVendor().name().toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(vendorName)
                && (vendorName.endsWith("express") || vendorName.endsWith("banner"))) {
            AcbLog.d("AutopilotAdClick - " + vendorName);
            sendAutopilotAdClickEvent();
            AdEventLogger.logEvent("SelmeTra_AppShowAd", "click", null, getVendorConfig(), 1);
        }

        // The listener is read again inside the posted Runnable because doRelease may null it
        // before the main thread runs it; in that case the click is dropped.
        if (clickListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (clickListener != null) {
                        clickListener.onExpressAdClicked(AcbExpressAd.this);
                    }
                }
            });
        }
    }
    /**
     * 广告被点击时的监听者。<br>
     */
    public interface AcbExpressAdOnClickListener {
        void onExpressAdClicked(AcbExpressAd ad);
    }
}
