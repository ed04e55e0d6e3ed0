/*
 * A one-shot ad request for a single placement, driven by the pool controller that subclasses
 * return from getLoader. load hands out cached ads at once through a post on the handler's looper
 * and asks the pool to load only the shortfall; loadMore later pulls further ads, removes
 * duplicates when the pool config asks for it, and delivers them. Both completion and errors go
 * through fail, which posts onError. onError reports to the listener, where a null error marks a
 * finished request, logs the result, and then calls reset, which cancels this instance. Because
 * loading is never cleared, a second load on the same object only logs load_when_started.
 * setLoadTimeout has to be called before load.
 */
package net.vallara.ads.loader;

import android.content.Context;
import android.os.Handler;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AdEventLogger;
import net.vallara.ads.base.AdPlacementRegistry;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * 请求广告的载体对象
 *
 * <P>广告位使用该对象进行广告请求
 *
 */
public abstract class AdLoader {
    /**
     * 请求的广告数量
     */
    protected int requestCount;
    /**
     * 当前是否在加载广告内容
     */
    protected boolean loading;
    /**
     * 是否已经取消
     */
    protected boolean cancelled;
    /**
     * Pool controller reference used only by reset, which asks it to drop this request, and
     * cleared by detachLoader; lookups elsewhere go through getLoader.
     */
    protected PlacementController loader;
    /**
     * Set by load and nulled by reset; posted runnables test it so that a cancelled request never
     * calls back.
     */
    protected Listener listener;
    protected String placement;
    protected Context context;
    /**
     * Ads still owed; for example count 5 with 2 cached gives 3, and loadMore subtracts each later
     * batch.
     */
    private int remainingCount;
    /**
     * Milliseconds before the timeout error; 0 or a negative value starts no timer.
     */
    private int loadTimeout;
    /**
     * Created with new Handler() on the first load, so it binds to the calling thread's looper and
     * load must run on a looper thread.
     */
    private Handler handler;
    /**
     * Ads already handed out by loadMore when deduplication is on; isDuplicate checks against it
     * and onError clears it.
     */
    private CopyOnWriteArrayList<AcbAd> loadedAds;
    /**
     * Duplicates held back from delivery; onError merges them back into the pool instead of
     * releasing them.
     */
    private CopyOnWriteArrayList<AcbAd> duplicateAds;
    /**
     * Start of the current load in milliseconds; -1 means no timing is running, and logs then show
     * "invalid_time".
     */
    private long loadStartTime;

    /**
     * 构造{@code Adloader}实例，加载给定placement名字的广告
     *
     * @param placement 广告位的名字
     */
    public AdLoader(String placement) {
        this.loadTimeout = 0;
        this.loadStartTime = -1;
        this.context = AcbApplicationHelper.getContext();
        this.placement = placement;
    }

    /**
     * Ads arriving after cancel, or before a handler exists, are released rather than delivered;
     * the cancelled check is repeated on the handler's looper because cancel may happen in
     * between. The post goes through a handler of its own, which reset leaves, so it always runs.
     */
    private void deliver(final List<AcbAd> ads) {
        if (cancelled || handler == null) {
            releaseAds(ads);
            return;
        }

        new Handler(handler.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || cancelled) {
                    releaseAds(ads);
                } else {
                    listener.onAdsLoaded(AdLoader.this, ads);
                }
            }
        });
    }

    /**
     * Only reached after loadMore has created loadedAds, so the list is never null here.
     */
    private boolean isDuplicate(AcbAd ad) {
        return NetworkUtils.containsAd(loadedAds, ad);
    }

    /**
     * Releases each ad and also removes it from the list, so the caller's list ends up empty and
     * must support iterator removal.
     */
    private void releaseAds(List<AcbAd> ads) {
        if (ads == null) {
            return;
        }

        Iterator<AcbAd> iterator = ads.iterator();

        while (iterator.hasNext()) {
            AcbAd ad = iterator.next();
            ad.release();
            iterator.remove();
        }
    }

    /**
     * Marks the request cancelled and drops every pending handler post, including the timeout, so
     * no callback follows. Posts carrying ads are on handlers of their own and release them.
     */
    private void reset() {
        listener = null;
        cancelled = true;
        if (loader != null) {
            loader.cancelRequest(this);
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * False when the placement has no pool, so loadMore then delivers everything the pool returns.
     */
    private boolean shouldDeduplicate() {
        return (getLoader() != null) && (getLoader().getConfig().isLoaderDeDuplicate());
    }

    /**
     * 获取该请求对应的广告缓存池.
     * @return 缓存池，广告位不存在时为null
     */
    protected abstract PlacementController getLoader();

    /**
     * Load N ads. The listener will receive callbacks with a array of ads.
     *
     * @param count    the actual number of ads returned maybe less than the request number,
     *                 but won't be bigger than request number
     * @param listener listener
     */
    protected void load(int count, Listener listener) {
        // Logged before the loading check, so even an ignored repeat call is counted as a load.
        if (getLoader() != null) {
            AdEventLogger.logConfigEvent("SelmeTra_AppLoadAd", "load", null, getLoader().getConfig(), count);
        } else {
            AdEventLogger.logPlacementEvent("SelmeTra_AppLoadAd", "load", placement, count);
        }

        // 当正在load时，就直接返回
        if (loading) {
            AdEventLogger.logPlacementEvent("SelmeTra_AppLoadAd", "load_when_started", placement, count);
            return;
        }

        AdPlacementRegistry.setLoading(placement, true);

        // 每次调用load方法时记录开始时间，以便记录加载时长
        loadStartTime = System.currentTimeMillis();
        requestCount = count;

        loading = true;

        this.listener = listener;

        // Kept across calls; reset removes its pending posts but keeps the handler itself.
        if (handler == null) {
            handler = new Handler();
        }
        // The timer starts before the placement and count checks, so it is also armed when those
        // checks fail; reset removes it along with the other posts.
        if (loadTimeout > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fail(new AcbError(AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT, "Timeout"));
                }
            }, loadTimeout);
        }

        // Missing placement and bad count fail through a post, so the listener is never called
        // back before load returns.
        if (getLoader() == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AdLoader.this.listener != null) {
                        fail(new AcbError(AcbNativeAd.PLACEMENT_NOT_FOUND, "PLACEMENT_NOT_FOUND"));
                    }
                }
            });
            return;
        }

        if (count <= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AdLoader.this.listener != null) {
                        fail(new AcbError(AcbNativeAd.INVALID_PARAMETER, "INVALID_PARAMETER"));
                    }
                }
            });
            return;
        }

        // In debug builds a missing listener throws at once; otherwise fail posts onError, which
        // finds no listener and only resets the request.
        if (this.listener == null) {
            if (AcbLog.isDebugging()) {
                AcbLog.d("AcdAd-Test", "listener is null");
                throw new AssertionError("listener is null");
            } else {
                fail(new AcbError(AcbNativeAd.INVALID_PARAMETER, "INVALID_PARAMETER"));
                return;
            }
        }

        // Cached ads are delivered first; only the shortfall is requested from the pool. As in
        // deliver, the post outlives reset, so ads taken after a cancel are released.
        final List<AcbAd> ads = getLoader().fetchAds(count, true);
        if (ads != null && ads.size() != 0) {
            new Handler(handler.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (AdLoader.this.listener != null) {
                        AdLoader.this.listener.onAdsLoaded(AdLoader.this, ads);

                        String adLoadInterval;
                        if (loadStartTime == -1) {
                            adLoadInterval = "invalid_time";
                        } else {
                            adLoadInterval = AdEventLogger.formatDuration(System.currentTimeMillis() - loadStartTime);
                        }

                        if (getLoader() != null) {
                            AdEventLogger.logConfigEvent("SelmeTra_AppLoadAdFinished", "load_success", adLoadInterval, getLoader().getConfig(),
                                    ads.size());
                        } else {
                            AdEventLogger.logTimedPlacementEvent("SelmeTra_AppLoadAdFinished", "load_success", adLoadInterval, placement,
                                    ads.size());
                        }

                        AdPlacementRegistry.setLoading(placement, false);
                        loadStartTime = -1;

                        // 已拿到全部请求数量的广告时结束本次请求
                        if (ads.size() == count) {
                            fail(null);
                        }
                    } else {
                        releaseAds(ads);
                    }
                }
            });
        }

        // Example: count 5 with 2 cached leaves 3 to request; with 5 cached nothing is requested
        // and the cache post ends the request through fail(null). If fetchAds returns null, the
        // full count is requested.
        remainingCount = count;
        if (ads != null) {
            remainingCount -= ads.size();
        }

        if (remainingCount > 0) {
            getLoader().requestLoad(context, this);
        }
    }

    /**
     * A null error means the request is complete. The post puts onError behind any delivery
     * already queued on the same looper, since equal-time posts run in order.
     */
    void fail(final AcbError error) {
        if (cancelled) {
            return;
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        onError(error);
                    }
                }
            });
        }
    }

    /**
     * @return remainingCount
     */
    protected int loadMore() {
        if (cancelled) {
            return 0;
        }

        List<AcbAd> ads = getLoader().fetchAds(remainingCount, true);
        if (ads != null && ads.size() != 0) {
            if (shouldDeduplicate()) {
                if (loadedAds == null) {
                    loadedAds = new CopyOnWriteArrayList<>();
                }
                if (duplicateAds == null) {
                    duplicateAds = new CopyOnWriteArrayList<>();
                }

                Iterator<AcbAd> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    AcbAd ad = iterator.next();
                    if (isDuplicate(ad)) {
                        if (AcbLog.isDebugging()) {
                            AcbLog.d("Duplicate ad {" + ad.getAdinfo() + "}");
                        }

                        iterator.remove();
                        duplicateAds.add(ad);
                    } else {
                        loadedAds.add(ad);
                    }
                }
            }

            if (ads.size() != 0) {
                deliver(ads);
                String adLoadInterval;
                if (loadStartTime == -1) {
                    adLoadInterval = "invalid_time";
                } else {
                    adLoadInterval = AdEventLogger.formatDuration(System.currentTimeMillis() - loadStartTime);
                }

                AdEventLogger.logConfigEvent("SelmeTra_AppLoadAdFinished", "load_success", adLoadInterval, getLoader().getConfig(),
                                ads.size());
                AdPlacementRegistry.setLoading(placement, false);
                loadStartTime = -1;
                remainingCount -= ads.size();
            }
        }
        // 已拿到全部请求数量的广告时结束本次请求
        if (remainingCount <= 0) {
            fail(null);
        }

        return remainingCount;
    }

    /**
     * Runs for both failures and completion; with a null error the logging block is skipped and
     * only the cleanup and reset happen.
     */
    protected void onError(AcbError adError) {
        if (cancelled) {
            return;
        }

        if (listener != null) {
            if (loadedAds != null) {
                loadedAds.clear();
            }

            if (duplicateAds != null && duplicateAds.size() > 0) {
                getLoader().mergeAds(duplicateAds);
                duplicateAds.clear();
            }

            listener.onAdsFailed(this, adError);

            // 记录加载失败事件
            if (adError != null) {
                int adLoadFailCode = adError.getCode();
                String adLoadFailMessageLog;
                switch (adLoadFailCode) {
                    case AcbNativeAd.PLACEMENT_NOT_FOUND:
                        adLoadFailMessageLog = "failed_placement_not_found";
                        break;
                    // Code -1 is logged as an invalid pool config.
                    case -1:
                        adLoadFailMessageLog = "failed_invalid_pool_config";
                        break;
                    case AcbNativeAd.LOAD_AD_FAILED_REASON_REQUEST_TIMEOUT:
                        // The loader's own timer uses this code with the message "Timeout"; the
                        // same code with any other message is logged as an adapter failure.
                        if (adError.getMessage().equals("Timeout")) {
                            adLoadFailMessageLog = "failed_load_timeout";
                        } else {
                            adLoadFailMessageLog = "failed_adapeter_request_failed";
                        }
                        break;
                    default:
                        adLoadFailMessageLog = "failed_adapeter_request_failed";
                        break;
                }

                String adLoadInterval;
                if (loadStartTime == -1) {
                    adLoadInterval = "invalid_time";
                } else {
                    adLoadInterval = AdEventLogger.formatDuration(System.currentTimeMillis() - loadStartTime);
                }

                if (getLoader() != null) {
                    // Logs the outstanding count when the pool exists, and the originally
                    // requested count otherwise.
                    AdEventLogger.logConfigEvent("SelmeTra_AppLoadAdFinished", adLoadFailMessageLog, adLoadInterval, getLoader().getConfig(), remainingCount);
                } else {
                    AdEventLogger.logPlacementEvent("SelmeTra_AppLoadAdFinished", adLoadFailMessageLog, placement, requestCount);
                }

                AdPlacementRegistry.setLoading(placement, false);

                loadStartTime = -1;
            }
        }

        reset();
    }

    /**
     * Clears the reference that reset uses, so a later cancel no longer calls cancelRequest on the
     * old controller.
     */
    void detachLoader() {
        loader = null;
    }

    /**
     * Cancel an uncompleted request.
     */
    public void cancel() {
        // Logging and clearing the registry's loading flag happen only on the first cancel; reset
        // runs on every call.
        if (!cancelled) {
            if (getLoader() != null) {
                AdEventLogger.logConfigEvent("SelmeTra_AppLoadAd", "cancel", null, getLoader().getConfig(),
                        remainingCount);
            } else {
                AdEventLogger.logTimedPlacementEvent("SelmeTra_AppLoadAd", "cancel", null, placement, remainingCount);
            }

            AdPlacementRegistry.setLoading(placement, false);
        }

        reset();
    }

    /**
     * @return placement
     */
    public String getAdPlacement() {
        return placement;
    }

    /**
     * Set the load timeout in milliseconds. Must be called before {@link #load(int, Listener)}.
     * The loading process will be aborted when timeout.
     * <p>
     * A value of {@code 0} results in no timeout listener.
     *
     * @param msec load listener milliseconds
     */
    public void setLoadTimeout(int msec) {
        loadTimeout = msec;
    }

    /**
     * onAdsLoaded can fire several times for one request; onAdsFailed with a null error signals
     * that the request finished normally.
     */
    public interface Listener {
        void onAdsLoaded(AdLoader loader, List<AcbAd> ads);

        void onAdsFailed(AdLoader loader, AcbError adError);
    } // end Listener


} // end AdLoader
