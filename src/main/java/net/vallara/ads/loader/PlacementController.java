/*
 * Keeps one placement's pool of loaded ads, ordered by CPM, and drives a waterfall load strategy
 * and a preemption strategy to refill it. Preload triggers (session, screen on, manual,
 * initiative), network changes and waiting AdLoaders all lead to refreshStrategies. It starts or
 * cancels the waterfall from the current shortfall, then starts or stops preemption. Strategies
 * deliver ads through onLoaded, which merges them, serves waiting loaders and notifies listeners
 * on the main thread. Most work is posted to one background handler thread shared by every
 * controller, while inventory access holds the controller's own lock.
 */
package net.vallara.ads.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AdEventLogger;
import net.vallara.ads.base.AdPlacementRegistry;
import net.vallara.ads.common.notificationcenter.AcbGlobalNotificationCenter;
import net.vallara.ads.common.notificationcenter.INotificationObserver;
import net.vallara.ads.common.session.AcbSessionMgr;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbBundle;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loader2.BaseStrategy;
import net.vallara.ads.loader2.PreemptionStrategy;
import net.vallara.ads.loader2.WaterfallStrategy;

public class PlacementController implements BaseStrategy.StrategyListener,
        SystemEventMonitor.SystemEventListener {
    private WaterfallStrategy loadStrategy;
    private PreemptionStrategy preemptionStrategy;

    /**
     * Last connectivity seen by onNetworkChanged. A trigger runs only when the new value differs
     * from this one.
     */
    private boolean networkConnected;
    /**
     * Set from isNetworkAvailable only when requestLoad runs without a loader. resetNetworkState
     * clears it, which stops preloading on the next refresh.
     */
    private boolean networkAvailable;

    private ConnectivityManager connectivityManager;

    private Context appContext;

    private AdLoaderManager manager;

    /**
     * Loaders that asked for ads and are still waiting. They are served in onLoaded and failed in
     * onFailed or release. Strategies report on their own threads, so every pass over the list
     * holds its lock.
     */
    private final List<AdLoader> pendingRequests = Collections.synchronizedList(new ArrayList<AdLoader>());
    /**
     * Ordered highest CPM first; among equal CPMs, the earlier-expiring ad comes first. All reads
     * and writes hold this controller's lock.
     */
    private LinkedList<AcbAd> inventory = new LinkedList<>();
    private PoolConfig config;
    /**
     * Only read here: when false, a MANUAL preload trigger just resets the network state instead
     * of loading.
     */
    private boolean manualTriggered = false;
    private static Handler workerHandler = null;
    /**
     * Ads an INITIATIVE preload still wants. preloadAds sets it from the shortfall, each merge
     * lowers it by the net number of ads added, and it never goes below zero.
     */
    private int initiativeCount = 0;
    /**
     * Guarded by its own lock rather than the controller's, so listener registration does not wait
     * on inventory work.
     */
    private final Set<AdsLoadedListener> listeners = new HashSet<>();

    /**
     * Any session notification it is registered for re-runs handleTrigger on the worker thread
     * instead of the notifying thread.
     */
    private INotificationObserver notificationObserver = new INotificationObserver() {
        @Override
        public void onReceive(String notification, AcbBundle bundle) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleTrigger();
                }
            });
        }
    };

    public interface AdsLoadedListener {
        void onNewAdsLoaded();
    }

    /**
     * Registers the config before checking isEnabled. Only a config with preload subscribes to
     * system events and posts the first trigger; otherwise the controller loads only when asked.
     */
    public PlacementController(Context context, PoolConfig config, AdLoaderManager manager) {
        AcbLog.d("AcbAdPlacementController  construct  " + this);
        AcbLog.d("AcbAdPlacementController  construct  isPreload  " + (config != null && config.getPreload() != null));

        this.config = config;
        this.appContext = context.getApplicationContext();
        this.manager = manager;

        AdPlacementRegistry.register(this.config);

        if (isEnabled()) {
            SystemEventMonitor.getInstance().addListener(this);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleTrigger();
                }
            });
        }
    }

    /**
     * Orders by CPM, then by expiry time, with the earlier expiry ranked higher. Example: CPM 5
     * against CPM 3 gives 1. Two ads at CPM 4 that expire at 100 and 200 give 1 for the one
     * expiring at 100, so that ad sorts ahead of the other.
     */
    private int compareAds(AcbAd lha, AcbAd rha) {
        if (lha.getCpm() > rha.getCpm()) {
            return 1;
        } else if (lha.getCpm() < rha.getCpm()) {
            return -1;
        } else if (lha.getExpiredTime() > rha.getExpiredTime()) {
            return -1;
        } else if (lha.getExpiredTime() < rha.getExpiredTime()) {
            return 1;
        }
        return 0;
    }

    /**
     * The load strategy is updated first, so preemption sees whether the waterfall is now running.
     */
    private void refreshStrategies(Context context) {
        updateLoadStrategy(context);
        refreshPreemption();
    }

    /**
     * A null ad removes the head, the highest-CPM ad. The expire listeners are cleared first so a
     * later expiry callback cannot remove the ad twice. Only expired ads are released here; ads
     * removed by fetchAds go back to the caller still alive.
     */
    private synchronized void removeFromInventory(AcbAd ad) {
        if (ad != null) {
            ad.setAdExpireListener(null);
            ad.setAdCacheExpireListener(null);
            inventory.remove(ad);
        } else {
            ad = inventory.get(0);
            ad.setAdExpireListener(null);
            ad.setAdCacheExpireListener(null);
            inventory.remove(0);
        }

        AdPlacementRegistry.updateInventory(config, inventory.size());
        if (ad.isExpired()) {
            AdEventLogger.logEvent("SelmeTra_StrategyRequest", "waste_expired", null, ad.getVendorConfig(), 1);
            ad.release();
        }


        if (AcbLog.isDebugging()) {
            AcbLog.d("AdPlacementController Inventory", "Ad Inventory : " + inventory.size() + "   :removed");
        }

        if (AcbLog.isDebugging() && config != null && config.getPreload() != null) {
            AcbLog.d("AcdAd-Test", "remove Ad from inventory. currentInventory=" + inventory.size() + ", inventory=" + config.getPreload().getInventory());
        }

        // Posted rather than called, so the refresh runs on the worker thread after the caller's
        // lock is released.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshStrategies(null);
            }
        });
    }

    /**
     * Raw Comparator over compareAds. Collections.sort with it orders ads from low to high CPM.
     */
    private class AdComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            AcbAd lha = (AcbAd) o1;
            AcbAd rha = (AcbAd) o2;

            return compareAds(lha, rha);
        }
    }

    /**
     * Each ad gets expiry listeners, optional icon and image precaching, and an ordered insert.
     * Insertion goes at the first index where the new ad ranks at least as high as the existing
     * one. Example: inventory [5, 3] and a new CPM 4 ad compares -1 against 5 and 1 against 3, so
     * it goes in at index 1, giving [5, 4, 3].
     */
    private synchronized void addAdsToInventory(boolean deDuplicate, List<AcbAd> originInventory, List<AcbAd> ads) {
        int sizeBefore = originInventory.size();
        for (int i = 0; i < ads.size(); i++) {
            final AcbAd ad = ads.get(i);
            ad.setAdExpireListener(new AcbAd.AcbAdListener() {
                @Override
                public void onAdExpired(final AcbAd expiredAd) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeFromInventory(expiredAd);
                        }
                    });
                }

                @Override
                public void onAdWillExpired(AcbAd ad) {
                }
            });

            ad.setAdCacheExpireListener(new AcbAd.AcbCacheExpireListener() {
                @Override
                public void onAdCacheExpired(final AcbAd expiredAd) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeFromInventory(expiredAd);
                        }
                    });
                }
            });

            if (config.getPreCache().isPreCacheIcon()) {
                ad.preLoadIcon();
            }
            if (config.getPreCache().isPreCacheImage()) {
                ad.preLoadImage();
            }

            int insertionPos = -1;
            for (int index = 0; index < originInventory.size(); index++) {
                // compareAds returns 0 on an exact tie, so a new ad goes before an existing ad of
                // equal rank.
                if (compareAds(ad, originInventory.get(index)) >= 0) {
                    insertionPos = index;
                    break;
                }
            }
            if (insertionPos == -1) {
                insertionPos = originInventory.size();
                originInventory.add(ad);
            } else {
                originInventory.add(insertionPos, ad);
            }

            if (AcbLog.isDebugging()) {
                AcbLog.d("AcdAd-Test", "add ad(" + ad.getAdinfo() + ") into inventory");
            }

            // de-duplicate if necessary
            if (deDuplicate) {
                int removePos = -1;
                for (int index = 0; index < originInventory.size(); index++) {
                    AcbAd otherAd = originInventory.get(index);
                    if (otherAd != ad && ad.equals(otherAd)) {
                        if (ad.getCpm() > otherAd.getCpm()
                                || (!(ad.getCpm() < otherAd.getCpm()) && ad.getExpiredTime() > otherAd.getExpiredTime())) {
                            // remove otherAd
                            removePos = index;
                        } else {
                            // remove the newly added ad
                            removePos = insertionPos;
                        }
                        break;
                    }
                }
                if (removePos != -1) {
                    AcbAd removedAd = originInventory.get(removePos);
                    removedAd.setAdExpireListener(null);
                    removedAd.setAdCacheExpireListener(null);
                    removedAd.release();
                    originInventory.remove(removePos);

                    if (AcbLog.isDebugging()) {
                        AcbLog.d("AcdAd-Test", "remove ad(" + removedAd.getAdinfo() + ") from inventory");
                    }
                }
            }
        }

        // Net growth lowers the initiative shortfall. Example: initiativeCount 3 and two ads kept
        // after de-duplication leave 1; adding five leaves 0, not -2.
        if (config.getPreload() != null && config.getPreload().getStrategy() == PoolConfig.PreloadConfig.Strategy.INITIATIVE) {
            this.initiativeCount -= originInventory.size() - sizeBefore;
            if (this.initiativeCount < 0) {
                this.initiativeCount = 0;
            }
        }

        if (AcbLog.isDebugging() && config != null && config.getPreload() != null) {
            AcbLog.d("AcdAd-Test", "add Ad to inventory. currentInventory=" + inventory.size() + ", inventory=" + config.getPreload().getInventory());
        }

        AdPlacementRegistry.updateInventory(config, inventory.size());
    }

    /**
     * Any runtime failure from the package manager counts as not installed, so the ad is kept.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = AcbApplicationHelper.getContext().getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Starts the waterfall when a loader is waiting, or when preload is configured, the network is
     * available and ads are still short. Otherwise it cancels any running load.
     */
    private void updateLoadStrategy(Context context) {
        // The caller's context is kept only under INITIATIVE preload. Every other case, including
        // no preload, loads with the application context.
        if ((context == null || config.getPreload() != null) && (config.getPreload() == null || config.getPreload().getStrategy() != PoolConfig.PreloadConfig.Strategy.INITIATIVE)) {
            context = appContext;
        }
        int deltaCount = 0;
        if (config.getPreload() != null) {
            if (config.getPreload().getStrategy() == PoolConfig.PreloadConfig.Strategy.INITIATIVE) {
                deltaCount = this.initiativeCount;
            } else {
                // Shortfall against the configured inventory size. Example: target 5 with 3 held
                // gives 2; 6 held gives -1, which stops preloading.
                deltaCount = config.getPreload().getInventory() - inventory.size();
            }
        }
        // Waiting loaders keep the load running even with no network flag or no shortfall.
        if ((config.getPreload() == null || !this.networkAvailable || (this.networkAvailable && deltaCount <= 0))
                && pendingRequests.size() == 0) {
            getLoadStrategy().cancelLoads();
            if (AcbLog.isDebugging()) {
                AcbLog.d("AdPlacementController", "Stop AdLoad Strategy");
            }
            return;
        }

        if ((config.getPreload() != null && this.networkAvailable && deltaCount > 0)
                || pendingRequests.size() != 0) {

            // Waiting loaders take priority over preloading. The request kind records which kind of
            // request started the load.
            if (pendingRequests.size() > 0) {
                getLoadStrategy().setRequestKind("loader");
                getLoadStrategy().startLoad(context);
            } else {
                if (config.getPreload().getStrategy() == PoolConfig.PreloadConfig.Strategy.INITIATIVE) {
                    getLoadStrategy().setRequestKind("preload");
                } else {
                    getLoadStrategy().setRequestKind("auto");
                }
                getLoadStrategy().startLoad(context);
            }
            if (AcbLog.isDebugging()) {
                AcbLog.d("AdPlacementController", "Start AdLoad Strategy");
            }
            return;
        }

    }

    /**
     * Drops ads whose target package is already installed on the device. Ads without a package
     * name always stay.
     */
    private void filterInstalledPackages(List<AcbAd> ads) {
        Iterator<AcbAd> it = ads.iterator();
        while (it.hasNext()) {
            AcbAd ad = it.next();
            if (!TextUtils.isEmpty(ad.getPackageName()) && isPackageInstalled(ad.getPackageName())) {
                it.remove();
                if (AcbLog.isDebugging()) {
                    AcbLog.d("AcdAd-Test", "Remove ad(packageName=" + ad.getPackageName() + ") due to filterPackage");
                }
            }
        }
    }

    private boolean isNetworkAvailable() {
        if (!isEnabled()) {
            return false;
        }
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) AcbApplicationHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }

        // Requires an active connected network and, when the config asks for Wi-Fi-only
        // preloading, a Wi-Fi connection.
        return !(networkInfo == null || !networkInfo.isConnected())
                && (!config.isPreloadOnlyInWifi() || networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Removing the observer first keeps each pass from registering it twice. Each branch either
     * loads, when its condition holds (session started, screen on, manual trigger), or marks the
     * network unavailable so the refresh stops preloading. A config without preload does nothing.
     */
    private void handleTrigger() {
        AcbGlobalNotificationCenter.removeObserver(notificationObserver);
        if (config.getPreload() != null) {
            switch (config.getPreload().getStrategy()) {
                case SESSION:
                    AcbGlobalNotificationCenter.addObserver("net.acb.diverse.session.SESSION_START", notificationObserver);
                    AcbGlobalNotificationCenter.addObserver("net.acb.diverse.session.SESSION_END", notificationObserver);
                    if (AcbSessionMgr.isSessionStarted()) {
                        requestLoad(null, null);
                        break;
                    }
                    resetNetworkState();
                    break;
                case APP:
                    boolean isScreenOn = false;
                    PowerManager powerManager = (PowerManager) AcbApplicationHelper.getContext().getSystemService(Context.POWER_SERVICE);
                    try {
                        isScreenOn = powerManager.isScreenOn();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isScreenOn) {
                        requestLoad(null, null);
                        break;
                    }
                    resetNetworkState();
                    break;
                case MANUAL:
                    if (this.manualTriggered) {
                        requestLoad(null, null);
                    } else {
                        resetNetworkState();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onNetworkChanged() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean newNetworkStatus = NetworkUtils.isNetworkConnected();
                if (newNetworkStatus != PlacementController.this.networkConnected) {
                    handleTrigger();
                    PlacementController.this.networkConnected = newNetworkStatus;
                }
            }
        });
    }

    @Override
    public void onAppResumed() {
        if (config.getPreload() != null && config.getPreload().getStrategy() == PoolConfig.PreloadConfig.Strategy.APP) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    handleTrigger();
                }
            });
        }
    }


    /**
     * Creates the shared background thread the first time it is needed. Later calls reuse it.
     * Static, so the class lock guards the static field for every controller.
     */
    private static synchronized Handler getHandler() {
        if (PlacementController.workerHandler == null) {
            HandlerThread loaderThread = new HandlerThread("com.acb.loadcontroller.AcbAdPlacementController",
                    Process.THREAD_PRIORITY_BACKGROUND);
            loaderThread.start();
            PlacementController.workerHandler = new Handler(loaderThread.getLooper());
        }
        return PlacementController.workerHandler;
    }

    /**
     * Created lazily with this controller as its listener. It returns null when the config has no
     * placement, and refreshPreemption allows for that case.
     */
    private synchronized WaterfallStrategy getLoadStrategy() {
        if (loadStrategy == null && config.getPlacement() != null) {
            loadStrategy = new WaterfallStrategy(config.getPlacement());
            loadStrategy.setConfig(config);
            loadStrategy.setListener(this);
        }
        return loadStrategy;
    }

    @NonNull
    private synchronized PreemptionStrategy getPreemptionStrategy() {
        if (preemptionStrategy == null) {
            preemptionStrategy = new PreemptionStrategy(appContext, config.getPlacement(), config.getPreemption());
            preemptionStrategy.setConfig(config);
            preemptionStrategy.setListener(this);
        }
        return preemptionStrategy;
    }

    /**
     * Runs on the calling thread: it detaches from the manager, releases every pooled ad and
     * unregisters from system events and notifications.
     */
    private synchronized void destroy() {
        AcbLog.d("AcbAdPlacementController  destory  " + this);
        if (manager != null) {
            manager.removeLoader(this);
            manager = null;
        }
        if (inventory != null) {
            for (AcbAd ad : inventory) {
                if (ad != null) {
                    ad.release();
                }
            }

            inventory.clear();
        }
        SystemEventMonitor.getInstance().removeListener(this);
        AcbGlobalNotificationCenter.removeObserver(notificationObserver);
    }

    /**
     * Clears the initiative shortfall and the network flag, so the following refresh stops
     * preloading unless a loader still waits.
     */
    private void resetInitiativeCount() {
        this.initiativeCount = 0;
        resetNetworkState();
    }

    private void resetNetworkState() {
        this.networkAvailable = false;
        refreshStrategies(null);
    }

    /**
     * Preemption runs only while it is enabled, the waterfall is not running and the pool holds
     * ads. Its floor is the best valid CPM in the pool.
     */
    private void refreshPreemption() {
        AcbLog.d(getClass().getName(), "preemptionStrategyModified");
        if (getConfig() != null
                && getConfig().getPreemption() != null
                && getConfig().getPreemption().isEnable()
                && (getLoadStrategy() == null || getLoadStrategy().getState() != BaseStrategy.State.RUNNING)
                && !isInventoryEmpty()) {
            getPreemptionStrategy().startLoad(getFirstValidCpm());
        } else {
            getPreemptionStrategy().stopLoad();
        }
    }

    /**
     * The inventory is sorted highest first, so the first unexpired ad holds the best live CPM.
     * Float.MAX_VALUE when every ad is expired or the pool is empty.
     */
    private synchronized Float getFirstValidCpm() {
        for (AcbAd ad : inventory) {
            if (!ad.isExpired()) {
                return ad.getCpm();
            }
        }
        return Float.MAX_VALUE;
    }

    private synchronized boolean isInventoryEmpty() {
        return inventory.isEmpty();
    }

    private synchronized void logInventory() {
        if (AcbLog.isEnabled()) {

            StringBuilder sb = new StringBuilder();
            sb.append("Ads in Pool : \n");

            for (AcbAd ad : inventory) {
                sb.append(String.format("(vendor = %s, CPM = %f)\n", ad.getVendor().name(), ad.getCpm()));
            }

            AcbLog.d(getClass().getName(), sb.toString());
        }
    }

    /**
     * Listeners are called on the main thread over a copy of the set, so a listener may add or
     * remove listeners during its callback.
     */
    private void notifyNewAdsLoaded() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<AdsLoadedListener> listenerCopy;
                synchronized (listeners) {
                    listenerCopy = new HashSet<AdsLoadedListener>(listeners);
                }
                for (AdsLoadedListener listener : listenerCopy) {
                    listener.onNewAdsLoaded();
                }
            }
        });
    }

    /**
     * Takes up to count unexpired ads from the top of the pool and removes them. Expired ads are
     * skipped but left in place. Example: [A expired, B, C, D] with count 3 returns B, C, D. With
     * loader de-duplication, an ad equal to one already taken is skipped and stays pooled.
     */
    public synchronized List<AcbAd> fetchAds(int count, boolean isSkipCountedEvent) {
        List<AcbAd> adsToReturn = new ArrayList<>();
        if (count < 1) {
            return adsToReturn;
        }

        for (AcbAd ad : inventory) {
            if (!ad.isExpired()) {
                if (!getConfig().isLoaderDeDuplicate() || !NetworkUtils.containsAd(adsToReturn, ad)) {
                    adsToReturn.add(ad);
                } else if (AcbLog.isDebugging()) {
                    AcbLog.d("Duplicate ad {" + ad.getAdinfo() + "}");
                }
            }
            if (adsToReturn.size() == count) {
                break;
            }
        }

        for (AcbAd ad : adsToReturn) {
            // removeFromInventory also takes this lock, which Java allows because the lock is
            // re-entrant.
            removeFromInventory(ad);
        }

        if (!isSkipCountedEvent) {
            AdEventLogger.logEvent("SelmeTra_AppLoadAd", "fetch", null, getConfig(), count);
            AdEventLogger.logEvent("SelmeTra_AppLoadAd_Fetch", "fetch", "fetch", count);
            AdEventLogger.logEvent("SelmeTra_AppLoadAd", "fetch_success", null, getConfig(), adsToReturn.size());
            // The failure count is requested minus returned, so a partial fetch logs both
            // successes and failures.
            AdEventLogger.logEvent("SelmeTra_AppLoadAd", "fetch_failed", null, getConfig(), count - adsToReturn.size());

            if (getLoadStrategy().getState() != BaseStrategy.State.IDLE) {
                AdEventLogger.logEvent("SelmeTra_AppLoadAd", "fetch_fail_when_loading", null, getConfig(), count - adsToReturn.size());
            }
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshStrategies(null);
            }
        });

        return adsToReturn;
    }

    /**
     * Only meaningful under INITIATIVE preload. Example: count 5 with 2 ads pooled sets the
     * shortfall to 3 and requests a load; count 2 or less clears it, and no load is requested.
     */
    public void preloadAds(final Context context, final int count) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getConfig().getPreload() == null || config.getPreload().getStrategy() != PoolConfig.PreloadConfig.Strategy.INITIATIVE) {
                    if (AcbLog.isDebugging()) {
                        AcbLog.d("Controller Preload strategy is not initiative, can't call this function");
                    }
                    return;
                }
                AdEventLogger.logEvent("SelmeTra_AppLoadAd", "preload", null, getConfig(), count);

                // if count <= ads.size, initiativePreload stop work
                if (count > inventory.size()) {
                    initiativeCount = count - inventory.size();
                    requestLoad(context, null);
                } else {
                    initiativeCount = 0;
                    if (AcbLog.isDebugging()) {
                        AcbLog.d("count <= ads.size, initiativePreload stop work");
                    }
                }
            }
        });
    }

    /**
     * A loader joins the waiting list; a null loader re-checks the network instead. Either way the
     * refresh runs on the worker thread.
     */
    public void requestLoad(final Context context, final AdLoader adLoader) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adLoader != null) {
                    AcbLog.d("AcdAd-Test", adLoader.placement + ": initiative request");
                    pendingRequests.add(adLoader);
                } else {
                    PlacementController.this.networkAvailable = isNetworkAvailable();
                }
                refreshStrategies(context);
            }
        });
    }

    /**
     * Runs on the caller's thread, which in onLoaded is the strategy's thread, not the worker.
     */
    public void mergeAds(List<AcbAd> ads) {
        addAdsToInventory(config.isDeDuplicate(), inventory, ads);
        logInventory();
        refreshStrategies(null);
    }

    public void addListener(AdsLoadedListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void onLoaded(BaseStrategy strategy, List<AcbAd> ads) {
        AcbLog.d(getClass().getName(), (strategy == getLoadStrategy() ? "LoadStrategy" : "PreemptionStrategy") + " loaded " + ((ads == null) ? 0 : ads.size()) + " ads");

        /**
         * 1. sort ads from low CPM to high CPM
         */
        Collections.sort(ads, new AdComparator());

        /**
         *  2. set UITag
         */
        for (AcbAd ad : ads) {
            ad.setUITag(config.getPlacementName());
        }

        /**
         * 3. filter and add to inventory
         */
        if (config.isPackageFilter()) {
            filterInstalledPackages(ads);
        }
        mergeAds(ads);

        /**
         *  4. Remove from pending request
         */
        synchronized (pendingRequests) {
            for (Iterator<AdLoader> it = pendingRequests.iterator(); it.hasNext(); ) {
                AdLoader loader = it.next();
                // Waiting loaders are served in arrival order while the pool has ads. loadMore
                // returns how many ads the loader still lacks, so a loader leaves the list only
                // when fully served; the rest wait for the next delivery.
                if (getInventorySize() != 0) {
                    int leftAds = loader.loadMore();
                    if (leftAds == 0) {
                        it.remove();
                    }
                } else {
                    break;
                }
            }
        }

        /**
         *  5. Notify listeners
         */
        notifyNewAdsLoaded();

        /**
         *  6. Refresh strategies
         */
        refreshStrategies(null);
    }

    @Override
    public void onFailed(BaseStrategy strategy, AcbError error) {
        // Only a waterfall failure fails the waiting loaders; preemption failures are ignored.
        // Under INITIATIVE the shortfall and network flag are also cleared, which stops preloading
        // until the next preloadAds call.
        if (strategy == getLoadStrategy()) {
            synchronized (pendingRequests) {
                for (Iterator<AdLoader> it = pendingRequests.iterator(); it.hasNext(); ) {
                    AdLoader loader = it.next();
                    loader.fail(error != null ? error : new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_UNKNOWN, "AdLoadedFailed"));
                    it.remove();
                }
            }
            if (config.getPreload() != null && config.getPreload().getStrategy() == PoolConfig.PreloadConfig.Strategy.INITIATIVE) {
                resetInitiativeCount();
            }
        }
    }

    /**
     * Removing the loader and then refreshing lets the waterfall stop if nothing else still wants
     * ads.
     */
    void cancelRequest(final AdLoader loader) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loader != null) {
                    AcbLog.d("AcdAd-Test", loader.placement + ": cancelled");
                    pendingRequests.remove(loader);
                    loader.detachLoader();
                    refreshStrategies(null);
                }
            }
        });
    }

    /**
     * A null config is ignored. The swap runs on the worker thread, so it takes effect in order
     * with queued loads. A non-INITIATIVE preload drops any leftover initiative shortfall before
     * the triggers are re-evaluated.
     */
    public void updateConfig(final PoolConfig newConfig) {
        if (newConfig == null) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                config = newConfig;
                AcbLog.d("AcbAdPlacementController  updateConfig  isPreload  " + (newConfig != null && newConfig.getPreload() != null));

                if (newConfig.getPreload() != null &&
                        newConfig.getPreload().getStrategy() != PoolConfig.PreloadConfig.Strategy.INITIATIVE) {
                    resetInitiativeCount();
                }
                handleTrigger();

                getLoadStrategy().setConfig(newConfig.getPlacement());
                getLoadStrategy().setConfig(newConfig);
                getPreemptionStrategy().setConfigs(newConfig.getPlacement(), newConfig.getPreemption());
                getPreemptionStrategy().setConfig(newConfig);
            }
        });
    }

    public void removeListener(AdsLoadedListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public PoolConfig getConfig() {
        return config;
    }

    /**
     * Enabled means the config has preload. When disabled, the constructor subscribes to nothing
     * and isNetworkAvailable always reports false.
     */
    boolean isEnabled() {
        return getConfig().hasPreload();
    }

    /**
     * The head holds the highest CPM because of the inventory ordering. An empty pool reports 0.
     */
    public synchronized float getTopCpm() {
        return inventory.isEmpty() ? 0 : inventory.getFirst().getCpm();
    }

    /**
     * destroy runs at once on the calling thread, while strategy teardown and failing the waiting
     * loaders wait their turn on the worker thread. Every waiting loader is failed before the list
     * is cleared.
     */
    public void release() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                getLoadStrategy().destroy();
                synchronized (pendingRequests) {
                    for (Iterator<AdLoader> it = pendingRequests.iterator(); it.hasNext(); ) {
                        AdLoader loader = it.next();
                        loader.fail(new AcbError(AcbNativeAd.PLACEMENT_NOT_FOUND, "PLACEMENT_NOT_FOUND"));
                    }
                    pendingRequests.clear();
                }
                getPreemptionStrategy().destroy();
            }
        });
        destroy();
    }

    public synchronized int getInventorySize() {
        return inventory.size();
    }
}
