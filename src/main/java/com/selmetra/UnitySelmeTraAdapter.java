/*
 * Bridges Unity game code to an ad library for three ad kinds: full-screen interstitials, reward
 * videos and express ad views placed on the Unity activity's window. For interstitials and reward
 * videos, placements are activated first, then load, fetch or preload fill a queue of ready ads,
 * and a show call takes the oldest unexpired ad, attaches a listener and shows it on the UI
 * thread. Each ad event is forwarded to Unity as a named UnityMessage. The single shared instance
 * holds the queues, one showing ad and one show lock per kind, and a scratch StringBuilder that
 * batches log text. Express views are kept in a map by placement name and go through create,
 * prepare, switch and destroy.
 */
package com.selmetra;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.dalralio.framework.unity.UnityMessage;
import com.dalralio.framework.unity.UnityReflection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdManager;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.interstitialad.AcbInterstitialAdLoader;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.rewardad.AcbRewardAdLoader;
import net.vallara.ads.rewardad.AcbRewardAdManager;

/**
 * All queues, locks and loaders are instance fields, so callers share them only by going through
 * getInstance.
 */
public class UnitySelmeTraAdapter {
    private static UnitySelmeTraAdapter instance = null;
    public boolean enableLog = true;

    private AcbInterstitialAdLoader interstitialAdLoader;
    private AcbInterstitialAdLoader.AcbInterstitialAdLoadListener interstitialAdLoadListener;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static UnitySelmeTraAdapter getInstance() {
        if (instance == null) {
            instance = new UnitySelmeTraAdapter();
        }

        return instance;
    }

    /**
     * Writes at DEBUG level, and only while enableLog is true, which is its starting value.
     */
    public void log(String tag, String msg) {
        if (enableLog) {
            Log.println(Log.DEBUG, tag, msg);
        }
    }

    public void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    //---------------------------------------------- Interstitial ad ----------------------------------------------
    public void initInterstitialAds() {

    }

    /**
     * Hands the names to the interstitial manager, then joins them into logSB for one log line;
     * for {"a", "b"} the line reads "Active Placement: a, b, " with a trailing separator.
     */
    public void activateInterstitialAdPlacement(String[] placementNames) {
        log("UnitySelmeTra", "calling activateInterstitialAdPlacement");
        AcbInterstitialAdManager.getInstance().activePlacementInProcess(placementNames);

        for (String placementName: placementNames) {
            logSB.append(placementName).append(", ");
        }

        log("UnitySelmeTra", "Active Placement: " + logSB.toString());
        // Emptying logSB here lets the next method that uses the shared buffer start blank.
        logSB.delete(0, logSB.length());
    }

    public void deactivateInterstitialAdPlacement(String[] placementNames) {
        log("UnitySelmeTra", "calling deactivateInterstitialAdPlacement");
        AcbInterstitialAdManager.getInstance().deactivePlacementInProcess(placementNames);

        for (String placementName: placementNames) {
            logSB.append(placementName).append(", ");
        }

        log("UnitySelmeTra", "DeActive Placement: " + logSB.toString());
        logSB.delete(0, logSB.length());
    }

    public void preloadInterstitialAd(String placement, int count) {
        log("UnitySelmeTra", "Preloading interstitial Ad: " + placement + " count = " + count);
        // The manager takes the count first and the placement second, the reverse of this method's
        // parameters.
        AcbInterstitialAdManager.preload(count, placement);
    }

    public void fetchInterstitialAd(String placement, int count) {
        // Appends the fetched ads to the end of the same queue that showInterstitialAd reads from
        // the front.
        List<AcbInterstitialAd> fetchedAds = AcbInterstitialAdManager.fetch(placement, count);
        log("UnitySelmeTra", "fetched " + fetchedAds + " interstitial ads from pool.");
        loadedInterstitialAds.addAll(fetchedAds);
    }

    public AcbInterstitialAdLoader loadInterstitialAd(String placement, int count) {
        // A count of zero or less returns null at once, creates no loader and leaves the previous
        // loader in the field.
        if (count <= 0) {
            return null;
        }

        log("UnitySelmeTra", "Start loading interstitial Ad: " + placement + " count = " + count);
        // Replacing the field means cancelInterstitialLoading can reach only the loader from the
        // most recent call.
        interstitialAdLoader = AcbInterstitialAdManager.createLoaderWithPlacement(placement);
        interstitialAdLoadListener = new AcbInterstitialAdLoader.AcbInterstitialAdLoadListener() {
            @Override
            public void onAdReceived(AcbInterstitialAdLoader adLoader, List<AcbInterstitialAd> ads) {
                // Received ads join the show queue before Unity is told, so a show triggered by
                // the message finds them.
                loadedInterstitialAds.addAll(ads);
                new UnityMessage("OnReceivedInterstitialAd").send();
                log("UnitySelmeTra", "onAdReceived()");
            }

            @Override
            public void onAdFinished(AcbInterstitialAdLoader adLoader, AcbError error) {
                if (error == null) {
                    // The result text goes into logSB and is logged as one entry, then the buffer
                    // is emptied.
                    logSB.append("onAdFinished: error is null.\n");
                    new UnityMessage("OnLoadInterstitialAdComplete").send();
                } else {
                    logSB.append("onAdFinished: Error.\n");
                    logSB.append(" error code: ").append(error.getCode()).append("\n");
                    logSB.append("  error message: ").append(error.getMessage()).append("\n");
                    logSB.append("  error userInfo: ").append(error.getUserInfo()).append("\n");
                    new UnityMessage("OnLoadInterstitialAdError").send();
                }

                log("UnitySelmeTra", logSB.toString());
                logSB.delete(0, logSB.length());
            }
        };
        interstitialAdLoader.load(count, interstitialAdLoadListener);
        return interstitialAdLoader;
    }

    /**
     * Does nothing if no load has started; otherwise cancels only the latest loader.
     */
    public void cancelInterstitialLoading() {
        if(interstitialAdLoader != null) {
            interstitialAdLoader.cancel();
        }
    }
    /**
     * Queue of ready interstitials in arrival order; index 0 is the oldest and is tried first.
     */
    private List<AcbInterstitialAd> loadedInterstitialAds = new ArrayList<>();
    /**
     * Holds at most one ad; it is released before the next show and when its closed callback
     * fires.
     */
    private AcbInterstitialAd showingInterstitialAd;
    /**
     * Set when a show starts and cleared either on the no-ad path or at the end of the UI-thread
     * task.
     */
    private boolean interstitialAdShowLock = false;

    /**
     * The null check and the reset to null make a second call do nothing rather than release
     * twice.
     */
    private void releaseShowingInterstitial() {
        if (showingInterstitialAd != null) {
            log("UnitySelmeTra", "Releasing interstital ad");
            showingInterstitialAd.release();
            showingInterstitialAd = null;
        }
    }

    /**
     * Scratch buffer shared by every logging path; each user appends, logs its contents and clears
     * it.
     */
    private StringBuilder logSB = new StringBuilder();
    /**
     * Ignores calls while a show is pending; showQuiet is not read here.
     */
    public void showInterstitialAd(boolean showQuiet) {
        // A call made while an earlier show is still pending returns without sending any message
        // to Unity.
        if (interstitialAdShowLock) {
            return;
        } else {
            interstitialAdShowLock = true;
        }

        // The previous showing ad, if any, is released before a new one is picked.
        releaseShowingInterstitial();
        log("UnitySelmeTra", "Try to show interstitial Ad.\nLoaded ads count = " + loadedInterstitialAds.size());
        // Takes ads from the front until an unexpired one is found; with queue [expired A, B], A
        // is removed and released, B becomes the showing ad and the queue ends empty.
        while (showingInterstitialAd == null) {
            // An empty queue ends the call with OnShowInterstitialAdError and unlocks so a later
            // call can try again.
            if (loadedInterstitialAds.size() <= 0) {
                log("UnitySelmeTra", "No available ad to show.");
                new UnityMessage("OnShowInterstitialAdError").send();
                interstitialAdShowLock = false;
                return;
            } else {
                showingInterstitialAd = loadedInterstitialAds.get(0);
                loadedInterstitialAds.remove(0);

                if (showingInterstitialAd.isExpired()) {
                    showingInterstitialAd.release();
                    showingInterstitialAd = null;
                }
            }
        }

        // The listener reports display, click and close to Unity; on close it also releases the ad
        // and nulls the showing field.
        showingInterstitialAd.setInterstitialAdListener(new AcbInterstitialAd.IAcbInterstitialAdListener() {
            @Override
            public void onAdDisplayed() {
                log("UnitySelmeTra", "Interstitial ad displayed. Vendor: " + showingInterstitialAd.getVendor().name());
                new UnityMessage("OnShowInterstitialAd").send();
            }

            @Override
            public void onAdClicked() {
                log("UnitySelmeTra", "Interstitial ad clicked. Vendor: " + showingInterstitialAd.getVendor().name());
                new UnityMessage("OnClickInterstitialAd").send();
            }

            @Override
            public void onAdClosed() {
                log("UnitySelmeTra", "Interstitial ad closed. Vendor: " + showingInterstitialAd.getVendor().name());
                new UnityMessage("OnCloseInterstitialAd").send();
                releaseShowingInterstitial();
            }
        });

        log("UnitySelmeTra", "Vendor: " + showingInterstitialAd.getVendor().name());

      // The actual show runs later on the UI thread, and the lock is cleared only there, so show
      // calls made in between are ignored.
      UnityReflection.GetUnityActivity().runOnUiThread(new Runnable() {
        public void run() {
          // to avoid thread conflict caused by callback functions turning showingInterstitialAd to null
          if (showingInterstitialAd != null) {
              log("UnitySelmeTra", "before showingInterstitialAd.show()");
              showingInterstitialAd.show();
          } else {
              log("UnitySelmeTra", "Thread conflict detected and taken care of.");
          }
          interstitialAdShowLock = false;
        }
      });
    }

    /**
     * Releases every queued ad and empties the queue; the ad currently showing is not touched.
     */
    public void clearInterstitialAd() {
        if (loadedInterstitialAds.size() > 0) {
            for (AcbInterstitialAd ad : loadedInterstitialAds) {
                ad.release();
            }
            loadedInterstitialAds.clear();
        }
    }

    /**
     * Removes through the iterator, since removing from the list inside a for-each would throw
     * ConcurrentModificationException; each expired ad is taken out of the queue, then released.
     */
    public void clearExpiredInterstitialAd() {
        if (loadedInterstitialAds.size() > 0) {
            Iterator<AcbInterstitialAd> iterator = loadedInterstitialAds.iterator();
            while (iterator.hasNext()) {
                AcbInterstitialAd ad = iterator.next();
                 if (ad.isExpired()) {
                    iterator.remove();
                    ad.release();
                }
            }
        }
    }

    /**
     * The count includes expired ads that have not yet been cleared.
     */
    public int loadedInterstitialAdCount() {
        return loadedInterstitialAds.size();
    }

    //Reward video
    private AcbRewardAdLoader rewardedVideoLoader;
    private AcbRewardAdLoader.AcbRewardAdLoadListener rewardedVideoLoadListener;
    /**
     * Reward videos waiting to be shown, oldest at index 0, consumed by showRewardVideo.
     */
    private List<AcbRewardAd> loadedRewardVideo = new ArrayList<>();
    /**
     * Set by activateRewardVideoPlacement; showRewardVideo reloads from its first element.
     */
    private String[] rewardAdPlacementNames;

    public void initRewardedVideo() {
        
    }

    /**
     * Keeps the array so that showRewardVideo can refill from the first placement after each show.
     */
    public void activateRewardVideoPlacement(String[] placementNames) {

        log("UnitySelmeTra", "Calling activateRewardVideoPlacement");
        this.rewardAdPlacementNames = placementNames;
        AcbRewardAdManager.getInstance().activePlacementInProcess(placementNames);

        for (String placementName : placementNames) {
            logSB.append(placementName).append(", ");
        }

        log("UnitySelmeTra", "Active Placement: " + logSB.toString());
        logSB.delete(0, logSB.length());
    }

    public void deactivateRewardVideoPlacement(String[] placementNames) {

        log("UnitySelmeTra", "Calling deactivateRewardVideoPlacement");
        AcbRewardAdManager.getInstance().deactivePlacementInProcess(placementNames);

        for (String placementName : placementNames) {
            logSB.append(placementName).append(", ");
        }

        log("UnitySelmeTra", "DeActive Placement: " + logSB.toString());
        logSB.delete(0, logSB.length());
    }

    public void preloadRewardedVideo(String placement, int count) {
        log("UnitySelmeTra", "Preloading reward video: " + placement + " count = " + count);
        // As with interstitials, the manager takes the count before the placement.
        AcbRewardAdManager.preload(count, placement);
    }

    public void fetchRewardedVideo(String placement, int count) {
        List<AcbRewardAd> fetchedAds = AcbRewardAdManager.fetch(placement, count);
        log("UnitySelmeTra", "fetched " + fetchedAds + " reward video from pool.");
        loadedRewardVideo.addAll(fetchedAds);
    }

    public AcbRewardAdLoader loadRewardedVideo(String placement, int count) {
        // Each call replaces the stored loader, so cancelRewardVideoLoading reaches only the
        // newest one.
        rewardedVideoLoader = AcbRewardAdManager.createLoaderWithPlacement(placement);
        log("UnitySelmeTra", "Start loading reward video: " + placement + " count = " + count);
        rewardedVideoLoadListener = new AcbRewardAdLoader.AcbRewardAdLoadListener() {
            @Override
            public void onAdReceived(AcbRewardAdLoader adLoader, List<AcbRewardAd> ads) {
                // Logs how many ads arrived and each one's vendor before adding them; an empty
                // list adds nothing.
                logSB.append("onAdReceived: ").append(ads.size()).append("\n");
                for(AcbRewardAd ad : ads) {
                    logSB.append("adType: ").append(ad.getVendor()).append("\n");
                }

                if (ads!=null && ads.size()>0) {
                    loadedRewardVideo.addAll(ads);
                }
                log("UnitySelmeTra", logSB.toString());
                new UnityMessage("OnReceivedRewardVideo").send();
                logSB.delete(0, logSB.length());
            }

            @Override
            public void onAdFinished(AcbRewardAdLoader adLoader, AcbError error) {
                 // Sends OnLoadRewardVideoComplete when there is no error, otherwise logs code,
                 // message and user info and sends OnLoadRewardVideoError.
                 if (error == null) {
                    logSB.append("onAdFinished: error is null.\n");
                    new UnityMessage("OnLoadRewardVideoComplete").send();
                } else {
                    logSB.append("onAdFinished: Error.\n");
                    logSB.append(" error code: ").append(error.getCode()).append("\n");
                    logSB.append("  error message: ").append(error.getMessage()).append("\n");
                    logSB.append("  error userInfo: ").append(error.getUserInfo()).append("\n");
                    new UnityMessage("OnLoadRewardVideoError").send();
                }

                log("UnitySelmeTra", logSB.toString());
                logSB.delete(0, logSB.length());
            }
        };
        rewardedVideoLoader.load(count, rewardedVideoLoadListener);
        return rewardedVideoLoader;
    }

    /**
     * No effect before the first load; after that it cancels only the latest loader.
     */
    public void cancelRewardVideoLoading() {
        if(rewardedVideoLoader != null) {
            rewardedVideoLoader.cancel();
        }
    }

    /**
     * The single reward video now being shown, released on close or before the next show.
     */
    private AcbRewardAd showingRewardVideo = null;
    /**
     * Works like interstitialAdShowLock: set at the start of a show and cleared on the empty path
     * or in the UI-thread task.
     */
    private boolean rewardVideoShowLock = false;

    private void releaseShowingVideo() {
        if (showingRewardVideo != null) {
            log("UnitySelmeTra", "Releasing reward video");
            showingRewardVideo.release();
            showingRewardVideo = null;
        }
    }

    /**
     * At most one reward video is held as showingRewardVideo; showQuiet is not read
     * here.
     */
    public void showRewardVideo(boolean showQuiet) {
        // While a show is pending, further calls return with no message to Unity.
        if (rewardVideoShowLock) {
            return;
        } else {
            rewardVideoShowLock = true;
        }

        releaseShowingVideo();
        log("UnitySelmeTra", "Try to show reward video.\nLoaded ads count = " + loadedRewardVideo.size());
        // Same selection as for interstitials: front of the queue first, expired entries released
        // and dropped until one remains or the queue runs out.
        while(showingRewardVideo == null) {
            if(loadedRewardVideo.size()<=0) {
                log("UnitySelmeTra", "No available ad to show.");
                new UnityMessage("OnShowRewardVideoError").send();
                rewardVideoShowLock = false;
                return;
            } else {
                showingRewardVideo = loadedRewardVideo.get(0);
                loadedRewardVideo.remove(0);

                if (showingRewardVideo.isExpired()) {
                    showingRewardVideo.release();
                    showingRewardVideo = null;
                }
            }
        }

        log("UnitySelmeTra", "Showing reward video, Vendor: " + showingRewardVideo.getVendor().name());
        
        // onRewarded passes the reward amount to Unity as the string value of the "count" key;
        // onAdClosed also releases the video.
        showingRewardVideo.setRewardAdListener(new AcbRewardAd.IAcbRewardAdListener() {
            @Override
            public void onRewarded(int count) {
                log("UnitySelmeTra", "Reward Video rewarded. Vendor: " + showingRewardVideo.getVendor().name());
                new UnityMessage("OnVideoReward").put("count", String.valueOf(count)).send();
            }

            @Override
            public void onAdClicked() {
                log("UnitySelmeTra", "Reward Video clicked. Vendor: " + showingRewardVideo.getVendor().name());
                new UnityMessage("OnClickRewardVideo").send();
            }

            @Override
            public void onAdClosed() {
                log("UnitySelmeTra", "Reward Video closed. Vendor: " + showingRewardVideo.getVendor().name());
                new UnityMessage("OnCloseRewardVideo").send();
                releaseShowingVideo();
            }

            @Override
            public void onAdDisplay() {
                log("UnitySelmeTra", "Reward Video displayed. Vendor: " + showingRewardVideo.getVendor().name());
                new UnityMessage("OnShowRewardVideo").send();
            }
        });

        // Starts loading one more video for the first activated placement as soon as one is taken,
        // so the queue refills; activateRewardVideoPlacement must have run first for this array to
        // be set.
        loadRewardedVideo(rewardAdPlacementNames[0], 1);

        // Showing happens on the UI thread; the lock stays set until that task runs.
        UnityReflection.GetUnityActivity().runOnUiThread(new Runnable() {
            public void run() {
                // to avoid thread conflict caused by callback functions turning showingRewardVideo to null
                if (showingRewardVideo != null) {
                    showingRewardVideo.show();
                } else {
                    log("UnitySelmeTra", "Thread conflict detected and taken care of.");
                }
                rewardVideoShowLock = false;
            }
        });
    }

    /**
     * Releases and drops every queued reward video, leaving the showing one in place.
     */
    public void clearRewardVideo() {
        if (loadedRewardVideo.size() > 0) {
            for(AcbRewardAd ad : loadedRewardVideo) {
                ad.release();
            }
            loadedRewardVideo.clear();
        }
    }
    
    //Express Ad
    private Map<String, AcbExpressAdView> expressAdViews = new HashMap<>();

    public void activateExpressAdPlacement(String[] placementNames) {
        AcbExpressAdManager.getInstance().activePlacementInProcess(placementNames);
    }

    public void deactivateExpressAdPlacement(String[] placementNames) {
        AcbExpressAdManager.getInstance().deactivePlacementInProcess(placementNames);
    }

    /**
     * Reports whether preparing an ad succeeded, tagging the Unity message with the placement name
     * given at construction.
     */
    public class ExpressAdPrepareListener implements AcbExpressAdView.PrepareAdListener {
        private String viewPlacementName;
        public ExpressAdPrepareListener(String placementName) {
            viewPlacementName = placementName;
        }
        @Override
        public void onAdReady(AcbExpressAdView acbExpressAdView) {
            new UnityMessage("OnExpressAdReady").put("placementName", viewPlacementName).send();
        }

        @Override
        public void onPrepareAdFailed(AcbExpressAdView acbExpressAdView) {
            new UnityMessage("OnExpressAdFailed").put("placementName", viewPlacementName).send();
        }
    }

    /**
     * Builds the view on the Unity activity, wires shown and clicked events to Unity messages, and
     * records it in the map before it is added to the window.
     */
    public void createExpressAdView(final String placementName) {
        if (expressAdViews.containsKey(placementName)) {
            return;
        }

        // The same activity is used both to build the view and to host it.
        final Activity unityActivity = UnityReflection.GetUnityActivity();
        final AcbExpressAdView view = new AcbExpressAdView(unityActivity, placementName);
        view.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
            private String viewPlacementName = placementName;
            @Override
            public void onAdShown(AcbExpressAdView acbExpressAdView) {
                new UnityMessage("OnExpressAdShown").put("placementName", viewPlacementName).send();
            }

            @Override
            public void onAdClicked(AcbExpressAdView acbExpressAdView) {
                new UnityMessage("OnExpressAdClicked").put("placementName", viewPlacementName).send();
            }
        });

        // Storing the view before the UI-thread add lets prepare, switch and destroy find it right
        // away.
        expressAdViews.put(placementName, view);
        // Put on the Unity activity's window, so the view is laid out and its ads can show.
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                unityActivity.addContentView(view, view.getLayoutParams());
            }
        });
    }

    /**
     * Unknown placement names are ignored with no message to Unity, so createExpressAdView must
     * come first.
     */
    public void prepareExpressAd(String placementName) {
        if (!expressAdViews.containsKey(placementName)) {
            return;
        }

        AcbExpressAdView view = expressAdViews.get(placementName);
        view.prepareAd(new ExpressAdPrepareListener(placementName));
    }

    /**
     * Returns false both for an unknown name and for a view with no prepared ad.
     */
    public boolean isExpressAdReady(String placementName) {
        if (!expressAdViews.containsKey(placementName)) {
            return false;
        }

        return expressAdViews.get(placementName).isPreparedAdReady();
    }

    /**
     * Asks an existing view to change its ad; unknown names do nothing.
     */
    public void switchExpressAd(String placementName) {
        if (!expressAdViews.containsKey(placementName)) {
            return;
        }

        AcbExpressAdView view = expressAdViews.get(placementName);
        view.switchAd();
    }

    /**
     * Destroys the view and drops it from the map at once, so the same name can be created again,
     * then detaches it on the UI thread.
     */
    public void destroyExpressAdView(String placementName) {
        if (!expressAdViews.containsKey(placementName)) {
            return;
        }

        final AcbExpressAdView view = expressAdViews.get(placementName);
        view.destroy();
        expressAdViews.remove(placementName);
        UnityReflection.GetUnityActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Removal happens only if the view is still attached, so a view that was never
                // added to a parent is skipped.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }

}
