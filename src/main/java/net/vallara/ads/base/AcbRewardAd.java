/*
 * Base class for reward ads that subclasses drive by calling the protected on* hooks when the
 * vendor reports an event. Each hook first notifies the listener, if one is set, and then logs the
 * event, so logging happens with or without a listener. The reward amount is drawn from the vendor
 * config's coin range at the moment of the reward. doRelease drops the listener, so no callbacks
 * reach it afterwards.
 */
package net.vallara.ads.base;

import android.text.TextUtils;

import java.util.Locale;
import java.util.Random;

import net.vallara.ads.common.utils.AcbLog;

/**
 * Base for reward ads; forwards click, close, display and reward events to an optional listener
 * and logs each one as an "SelmeTra_AppShowAd" event.
 */
public abstract class AcbRewardAd extends AcbAd
{
    /**
     * Load failure codes. AcbSingleInstanceAdapterManager.loadAdapter reports codes 6 and 10 as
     * bare numbers, and these match the internal-error and already-called values here.
     */
    public static final int LOAD_AD_FAILED_REASON_ALREADY_CALLED = 10;
    public static final int LOAD_AD_FAILED_REASON_IDS_NOT_SET = 12;
    public static final int LOAD_AD_FAILED_REASON_INTERNAL_ERROR = 6;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_ERROR = 2;
    public static final int LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID = 13;
    public static final int LOAD_AD_FAILED_REASON_NO_FILL = 3;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT = 8;
    public static final int LOAD_AD_FAILED_REASON_REQUEST_URL_INVALID = 7;
    public static final int LOAD_AD_FAILED_REASON_SERVER_ERROR = 5;
    public static final int LOAD_AD_FAILED_REASON_TOO_FREQUENTLY_FROM_SDK = 4;
    public static final int LOAD_AD_FAILED_REASON_UNKNOWN = 1;
    public static final int LOAD_AD_FREQUENCY_INVALID = 11;
    public static final int LOAD_RESOURCE_NOT_SUPPORT = 14;
    /**
     * May be null at any time: every hook checks it before calling, and doRelease sets it back to
     * null.
     */
    private IAcbRewardAdListener rewardAdListener;

    public AcbRewardAd(AcbVendorConfig vendorConfig)
    {
        super(vendorConfig);
    }

    /**
     * Both bounds are read from the vendor config on every call, so a changed config affects the
     * next reward. The default config has both bounds at 1, which returns 1 without touching
     * Random.
     */
    private int pickRewardCoin()
    {
        int max = getVendorConfig().getRewardCoinMax();
        int min = getVendorConfig().getRewardCoinMin();
        if (max == min)
            return max;
        // Both bounds are included: with min 1 and max 5 the result is 1 to 5. If max is below
        // min, nextInt receives a non-positive bound and throws.
        return min + new Random().nextInt(max - min + 1);
    }

    @Override
    protected void doRelease()
    {
        // The listener is cleared before the base release runs, so a hook fired during or after
        // release finds it null and only logs.
        this.rewardAdListener = null;
        super.doRelease();
    }

    @Override
    public boolean equals(Object object)
    {
        // Equality is identity; the null and instanceof checks add nothing beyond this ==
        // object.
        return (object != null) && ((object instanceof AcbRewardAd)) && (this == object);
    }

    protected void onAdClicked()
    {
        // The name is lowercased with Locale.US so the "reward" test does not depend on the device
        // language.
        String vendorName = getVendor().name().toLowerCase(Locale.US);
        if ((!TextUtils.isEmpty(vendorName)) && (vendorName.contains("reward")))
        {
            AcbLog.d("AutopilotAdClick - " + vendorName);
            sendAutopilotAdClickEvent();
        }
        if (this.rewardAdListener != null)
            this.rewardAdListener.onAdClicked();
        AdEventLogger.logEvent("SelmeTra_AppShowAd", "click", null, getVendorConfig(), 1);
    }

    protected void onAdClosed()
    {
        if (this.rewardAdListener != null)
            this.rewardAdListener.onAdClosed();
        AdEventLogger.logEvent("SelmeTra_AppShowAd", "close", null, getVendorConfig(), 1);
    }

    protected void onAdDisplay()
    {
        if (this.rewardAdListener != null)
            this.rewardAdListener.onAdDisplay();
        AdEventLogger.logEvent("SelmeTra_AppShowAd", "show_success", null, getVendorConfig(), 1);
    }

    protected void onRewarded()
    {
        // A coin count is drawn only when a listener exists, and each reward call draws a new one.
        if (this.rewardAdListener != null)
            this.rewardAdListener.onRewarded(pickRewardCoin());
        AdEventLogger.logEvent("SelmeTra_AppShowAd", "reward", null, getVendorConfig(), 1);
    }

    public void setRewardAdListener(IAcbRewardAdListener listener)
    {
        this.rewardAdListener = listener;
    }

    public abstract void show();

    public static abstract interface IAcbRewardAdListener
    {
        public abstract void onAdClicked();

        public abstract void onAdClosed();

        public abstract void onAdDisplay();

        public abstract void onRewarded(int count);
    }
}
