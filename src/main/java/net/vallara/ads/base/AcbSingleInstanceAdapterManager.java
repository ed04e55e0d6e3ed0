/*
 * Keeps per-key state for an ad SDK that allows one ad per key. Every public and protected entry
 * point posts its work to the main looper, so the two maps and the init flags are only touched
 * there. Init goes from initSDK to the subclass's doInitSDK, which reports back through
 * initSDKSuccess or initSDKfailed. A load needs a successful init: loadAdapter parks the adapter
 * in pendingAdapters and calls doLoadAdapter, and then loadAdapterSuccess or loadAdapterFailed
 * resolves it. The success path turns the adapter into an ad held in loadedAds, and vendor events,
 * show and release then reach that ad by the same key.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public abstract class AcbSingleInstanceAdapterManager
{
    /**
     * Set to true in the static block, so the main-thread check in lookupVendorConfig never
     * throws.
     */
    private static final boolean assertionsDisabled;
    protected static Handler mainHandler;
    /**
     * Keys whose load has started but not yet been resolved. loadAdapter refuses a key that is
     * present in either this map or loadedAds.
     */
    private Map<String, IAcbSingleInstanceAdapter> pendingAdapters = new HashMap();
    /**
     * Only initSDKSuccess sets this and initSDKfailed clears it. loadAdapter refuses every load
     * while it is false.
     */
    private boolean sdkInitialized = false;
    /**
     * True from the first initSDK until the subclass reports success or failure. It stops a second
     * doInitSDK from starting in the meantime.
     */
    private boolean sdkInitializing = false;
    private Map<String, IAcbSingleInstanceAd> loadedAds = new HashMap();

    static
    {
        assertionsDisabled = true;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Checks pending adapters before loaded ads and returns null for an unknown key. Entries are
     * cast to AcbAdAdapter and AcbAd, so the adapters and ads stored here must extend those
     * classes.
     */
    private AcbVendorConfig lookupVendorConfig(String key)
    {
        if ((AcbLog.isDebugging()) && (!assertionsDisabled) && (Looper.getMainLooper() != Looper.myLooper()))
            throw new AssertionError(getClass().getSimpleName() + ".getVendorConfig() should call in MainThread!");
        if (this.pendingAdapters.containsKey(key))
            return ((AcbAdAdapter)this.pendingAdapters.get(key)).vendorConfig;
        if (this.loadedAds.containsKey(key))
            return ((AcbAd)this.loadedAds.get(key)).getVendorConfig();
        return null;
    }

    public void cancelAdapter(final String key, final IAcbSingleInstanceAdapter adapter)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                AcbLog.d("AcbSingleInstanceAdapterManager", adapter.getClass().getSimpleName() + " cancelled");
                // Only the adapter instance still pending under the key is cancelled. A call for a
                // key that has already loaded or failed, or that holds another adapter, does
                // nothing, and doCancelAdapter is then not called.
                if ((AcbSingleInstanceAdapterManager.this.pendingAdapters.containsKey(key)) && (AcbSingleInstanceAdapterManager.this.pendingAdapters.get(key) == adapter))
                {
                    AcbSingleInstanceAdapterManager.this.pendingAdapters.remove(key);
                    AcbSingleInstanceAdapterManager.this.doCancelAdapter(key, adapter);
                }
            }
        });
    }

    protected abstract void doCancelAdapter(String key, IAcbSingleInstanceAdapter adapter);

    /**
     * The init flags change only in initSDKSuccess and initSDKfailed. An implementation must call
     * one of them; otherwise sdkInitializing stays true and no later initSDK retries.
     */
    protected abstract void doInitSDK(Application application, Handler callbackHandler, Runnable callback);

    protected abstract void doLoadAdapter(String key, IAcbSingleInstanceAdapter adapter);

    protected abstract void doReleaseAd(String key, IAcbSingleInstanceAd ad);

    protected abstract void doShowAd(String key, IAcbSingleInstanceAd ad);

    /**
     * Init runs once. The first call marks the SDK as initializing and posts doInitSDK on
     * initHandler. Later calls, while init is running or after it has finished, only post the
     * callback on callbackHandler. A call made after a failed init starts init again.
     */
    public void initSDK(final Application application, final Handler initHandler, final Handler callbackHandler, final Runnable callback)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                Handler handler;
                Runnable task;
                if ((!AcbSingleInstanceAdapterManager.this.sdkInitializing) && (!AcbSingleInstanceAdapterManager.this.sdkInitialized))
                {
                    AcbSingleInstanceAdapterManager.this.sdkInitializing = true;
                    handler = initHandler;
                    task = new Runnable()
                    {
                        public void run()
                        {
                            AcbSingleInstanceAdapterManager.this.doInitSDK(application, callbackHandler, callback);
                        }
                    };
                }
                else
                {
                    // Already initializing or initialized: just run the callback
                    if ((callbackHandler == null) || (callback == null))
                        return;
                    // A call arriving while init is still running gets its callback posted at
                    // once, before init ends, so isSDKAlreadyInit may still return false inside
                    // that callback.
                    handler = callbackHandler;
                    task = callback;
                }
                handler.post(task);
            }
        });
    }

    protected void initSDKSuccess(final Handler callbackHandler, final Runnable callback)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                AcbLog.d("AcbSingleInstanceAdapterManager", getClass().getSimpleName() + " initialize success");
                AcbSingleInstanceAdapterManager.this.sdkInitializing = false;
                AcbSingleInstanceAdapterManager.this.sdkInitialized = true;
                if ((callbackHandler != null) && (callback != null))
                    callbackHandler.post(callback);
            }
        });
    }

    protected void initSDKfailed(final Handler callbackHandler, final Runnable callback)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                AcbLog.d("AcbSingleInstanceAdapterManager", getClass().getSimpleName() + " initialize failed");
                AcbSingleInstanceAdapterManager.this.sdkInitializing = false;
                // Clearing both flags lets the next initSDK call start doInitSDK again.
                AcbSingleInstanceAdapterManager.this.sdkInitialized = false;
                if ((callbackHandler != null) && (callback != null))
                    callbackHandler.post(callback);
            }
        });
    }

    public boolean isSDKAlreadyInit()
    {
        return this.sdkInitialized;
    }

    public void loadAdapter(final String key, final IAcbSingleInstanceAdapter adapter)
    {
        // Created on the calling thread, which must have a Looper. doLoadAdapter runs on that
        // thread while the bookkeeping stays on the main thread.
        final Handler callerHandler = new Handler();
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (!AcbSingleInstanceAdapterManager.this.sdkInitialized)
                {
                    // A key that is already pending or loaded is refused, so the same key cannot
                    // load twice until it is released or its load fails.
                    AcbLog.e(adapter.getClass().getSimpleName() + " has not initialized");
                    ((AcbAdAdapter)adapter).adsLoadFailed(new AcbError(6, adapter.getClass().getSimpleName() + " has not initialized"));
                }
                else if ((AcbSingleInstanceAdapterManager.this.pendingAdapters.containsKey(key)) || (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(key)))
                    ((AcbAdAdapter)adapter).adsLoadFailed(new AcbError(10, adapter.getClass().getSimpleName() + " already loaded."));
                else
                {
                    // Registered before doLoadAdapter is posted, so a success or failure reported
                    // from it finds the adapter under its key.
                    AcbSingleInstanceAdapterManager.this.pendingAdapters.put(key, adapter);
                    callerHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            AcbSingleInstanceAdapterManager.this.doLoadAdapter(key, adapter);
                        }
                    });
                }
            }
        });
    }

    protected void loadAdapterFailed(final String key, final AcbError error)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                // Results for a key that is no longer pending, such as after a cancel, are
                // dropped.
                if (AcbSingleInstanceAdapterManager.this.pendingAdapters.containsKey(key))
                {
                    AcbLog.e("AcbSingleInstanceAdapterManager", AcbSingleInstanceAdapterManager.this.pendingAdapters.get(key).getClass().getSimpleName() + " load failed: " + error.getMessage());
                    ((AcbAdAdapter)AcbSingleInstanceAdapterManager.this.pendingAdapters.get(key)).adsLoadFailed(error);
                    // The entry is removed only after adsLoadFailed, because both the log line and
                    // that call read the adapter from the map.
                    AcbSingleInstanceAdapterManager.this.pendingAdapters.remove(key);
                    AcbSingleInstanceAdapterManager.this.loadedAds.remove(key);
                }
            }
        });
    }

    protected void loadAdapterSuccess(final String key)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (AcbSingleInstanceAdapterManager.this.pendingAdapters.containsKey(key))
                {
                    // createAcbAd runs while the adapter is still pending, because
                    // lookupVendorConfig finds the config through pendingAdapters; the adapter is
                    // removed only at the end.
                    AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd ad = AcbSingleInstanceAdapterManager.this.pendingAdapters.get(key).createAcbAd(AcbSingleInstanceAdapterManager.this.lookupVendorConfig(key));
                    AcbSingleInstanceAdapterManager.this.loadedAds.put(key, ad);
                    ArrayList ads = new ArrayList();
                    // The created ad is cast to AcbAd, so createAcbAd must return an AcbAd
                    // subclass.
                    ads.add((AcbAd) ad);
                    ((AcbAdAdapter)AcbSingleInstanceAdapterManager.this.pendingAdapters.get(key)).adsLoadFinished(ads);
                    AcbSingleInstanceAdapterManager.this.pendingAdapters.remove(key);
                }
            }
        });
    }

    protected void onAdClicked(final String key)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                // Events for keys that are not in loadedAds, such as a released ad, are dropped.
                // The closed, displayed and rewarded routes below follow the same rule.
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(key))
                    AcbSingleInstanceAdapterManager.this.loadedAds.get(key).onSingleInstanceAdClicked();
            }
        });
    }

    protected void onAdClosed(final String key)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(key))
                    AcbSingleInstanceAdapterManager.this.loadedAds.get(key).onSingleInstanceAdClosed();
            }
        });
    }

    protected void onAdDisplayed(final String key)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(key))
                    AcbSingleInstanceAdapterManager.this.loadedAds.get(key).onSingleInstanceAdDisplayed();
            }
        });
    }

    protected void onAdRewarded(final String key)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(key))
                    AcbSingleInstanceAdapterManager.this.loadedAds.get(key).onSingleInstanceAdRewarded();
            }
        });
    }

    public void releaseAd(final String key, final IAcbSingleInstanceAd ad)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                // The ad is released only while its key is still loaded. The ad argument goes to
                // doReleaseAd as given, without comparing it with the stored one. Removing the key
                // lets a later loadAdapter use it again.
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(key))
                {
                    AcbSingleInstanceAdapterManager.this.loadedAds.remove(key);
                    AcbSingleInstanceAdapterManager.this.doReleaseAd(key, ad);
                }
            }
        });
    }

    public void showAd(final String key, final IAcbSingleInstanceAd ad)
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                // Showing does not remove the key, so the ad stays loaded and blocks new loads for
                // the key until releaseAd.
                if (AcbSingleInstanceAdapterManager.this.loadedAds.containsKey(key))
                    AcbSingleInstanceAdapterManager.this.doShowAd(key, ad);
            }
        });
    }

    /**
     * Implemented by the ad objects in loadedAds. The manager calls these on the main thread when
     * the matching event arrives for their key.
     */
    public static abstract interface IAcbSingleInstanceAd
    {
        public abstract void onSingleInstanceAdClicked();

        public abstract void onSingleInstanceAdClosed();

        public abstract void onSingleInstanceAdDisplayed();

        public abstract void onSingleInstanceAdRewarded();
    }

    /**
     * createAcbAd receives the vendor config of the pending adapter, as found by
     * lookupVendorConfig.
     */
    public static abstract interface IAcbSingleInstanceAdapter
    {
        public abstract AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd createAcbAd(AcbVendorConfig vendorConfig);
    }
}
