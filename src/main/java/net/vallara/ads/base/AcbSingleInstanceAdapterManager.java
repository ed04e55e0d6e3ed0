package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Coordinates one vendor SDK that serves at most one ad per key. All state changes run on the main
 * looper through mainHandler, so the two maps and the init flags are only touched on that thread.
 */
public abstract class AcbSingleInstanceAdapterManager
{
    private static final boolean assertionsDisabled;
    protected static Handler mainHandler;
    private Map<String, IAcbSingleInstanceAdapter> pendingAdapters = new HashMap();
    private boolean sdkInitialized = false;
    private boolean sdkInitializing = false;
    private Map<String, IAcbSingleInstanceAd> loadedAds = new HashMap();

    static
    {
        // With this flag fixed to true, the main-thread check in lookupVendorConfig never throws.
        assertionsDisabled = true;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private AcbVendorConfig lookupVendorConfig(String paramString)
    {
        if ((AcbLog.isDebugging()) && (!assertionsDisabled) && (Looper.getMainLooper() != Looper.myLooper()))
            throw new AssertionError(getClass().getSimpleName() + ".getVendorConfig() should call in MainThread!");
        if (this.pendingAdapters.containsKey(paramString))
            return ((AcbAdAdapter)this.pendingAdapters.get(paramString)).vendorConfig;
        if (this.loadedAds.containsKey(paramString))
            return ((AcbAd)this.loadedAds.get(paramString)).getVendorConfig();
        return null;
    }

    public void cancelAdapter(final String paramString, final IAcbSingleInstanceAdapter paramAcbSingleInstanceAdapter)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                AcbLog.d("AcbSingleInstanceAdapterManager", paramAcbSingleInstanceAdapter.getClass().getSimpleName() + " cancelled");
                // The adapter is removed only if it is the same instance registered under the key,
                // so a stale cancel cannot remove a newer load for that key.
                if ((AcbSingleInstanceAdapterManager.this.pendingAdapters.containsKey(paramString)) && (AcbSingleInstanceAdapterManager.this.pendingAdapters.get(paramString) == paramAcbSingleInstanceAdapter))
                {
                    AcbSingleInstanceAdapterManager.this.pendingAdapters.remove(paramString);
                    AcbSingleInstanceAdapterManager.this.doCancelAdapter(paramString, paramAcbSingleInstanceAdapter);
                }
            }
        });
    }

    protected abstract void doCancelAdapter(String paramString, IAcbSingleInstanceAdapter paramAcbSingleInstanceAdapter);

    protected abstract void doInitSDK(Application paramApplication, Handler paramHandler, Runnable paramRunnable);

    protected abstract void doLoadAdapter(String paramString, IAcbSingleInstanceAdapter paramAcbSingleInstanceAdapter);

    protected abstract void doReleaseAd(String paramString, IAcbSingleInstanceAd paramAcbSingleInstanceAd);

    protected abstract void doShowAd(String paramString, IAcbSingleInstanceAd paramAcbSingleInstanceAd);

    /**
     * Init runs once. The first call marks the SDK as initializing and posts doInitSDK on
     * paramHandler1. Later calls, while init is running or after it has finished, only post the
     * callback on paramHandler2. A call made after a failed init starts init again.
     */
    public void initSDK(final Application paramApplication, final Handler paramHandler1, final Handler paramHandler2, final Runnable paramRunnable)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                Handler localHandler;
                Runnable localRunnable;
                if ((!AcbSingleInstanceAdapterManager.this.sdkInitializing) && (!AcbSingleInstanceAdapterManager.this.sdkInitialized))
                {
                    AcbSingleInstanceAdapterManager.this.sdkInitializing = true;
                    localHandler = paramHandler1;
                    localRunnable = new Runnable()
                    {
                        public void run()
                        {
                            AcbSingleInstanceAdapterManager.this.doInitSDK(paramApplication, paramHandler2, paramRunnable);
                        }
                    };
                }
                else
                {
                    // Already initializing or initialized: just run the callback
                    if ((paramHandler2 == null) || (paramRunnable == null))
                        return;
                    localHandler = paramHandler2;
                    localRunnable = paramRunnable;
                }
                localHandler.post(localRunnable);
            }
        });
    }

    /**
     * Both flag updates happen on the main thread, which keeps them ordered with the check in
     * initSDK.
     */
    protected void initSDKSuccess(final Handler paramHandler, final Runnable paramRunnable)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                AcbLog.d("AcbSingleInstanceAdapterManager", getClass().getSimpleName() + " initialize success");
                AcbSingleInstanceAdapterManager.this.sdkInitializing = false;
                AcbSingleInstanceAdapterManager.this.sdkInitialized = true;
                if ((paramHandler != null) && (paramRunnable != null))
                    paramHandler.post(paramRunnable);
            }
        });
    }

    protected void initSDKfailed(final Handler paramHandler, final Runnable paramRunnable)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                AcbLog.d("AcbSingleInstanceAdapterManager", getClass().getSimpleName() + " initialize failed");
                AcbSingleInstanceAdapterManager.this.sdkInitializing = false;
                // Clearing both flags allows a later initSDK call to retry.
                AcbSingleInstanceAdapterManager.this.sdkInitialized = false;
                if ((paramHandler != null) && (paramRunnable != null))
                    paramHandler.post(paramRunnable);
            }
        });
    }

    public boolean isSDKAlreadyInit()
    {
        return this.sdkInitialized;
    }

    /**
     * The Handler is created on the caller's thread, so that thread needs a Looper, and
     * doLoadAdapter runs back on it. Rejected loads fail with code 6 when the SDK is not
     * initialized and with code 10 when the key is already pending or loaded.
     */
    public void loadAdapter(final String paramString, final IAcbSingleInstanceAdapter paramAcbSingleInstanceAdapter)
    {
        final Handler localHandler = new Handler();
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (!AcbSingleInstanceAdapterManager.this.sdkInitialized)
                {
                    AcbLog.e(paramAcbSingleInstanceAdapter.getClass().getSimpleName() + " has not initialized");
                    ((AcbAdAdapter)paramAcbSingleInstanceAdapter).adsLoadFailed(new AcbError(6, paramAcbSingleInstanceAdapter.getClass().getSimpleName() + " has not initialized"));
                }
                else if ((AcbSingleInstanceAdapterManager.this.pendingAdapters.containsKey(paramString)) || (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(paramString)))
                    ((AcbAdAdapter)paramAcbSingleInstanceAdapter).adsLoadFailed(new AcbError(10, paramAcbSingleInstanceAdapter.getClass().getSimpleName() + " already loaded."));
                else
                {
                    // The key is registered before doLoadAdapter is posted, so a second load for
                    // the same key arriving in the meantime is rejected as already loaded.
                    AcbSingleInstanceAdapterManager.this.pendingAdapters.put(paramString, paramAcbSingleInstanceAdapter);
                    localHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            AcbSingleInstanceAdapterManager.this.doLoadAdapter(paramString, paramAcbSingleInstanceAdapter);
                        }
                    });
                }
            }
        });
    }

    protected void loadAdapterFailed(final String paramString, final AcbError paramAcbError)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                // Results for keys that are no longer pending, such as cancelled ones, are
                // ignored.
                if (AcbSingleInstanceAdapterManager.this.pendingAdapters.containsKey(paramString))
                {
                    AcbLog.e("AcbSingleInstanceAdapterManager", ((AcbSingleInstanceAdapterManager.IAcbSingleInstanceAdapter)AcbSingleInstanceAdapterManager.this.pendingAdapters.get(paramString)).getClass().getSimpleName() + " load failed: " + paramAcbError.getMessage());
                    ((AcbAdAdapter)AcbSingleInstanceAdapterManager.this.pendingAdapters.get(paramString)).adsLoadFailed(paramAcbError);
                    AcbSingleInstanceAdapterManager.this.pendingAdapters.remove(paramString);
                    // Any loaded ad for the key is dropped as well, leaving the key free.
                    AcbSingleInstanceAdapterManager.this.loadedAds.remove(paramString);
                }
            }
        });
    }

    protected void loadAdapterSuccess(final String paramString)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (AcbSingleInstanceAdapterManager.this.pendingAdapters.containsKey(paramString))
                {
                    // The ad is created while the adapter is still pending, so lookupVendorConfig
                    // returns the adapter's config. The adapter is removed only after it has been
                    // notified.
                    AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd localAcbSingleInstanceAd = ((AcbSingleInstanceAdapterManager.IAcbSingleInstanceAdapter)AcbSingleInstanceAdapterManager.this.pendingAdapters.get(paramString)).createAcbAd(AcbSingleInstanceAdapterManager.this.lookupVendorConfig(paramString));
                    AcbSingleInstanceAdapterManager.this.loadedAds.put(paramString, localAcbSingleInstanceAd);
                    ArrayList localArrayList = new ArrayList();
                    localArrayList.add((AcbAd) localAcbSingleInstanceAd);
                    ((AcbAdAdapter)AcbSingleInstanceAdapterManager.this.pendingAdapters.get(paramString)).adsLoadFinished(localArrayList);
                    AcbSingleInstanceAdapterManager.this.pendingAdapters.remove(paramString);
                }
            }
        });
    }

    protected void onAdClicked(final String paramString)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                // Events for keys with no loaded ad, such as released ones, are dropped. The same
                // holds for the other event relays below.
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(paramString))
                    ((AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd)AcbSingleInstanceAdapterManager.this.loadedAds.get(paramString)).onSingleInstanceAdClicked();
            }
        });
    }

    protected void onAdClosed(final String paramString)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(paramString))
                    ((AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd)AcbSingleInstanceAdapterManager.this.loadedAds.get(paramString)).onSingleInstanceAdClosed();
            }
        });
    }

    protected void onAdDisplayed(final String paramString)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(paramString))
                    ((AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd)AcbSingleInstanceAdapterManager.this.loadedAds.get(paramString)).onSingleInstanceAdDisplayed();
            }
        });
    }

    protected void onAdRewarded(final String paramString)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(paramString))
                    ((AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd)AcbSingleInstanceAdapterManager.this.loadedAds.get(paramString)).onSingleInstanceAdRewarded();
            }
        });
    }

    public void releaseAd(final String paramString, final IAcbSingleInstanceAd paramAcbSingleInstanceAd)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                // doReleaseAd runs only on the first release of a key; repeated releases do
                // nothing.
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(paramString))
                {
                    AcbSingleInstanceAdapterManager.this.loadedAds.remove(paramString);
                    AcbSingleInstanceAdapterManager.this.doReleaseAd(paramString, paramAcbSingleInstanceAd);
                }
            }
        });
    }

    public void showAd(final String paramString, final IAcbSingleInstanceAd paramAcbSingleInstanceAd)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                // Showing is skipped for a key with no loaded ad, including one already released.
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(paramString))
                    AcbSingleInstanceAdapterManager.this.doShowAd(paramString, paramAcbSingleInstanceAd);
            }
        });
    }

    public static abstract interface IAcbSingleInstanceAd
    {
        public abstract void onSingleInstanceAdClicked();

        public abstract void onSingleInstanceAdClosed();

        public abstract void onSingleInstanceAdDisplayed();

        public abstract void onSingleInstanceAdRewarded();
    }

    public static abstract interface IAcbSingleInstanceAdapter
    {
        public abstract AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd createAcbAd(AcbVendorConfig paramAcbVendorConfig);
    }
}
