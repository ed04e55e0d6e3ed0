/*
 * Runs one ad load for a single vendor config as an AcbTaskExecutor: onStart creates the vendor's
 * adapter and starts it, and the adapter's completion callback ends the task through onSuccess
 * with the ads or onFailed with the error. LoadTask reads the ads back with getLoadedAds after
 * success, and cancel stops both the adapter and any pending failure timer.
 */
package net.vallara.ads.loader2;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.AdEventLogger;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.Task.AcbTaskOperationStatus;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * from {@link AcbAdAdapter} to {@link LoadTask} Glue layer
 */
public class SingleLoadTask extends AcbTaskExecutor {
    
    private AcbAdAdapter adapter;
    private Context context;
    private AcbVendorConfig vendorConfig;
    /**
     * Carries the create-adapter failure report; kept so cancel can stop it before it fires.
     */
    private AcbTaskTimer failTimer;
    private List<AcbAd> loadedAds;
    
    /**
     * 用于测试或调试每种Adapter的加载时间
     */
    private static int debugDelayMs = -1;
    
    public SingleLoadTask(Context context, AcbVendorConfig vendorConfig) {
        this.vendorConfig = vendorConfig;
        this.context = context;
    }
    
    /**
     * When no adapter can be created, the failure is still reported through a timer callback
     * rather than inside onStart, and the null check on failTimer keeps it to one report.
     */
    private void startAdapterLoad() {
        adapter = AcbAdAdapter.createAdapter(context, vendorConfig);
        if (adapter == null) {
            if (failTimer == null) {
                failTimer = new AcbTaskTimer();
                failTimer.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        AdEventLogger.logAdapterEvent("SelmeTra_AdapterRequest", "create_adapter_failed",
                                vendorConfig.name(), vendorConfig.getCountPerLoad());
                        onFailed(new AcbError(AcbNativeAd.CREATE_ADAPTER_FAILED, "CreateAdapterFailed"));
                    }
                });
            }
            return;
        }
        adapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
            
            @Override
            public void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error) {
                if (ads == null || ads.size() <= 0) {
                    AcbLog.d(getClass().getName(),
                            "SingleLoadTask(vendor = " + vendorConfig.getVendor().name() + ", cpm = " + vendorConfig
                                    .getCPM() + ") failed: " + error.getMessage());
                } else {
                    AcbLog.d(getClass().getName(),
                            "SingleLoadTask(vendor = " + vendorConfig.getVendor().name() + ", cpm = " + vendorConfig
                                    .getCPM() + ") loaded " + ads.size() + " ads");
                }
                // A non-null error fails the task even when ads came back, and ads are stored only
                // on success; clearing adapter afterwards keeps a later cancel from reaching a
                // finished adapter.
                if (error != null) {
                    onFailed(error);
                } else {
                    loadedAds = ads;
                    onSuccess();
                }
                SingleLoadTask.this.adapter = null;
            }
        });
        adapter.loadAd();
    }

    public List<AcbAd> getLoadedAds() {
        return loadedAds;
    }

    /**
     * Cancels the executor first, then the adapter or the pending failure timer, whichever exists.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (adapter != null) {
            adapter.cancel();
            adapter = null;
        }
        if (failTimer != null) {
            failTimer.cancel();
            failTimer = null;
        }
    }
    
    @Override
    protected void onStart() {
        AcbLog.d(getClass().getName(), "SingleVendor(vendor = " + vendorConfig.getVendor().name() + ", cpm = " + vendorConfig.getCPM() + ") load onStart");
        // Debug builds can delay each adapter load by debugDelayMs; the status check skips the
        // load if the task was canceled during the wait.
        if (AcbLog.isDebugging() && debugDelayMs > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getStatus() != AcbTaskOperationStatus.CANCELED) {
                        startAdapterLoad();
                    }
                }
            }, debugDelayMs);
        } else {
            startAdapterLoad();
        }
    }
}
