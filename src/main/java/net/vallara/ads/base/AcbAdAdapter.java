/*
 * Base class for one ad network adapter that loads ads once and reports the result to a single
 * completion listener. loadAd checks state, frequency and network, starts a timeout, then calls
 * the subclass's onLoad, either directly or after a reflective SDK initializer. Subclasses report
 * back from any thread through adsLoadFinished or adsLoadFailed. Those calls post to the thread
 * that called loadAd; from there the result goes through an AcbTaskTimer, is logged, is passed to
 * the listener, and is followed by cancel(), which stops the timers and detaches the listener. The
 * status moves from INIT to RUNNING and then to SUCCESS, FAILED or CANCELED, and only the first
 * change out of RUNNING sticks.
 */
package net.vallara.ads.base;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.Task.AcbTaskOperationStatus;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loader.NetworkUtils;

abstract public class AcbAdAdapter {
    /**
     * Shared by all adapters: a background looper thread for SDK initialization work and a handler
     * on the main looper.
     */
    static protected Handler initSdkHandler;
    static protected Handler mainHandler;

    static {
        HandlerThread handlerThread = new HandlerThread("Init SDK Thread");
        handlerThread.start();
        initSdkHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Default load timeout: 1000 * 60 = 60000.
     */
    protected final static int LOAD_TIMEOUT = 1000 * 60;
    private static Map<AdapterConfig, Queue<Long>> loadTimestamps = new HashMap<>();
    protected AcbVendorConfig vendorConfig;
    protected Context context;
    private long loadStartTime;
    private Handler callbackHandler;
    private AcbAdOnCompletionListener completionListener;
    private AcbTaskTimer loadTimer;
    private AcbTaskTimer timeoutTimer;
    /**
     * Gates loadAd: only an adapter still in INIT may start a load.
     */
    private AcbTaskOperationStatus status = AcbTaskOperationStatus.INIT;

    protected AcbAdAdapter(Context ctx, AcbVendorConfig config) {
        vendorConfig = config;
        // Uses the application context by default, so the adapter does not hold an Activity;
        // subclasses that need one override needActivityContext.
        context = needActivityContext() ? ctx : ctx.getApplicationContext();
        // Called from the constructor, so subclass overrides run before the subclass's own fields
        // are initialized.
        updateVendor();
    }

    protected boolean needActivityContext() {
        return false;
    }

    abstract public void updateVendor();

    private void invokeOnLoad() {
        try {
            // Exceptions thrown synchronously by onLoad become an UNEXPECT_REASON failure carrying
            // the stack trace, instead of escaping loadAd.
            onLoad();
        } catch (Exception e) {
            adsLoadFailed(new AcbError(AcbNativeAd.UNEXPECT_REASON, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
        }
    }

    /**
     * Returning false makes loadAd call the adapter class's static initializeSDK first and defer
     * onLoad to its callback.
     */
    protected boolean isAlreadyInit() {
        return true;
    }

    public static AcbAdAdapter createAdapter(Context context, AcbVendorConfig vendorConfig) {
        try {
            if (vendorConfig == null) {
				return null;
			}

            // Looks the class up by vendor name and asks its static initSDK(Context) whether the
            // SDK can run. Only then does it build the adapter through its public (Context,
            // AcbVendorConfig) constructor. Every failure ends in null, including a missing class
            // or method, a null result from initSDK, or a throwing constructor.
            Class<?> adapterClass = AcbAdapterClassLoader.classForVendorType(vendorConfig.name());
			// getDeclaredMethod finds only methods declared on the class itself, so each adapter
			// must declare its own static initSDK.
			boolean success = (Boolean) (adapterClass.getDeclaredMethod("initSDK", Context.class)).invoke(null, context);

			if(success) {
				Class<?>[] parameterTypes = { Context.class, AcbVendorConfig.class };

                adapterClass.getDeclaredConstructors();
                Constructor<?> constructor = adapterClass.getConstructor(parameterTypes);

				return (AcbAdAdapter) constructor.newInstance(context, vendorConfig);
			} else {
				return null;
			}

		} catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return null;
    }

    abstract public void onLoad();

    public void setAdsOnCompletion(AcbAdOnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    private void handleLoadFinished(final List<AcbAd> ads) {
        if (loadTimer != null) {
            loadTimer.cancel();
        }

        if (AcbLog.isDebugging()) {
            AcbLog.d("AcbAd", "onLoadFinished ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlacementId()));
        }

        loadTimer = new AcbTaskTimer();
        loadTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                // Only a load still RUNNING becomes SUCCESS; a cancelled or failed load keeps its
                // status.
                if (status == AcbTaskOperationStatus.RUNNING) {
                    status = AcbTaskOperationStatus.SUCCESS;
                }

                if (completionListener != null) {
                    List<AcbAd> resultAds = ads;
                    // Extra ads are trimmed to countPerLoad. With countPerLoad 2 and three ads,
                    // the listener gets the first two and the shortfall is 0; with one ad it gets
                    // one and the shortfall is 1. A null list counts as a shortfall of the full
                    // countPerLoad.
                    if (ads != null && ads.size() > vendorConfig.getCountPerLoad()) {
                        resultAds = ads.subList(0, vendorConfig.getCountPerLoad());
                    }

                    int adCountLoaded = resultAds != null ? resultAds.size() : 0;
                    int adCountNotEnough = (resultAds == null ? vendorConfig.getCountPerLoad() : (vendorConfig.getCountPerLoad() - resultAds.size()));

                    // Both events are logged on every delivered success, the second one even when
                    // the shortfall is 0.
                    AdEventLogger.logEvent("SelmeTra_AdapterRequest",
                            "success",
                            AdEventLogger.formatDuration(System.currentTimeMillis() - loadStartTime),
                            vendorConfig, adCountLoaded);
                    AdEventLogger.logEvent("SelmeTra_AdapterRequest",
                            "failed_not_enough",
                            AdEventLogger.formatDuration(System.currentTimeMillis() - loadStartTime),
                            vendorConfig, adCountNotEnough);

                    completionListener.adOnCompletion(AcbAdAdapter.this, resultAds, null);
                } else if(ads != null) {
                    // With no listener left, as after cancel(), nobody will take the ads, so each
                    // one is released here.
                    for(AcbAd ad : ads) {
                        if(ad != null) {
                            ad.release();
                        }
                    }
                }
                // Status is no longer RUNNING here, so cancel() logs no cancel event; it only
                // stops the timers and detaches the listener.
                cancel();
            }
        });
    }

    private void handleLoadFailed(final AcbError error) {
        if (loadTimer != null) {
            loadTimer.cancel();
        }

        if (AcbLog.isDebugging()) {
            AcbLog.d("AcbAd", "onLoadFaild ad(vendor=" + vendorConfig.getVendor()
                    + ", ids=" + Arrays.asList(vendorConfig.getPlacementId()) + ": " + error);
        }

        loadTimer = new AcbTaskTimer();
        loadTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                if (status == AcbTaskOperationStatus.RUNNING) {
                    status = AcbTaskOperationStatus.FAILED;
                }
                if (completionListener != null) {
                    String errorName;
                    // Maps the reason code to the event label; any code not listed, including
                    // UNEXPECT_REASON and IDS_NOT_SET, is logged as failed_sdk_error.
                    switch (error.getCode()) {
                        case AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_ERROR:
                            errorName = "failed_network_not_reachable";
                            break;
                        case AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID:
                            errorName = "failed_network_type_forbidden";
                            break;
                        case AcbNativeAd.LOAD_AD_FREQUENCY_INVALID:
                            errorName = "failed_too_frequency";
                            break;
                        case AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT:
                            errorName = "failed_request_timeout";
                            break;
                        case AcbNativeAd.LOAD_AD_FAILED_REASON_ALREADY_CALLED:
                            errorName = "failed_already_called";
                            break;
                        default:
                            errorName = "failed_sdk_error";
                            break;
                    }
                    // The detail joins the error message and the elapsed time with "$&", for
                    // example "Request Timeout$&" followed by the formatted duration.
                    AdEventLogger.logEvent("SelmeTra_AdapterRequest", errorName,
                            error.getMessage() + "$&" + AdEventLogger.formatDuration(System.currentTimeMillis() - loadStartTime),
                            vendorConfig, vendorConfig.getCountPerLoad());
                    completionListener.adOnCompletion(AcbAdAdapter.this, null, error);
                }
                cancel();
            }
        });
    }

    public void loadAd() {
        AcbError error = null;

        AdEventLogger.logEvent("SelmeTra_AdapterRequest", "request",
                null, vendorConfig, vendorConfig.getCountPerLoad());
        // The do/while(false) block lets each failed check break to the single adsLoadFailed
        // below, while a started load returns early.
        do {
            if (status != AcbTaskOperationStatus.INIT) {
                error = new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_ALREADY_CALLED, "loadAd already called");
                break;
            }
            // Binds result delivery to the calling thread's Looper, so loadAd must run on a thread
            // that has one; before this line, adsLoadFailed and adsLoadFinished do nothing.
            callbackHandler = new Handler();
            // Set before the checks below so that their failures move the status from RUNNING to
            // FAILED.
            status = AcbTaskOperationStatus.RUNNING;

            if (!AdFrequencyChecker.isRequestAllowed(context, vendorConfig.getVendor())) {
                error = new AcbError(AcbNativeAd.LOAD_AD_FREQUENCY_INVALID, "fetchAds() too frequecy");
                break;
            }
            if (!NetworkUtils.isNetworkConnected()) {
                error = new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_ERROR, "NetworkNotReachable");
                break;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) AcbApplicationHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();
            // Having no active network also counts as a forbidden network type.
            if (activeNetwork == null || !vendorConfig.isNetworkAllowed(activeNetwork.getType())) {
                error = new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_NETWORK_TYPE_FORBID, "loadAd is forbidden by networkType");
                break;
            }

            if (AcbLog.isDebugging()) {
                AcbLog.d("AcbAd", "Start to load ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlacementId()));
            }
            timeoutTimer = new AcbTaskTimer();

            // The timeout reports through adsLoadFailed like any other failure, after the delay
            // from getLoadTimeout().
            timeoutTimer.runAsync(new Runnable() {
                @Override
                public void run() {
                    adsLoadFailed(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT, "Request Timeout"));
                }
            }, getLoadTimeout());

            // Start time for the durations logged with the result.
            loadStartTime = System.currentTimeMillis();

            if (isAlreadyInit()) {
                invokeOnLoad();
            } else {
                Runnable callBack = new Runnable() {
                    @Override
                    public void run() {
                        // Skips onLoad if the load was cancelled while the SDK was initializing.
                        if (status != AcbTaskOperationStatus.CANCELED) {
                            invokeOnLoad();
                        }
                    }
                };
                Class<?> adapterClass = AcbAdapterClassLoader.classForVendorType(vendorConfig.name());
                // If the class lookup gives null, neither initialization nor onLoad runs, and only
                // the timeout ends the load.
                if(adapterClass != null) {
                    try {
                        (adapterClass.getDeclaredMethod("initializeSDK", Application.class, Runnable.class)).invoke(null, AcbApplicationHelper.getApplication(), callBack);
                    } catch (Exception e) {
                        e.printStackTrace();
                        adsLoadFailed(new AcbError(AcbNativeAd.UNEXPECT_REASON, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
                    }
                }
            }

            return;
        } while (false);

        adsLoadFailed(error);
    }

    /**
     * Cancels the timeout and delivery timers, marks a running load CANCELED and logs a cancel
     * event. It then drops the listener, so later results are released or discarded instead of
     * delivered.
     */
    public void cancel() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (loadTimer != null) {
            loadTimer.cancel();
        }
        if (status == AcbTaskOperationStatus.RUNNING) {
            AdEventLogger.logEvent("SelmeTra_AdapterRequest", "cancel",
                    null, vendorConfig, vendorConfig.getCountPerLoad());
            status = AcbTaskOperationStatus.CANCELED;
            if (AcbLog.isDebugging()) {
                AcbLog.d("AcbAd", "Cancel loading ad(vendor=" + vendorConfig.getVendor() + ", ids=" + Arrays.asList(vendorConfig.getPlacementId()));
            }
        }
        completionListener = null;
    }

    protected void adsLoadFailed(final AcbError error) {
        // Results reported before loadAd created callbackHandler are dropped; otherwise they are
        // handled on loadAd's thread, whatever thread the SDK called from.
        if (callbackHandler != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleLoadFailed(error);
                }
            });
        }
    }

    protected void adsLoadFinished(final List<AcbAd> ads) {
        if (callbackHandler != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleLoadFinished(ads);
                }
            });
        }
    }

    public AcbTaskOperationStatus getStatus() {
        return status;
    }

    protected int getLoadTimeout() {
        // Reads adAdapter/<vendor in lower case>/loadTimeOut from AdConfig, with LOAD_TIMEOUT as
        // the default value.
        return AdConfig.optInteger(LOAD_TIMEOUT, "adAdapter", vendorConfig.getVendor().name().toLowerCase(Locale.US), "loadTimeOut");
    }

    /**
     * True only when the process with this pid is listed and its name equals the application's
     * processName; a missing ActivityManager or process list gives false.
     */
    protected static boolean isRunningOnMainProcess(Context context) {
        final int myPid = android.os.Process.myPid();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        final String myProcessName = (applicationInfo != null ? applicationInfo.processName : "");

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
            if (processInfos != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                    if (processInfo.pid == myPid) {
                        return TextUtils.equals(myProcessName, processInfo.processName);
                    }
                }
            }
        }
        return false;
    }

    public interface AcbAdOnCompletionListener {
        public void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error);
    }

    /**
     * While the keyguard is up, the intent is also kept and started again on ACTION_USER_PRESENT,
     * and then the receiver unregisters itself. One receiver waits at a time and starts the latest
     * intent. Any Throwable here is swallowed.
     */
    public class AcbContext extends ContextWrapper {
        private Intent pendingIntent;

        public AcbContext(Context base) {
            super(base);
        }

        @Override
        public void startActivity(Intent intent) {
            try {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    // Checked before the overwrite, so only the first call while locked registers
                    // a receiver; later calls just replace the intent it will start.
                    boolean waiting = pendingIntent != null;
                    pendingIntent = intent;
                    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (pendingIntent != null) {
                                AcbContext.super.startActivity(pendingIntent);
                                pendingIntent = null;
                            }
                            // The receiver removes itself after the first user-present broadcast,
                            // so the next call made while locked registers a new one.
                            AcbContext.this.unregisterReceiver(this);
                        }
                    };
                    if (!waiting) {
                        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
                    }
                }
                super.startActivity(intent);
            } catch (Throwable t) {
            }
        }
    }
}
