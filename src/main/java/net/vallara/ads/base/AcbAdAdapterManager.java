/*
 * Initializes the ad vendor SDK adapters once per process. init registers activity lifecycle
 * callbacks, then starts a dedicated thread with its own Looper that runs initInternal, which
 * initializes banner, native, interstitial and several rewarded-video adapters in a fixed order.
 * Four rewarded-video SDKs are instead initialized from the callback for the first Activity
 * created. A SoftReference to that first Activity is shared through static state and cleared when
 * that Activity is destroyed. A static list of high-CPM placement ids grows with each call to
 * setHighCpmPlacementIds.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.AdcolonyRewardedVideoAdapter.AdcolonyRewardedVideoAdapter;
import net.vallara.ads.adadapter.AdmobBannerAdapter.AdmobBannerAdapter;
import net.vallara.ads.adadapter.AdmobInterstitialAdapter.AdmobInterstitialAdapter;
import net.vallara.ads.adadapter.AdmobNativeAdapter.AdmobNativeAdapter;
import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAdapter;
import net.vallara.ads.adadapter.AmazonBannerAdapter.AmazonBannerAdapter;
import net.vallara.ads.adadapter.ApplovinInterstitialAdapter.ApplovinInterstitialAdapter;
import net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter.ApplovinRewardedVideoAdapter;
import net.vallara.ads.adadapter.ChartboostRewardedVideoAdapter.ChartboostRewardedVideoAdapter;
import net.vallara.ads.adadapter.FlurryInterstitialAdapter.FlurryInterstitialAdapter;
import net.vallara.ads.adadapter.FlurryNativeAdapter.FlurryNativeAdapter;
import net.vallara.ads.adadapter.InneractiveBannerAdapter.InneractiveBannerAdapter;
import net.vallara.ads.adadapter.InneractiveInterstitialAdapter.InneractiveInterstitialAdapter;
import net.vallara.ads.adadapter.IronsourceInterstitialAdapter.IronsourceInterstitialAdapter;
import net.vallara.ads.adadapter.IronsourceRewardedVideoAdapter.IronsourceRewardedVideoAdapter;
import net.vallara.ads.adadapter.NexageBannerAdapter.NexageBannerAdapter;
import net.vallara.ads.adadapter.OpenxBannerAdapter.OpenxBannerAdapter;
import net.vallara.ads.adadapter.PubnativeNativeAdapter.PubnativeNativeAdapter;
import net.vallara.ads.adadapter.UnityRewardedVideoAdapter.UnityRewardedVideoAdapter;
import net.vallara.ads.adadapter.VungleRewardedVideoAdapter.VungleRewardedVideoAdapter;
import net.vallara.ads.adadapter.YeahmobiNativeAdapter.YeahmobiNativeAdapter;
import net.vallara.ads.common.utils.AcbLog;

public class AcbAdAdapterManager {
    /**
     * Shared static list: setHighCpmPlacementIds appends to it under the class lock, but
     * getHighCpmList hands out this same live list, so callers see later additions.
     */
    private static List<String> highCpmPlacementIds = new ArrayList<>();
    /**
     * Read and written only inside the synchronized init, so at most one call gets past the guard
     * and registers callbacks and starts the init thread.
     */
    private static boolean initialized;

    /**
     * Stays null until the first onActivityCreated, and stays non-null after that even when its
     * referent is cleared. A later Activity therefore never replaces a destroyed first one.
     */
    private static SoftReference<Activity> firstActivityRef;

    /**
     * Each vendor call has its own catch of Throwable, which also covers Errors such as a class
     * that fails to link. A failure in one SDK is swallowed and the next one is still tried.
     */
    private static void initRewardedVideoSdks(Application application) {
        try {
            AdcolonyRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            UnityRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            ChartboostRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            IronsourceRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }

    }

    /**
     * 获取生命周期中第一个创建的Activity（软引用持有）
     *
     * @return 第一个创建的Activity，可能为null
     */
    public static Activity getFirstActivity() {
        // Returns null in three cases: before any Activity is created, after the first Activity is
        // destroyed, or after the garbage collector reclaims the soft referent.
        if (null == firstActivityRef || null == firstActivityRef.get()) {
            return null;
        }
        return firstActivityRef.get();
    }

    public static List<String> getHighCpmList() {
        return highCpmPlacementIds;
    }

    /**
     * The Application callbacks only see activities created after registration. If init runs after
     * the first Activity already exists, the rewarded-video SDKs wait for the next Activity
     * creation. init returns before initInternal finishes, so the "init end" log does not mean the
     * SDKs are ready.
     */
    public static synchronized void init(final Application application) {
        AcbLog.i("SelmeTraInit", "AcbAdAdapterManager  init");
        if (initialized) {
            return;
        }
        initialized = true;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                // The test is on the reference object, not its referent, so this branch runs at
                // most once per process. Lifecycle callbacks are delivered on the main thread.
                if (null == firstActivityRef) {
                    firstActivityRef = new SoftReference<>(activity);
                    initRewardedVideoSdks(application);
                }

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Identity comparison: only the destruction of that same first Activity clears it.
                // clear() empties the referent but keeps firstActivityRef non-null.
                if (null != firstActivityRef && null != firstActivityRef.get() && activity == firstActivityRef.get
                        ()) {
                    firstActivityRef.clear();
                }
            }
        });

        // Looper.prepare gives this thread a message queue, so SDK code that creates a Handler on
        // the current thread can do so. Looper.loop then blocks for the life of the thread to
        // process messages posted to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                initInternal(application);
                Looper.loop();
            }
        }).start();
        AcbLog.i("SelmeTraInit", "AcbAdAdapterManager  init end");
    }

    /**
     * Public and unguarded: calling it directly runs every initialization again on the caller's
     * thread, bypassing the initialized flag.
     */
    public static void initInternal(Application application) {
        AcbLog.i("SelmeTraInit", "AcbAdAdapterManager  initInternal");
        try {
            AdmobNativeAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            AdmobInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            AdmobBannerAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }

        try {
            AdmobRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            YeahmobiNativeAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            ApplovinInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            FlurryNativeAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            FlurryInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            AmazonBannerAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            InneractiveBannerAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            InneractiveInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            OpenxBannerAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            NexageBannerAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            IronsourceInterstitialAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            VungleRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }
        try {
            PubnativeNativeAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }

        try {
            ApplovinRewardedVideoAdapter.initializeSDK(application, null);
        } catch (Throwable e) {
        }

        AcbLog.i("SelmeTraInit", "AcbAdAdapterManager  initInternal end");
    }

    /**
     * Appends rather than replaces, so repeated calls keep duplicates. A null list makes addAll
     * throw a NullPointerException.
     */
    public static synchronized void setHighCpmPlacementIds(List<String> list) {
        highCpmPlacementIds.addAll(list);
    }
}
