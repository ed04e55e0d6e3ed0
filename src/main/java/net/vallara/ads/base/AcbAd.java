package net.vallara.ads.base;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.analytics.AcbAnalytics;

/**
 * Base of every loaded ad. An ad lives for its vendor's live time (AdapterConfig, in seconds) from
 * the moment it is created; when that has passed it is expired and its expire listener is told, or,
 * when only a cache listener is set, that one. release() runs once.
 */
public abstract class AcbAd {
    /**
     * Shared main-looper handler. Each ad posts its expiry with itself as the token, so release()
     * removes only that ad's callback.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected AcbVendorConfig config;
    private final long expiredTime;
    private AcbAdListener adListener;
    private AcbCacheExpireListener cacheExpireListener;
    private Throwable releaseLocation;
    private String uiTag;

    /**
     * Runs on the main looper. After release() it is removed and both listeners are null, so it
     * tells no one.
     */
    private final Runnable expireRunnable = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onAdExpired(AcbAd.this);
            } else if (cacheExpireListener != null) {
                cacheExpireListener.onAdCacheExpired(AcbAd.this);
            }
        }
    };

    public AcbAd(AcbVendorConfig vendorConfig) {
        config = vendorConfig;
        // Must be on the uptimeMillis scale because postAtTime uses it. Deep sleep does not count
        // toward the live time. For example, a live time of 3600 s adds 3,600,000 ms.
        expiredTime = SystemClock.uptimeMillis() + vendorConfig.getLiveTime() * 1000L;
        mainHandler.postAtTime(expireRunnable, this, expiredTime);
    }

    public AcbVendorConfig getVendorConfig() {
        return config;
    }

    public AdapterConfig getVendor() {
        return config.getVendor();
    }

    public float getCpm() {
        return config.getCPM();
    }

    /**
     * When the ad expires, on the SystemClock.uptimeMillis() scale.
     */
    public long getExpiredTime() {
        return expiredTime;
    }

    public boolean isExpired() {
        return SystemClock.uptimeMillis() >= expiredTime;
    }

    public void setAdExpireListener(AcbAdListener listener) {
        adListener = listener;
    }

    public void setAdCacheExpireListener(AcbCacheExpireListener listener) {
        cacheExpireListener = listener;
    }

    /**
     * Releases the ad once; later calls do nothing. Where it was released is kept for
     * getLocationThrowable().
     */
    public void release() {
        // The saved Throwable is also the released flag, so doRelease() runs at most once.
        if (releaseLocation != null) {
            return;
        }
        releaseLocation = new Throwable("ad released here");
        // Drops the pending expiry posted with this ad as token, so no listener is told after
        // release.
        mainHandler.removeCallbacksAndMessages(this);
        adListener = null;
        cacheExpireListener = null;
        doRelease();
    }

    protected void doRelease() {
    }

    public Throwable getLocationThrowable() {
        return releaseLocation;
    }

    protected void sendAutopilotAdClickEvent() {
        Map<String, String> params = new HashMap<>();
        // A null uiTag is sent as an empty placement.
        params.put("vendor", getVendor().name());
        params.put("placement", uiTag == null ? "" : uiTag);
        AcbAnalytics.logEvent("Autopilot_AdClick", params);
    }

    public String getAdinfo() {
        return "vendor=" + getVendor() + ", cpm=" + getCpm() + ", expireTime=" + getExpiredTime();
    }

    public String getPackageName() {
        return "";
    }

    public void preLoadIcon() {
    }

    public void preLoadImage() {
    }

    public void setUITag(String tag) {
        uiTag = tag;
    }

    public interface AcbAdListener {
        void onAdExpired(AcbAd ad);

        void onAdWillExpired(AcbAd ad);
    }

    public interface AcbCacheExpireListener {
        void onAdCacheExpired(AcbAd ad);
    }
}
