/*
 * Receives calls from Unity, reads the needed keys from each JSON payload through UnityParams, and
 * forwards them to the UnitySelmeTraAdapter singleton for interstitial, rewarded video and express
 * ads, plus logging control. Placement lists arrive as one newline-joined string and are split
 * into an array before forwarding. Load, preload and fetch calls pass a single placement name and
 * a load count. Several methods ignore their payload, a few take no argument, and
 * loadedInterstitialAdCount and isExpressAdReady hand the adapter's answer straight back to the
 * Unity caller.
 */
package com.dalralio.framework.unity;

import android.app.Activity;
import android.util.Log;

import com.selmetra.UnitySelmeTraAdapter;

import net.vallara.SelmeTra;

/**
 * Entry points called from Unity with a JSON string payload; each method parses only the keys it
 * reads and forwards to the UnitySelmeTraAdapter singleton.
 */
public class KS {
    public static final String TAG = "com.dalralio.framework.unity.KS";

    static final String DALRALIO_UNITY_OBJECT = "UnityDalralioSDKPlugin";
    static final String CALL_BACK_ID_KEY = "callback_id";

    /**
     * Resolves the activity through UnityReflection on every call rather than holding a reference;
     * initializeGoldenEye is the only shown caller.
     */
    public static Activity getUnityActivity() {
        return UnityReflection.GetUnityActivity();
    }

    /**
     * The debug line is written before the payload is parsed, so it appears even when parsing the
     * JSON goes wrong.
     */
    @UnityCallable
    public static void setEnableLog(String dataJson){
        Log.println(Log.DEBUG, "Tag", "setEnableLog");
        UnityParams params = UnityParams.parse(dataJson);
        boolean enableLog = params.getBoolean("enableLog");
        UnitySelmeTraAdapter.getInstance().setEnableLog(enableLog);
    }

    /**
     * The payload is ignored; initialization goes to SelmeTra directly rather than through the
     * adapter, using the Application of the current Unity activity, so an activity must be
     * available when Unity calls this.
     */
    @UnityCallable
    public static void initializeGoldenEye(String dataJson){
        SelmeTra.getInstance().initializeFromGoldenEye(getUnityActivity().getApplication());
    }

    /**
     * The payload is ignored; the adapter call takes no arguments.
     */
    @UnityCallable
    public static void initInterstitialAds(String dataJson) {
        UnitySelmeTraAdapter.getInstance().initInterstitialAds();
    }

    @UnityCallable
    public static void activateInterstitialAdPlacement(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementNamesParam = params.getString("placementNames");
        // The raw string is logged before splitting so the exact value Unity sent can be compared
        // with what the adapter receives.
        UnitySelmeTraAdapter.getInstance().log("UnitySelmeTra", "activating placement names(pre split): " + placementNamesParam);
        // Several names come joined by newlines, e.g. "main\nexit" becomes {"main", "exit"};
        // Java's split drops trailing empty entries, so a trailing newline adds no empty name, but
        // an empty string still yields one empty name.
        String[] placementNames = placementNamesParam.split("\n");
        UnitySelmeTraAdapter.getInstance().activateInterstitialAdPlacement(placementNames);
    }

    @UnityCallable
    public static void deactivateInterstitialAdPlacement(String dataJson) {
        // Same payload shape and newline splitting as activateInterstitialAdPlacement; only the
        // adapter method differs.
        UnityParams params = UnityParams.parse(dataJson);
        String placementNamesParam = params.getString("placementNames");
        UnitySelmeTraAdapter.getInstance().log("UnitySelmeTra", "deactivating placement names(pre split): " + placementNamesParam);
        String[] placementNames = placementNamesParam.split("\n");
        UnitySelmeTraAdapter.getInstance().deactivateInterstitialAdPlacement(placementNames);
    }

    @UnityCallable
    public static void loadInterstitialAd(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementName = params.getString("placementName");
        // loadCount is passed on unchecked; AdLoader.load reports INVALID_PARAMETER for zero or
        // negative counts.
        int loadCount = params.getInt("loadCount");

        UnitySelmeTraAdapter.getInstance().loadInterstitialAd(placementName, loadCount);
    }

    /**
     * Same keys as loadInterstitialAd (placementName, loadCount); the count goes to the adapter
     * unchecked here as well.
     */
    @UnityCallable
    public static void preloadInterstitialAd(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementName = params.getString("placementName");
        int loadCount = params.getInt("loadCount");

        UnitySelmeTraAdapter.getInstance().preloadInterstitialAd(placementName, loadCount);
    }

    /**
     * Same keys as loadInterstitialAd; only the adapter method that receives them differs.
     */
    @UnityCallable
    public static void fetchInterstitialAd(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementName = params.getString("placementName");
        int loadCount = params.getInt("loadCount");

        UnitySelmeTraAdapter.getInstance().fetchInterstitialAd(placementName, loadCount);
    }

    /**
     * Takes no argument at all, unlike most entry points, so the Unity side must invoke it without
     * the JSON string the others receive.
     */
    @UnityCallable
    public static void cancelInterstitialLoading(){
        UnitySelmeTraAdapter.getInstance().cancelInterstitialLoading();
    }

    @UnityCallable
    public static void showInterstitialAd(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        // The showQuiet flag is the only key read and is forwarded unchanged.
        boolean showQuiet = params.getBoolean("showQuiet");
        UnitySelmeTraAdapter.getInstance().showInterstitialAd(showQuiet);
    }

    /**
     * The payload is ignored.
     */
    @UnityCallable
    public static void clearInterstitialAd(String dataJson) {
        UnitySelmeTraAdapter.getInstance().clearInterstitialAd();
    }

    @UnityCallable
    public static void clearExpiredInterstitialAd(){
        UnitySelmeTraAdapter.getInstance().clearExpiredInterstitialAd();
    }

    /**
     * The adapter's count is returned straight to the Unity caller with no parsing involved.
     */
    @UnityCallable
    public static int loadedInterstitialAdCount(){
        return UnitySelmeTraAdapter.getInstance().loadedInterstitialAdCount();
    }

    /**
     * The payload is ignored; rewarded video setup takes no arguments.
     */
    @UnityCallable
    public static void initRewardedVideo(String dataJson) {
        UnitySelmeTraAdapter.getInstance().initRewardedVideo();
    }

    @UnityCallable
    public static void activateRewardedVideoPlacement(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementNamesParam = params.getString("placementNames");
        UnitySelmeTraAdapter.getInstance().log("UnitySelmeTra", "activating placement names(pre split): " + placementNamesParam);
        String[] placementNames = placementNamesParam.split("\n");
        // Forwards to the adapter's activateRewardVideoPlacement, whose name differs from this
        // entry point's.
        UnitySelmeTraAdapter.getInstance().activateRewardVideoPlacement(placementNames);
    }

    @UnityCallable
    public static void deactivateRewardedVideoPlacement(String dataJson){
        UnityParams params = UnityParams.parse(dataJson);
        String placementNamesParam = params.getString("placementNames");
        UnitySelmeTraAdapter.getInstance().log("UnitySelmeTra", "deactivating placement names(pre split): " + placementNamesParam);
        String[] placementNames = placementNamesParam.split("\n");
        UnitySelmeTraAdapter.getInstance().deactivateRewardVideoPlacement(placementNames);
    }

    /**
     * Reads placementName and loadCount, the same keys the interstitial load calls use.
     */
    @UnityCallable
    public static void loadRewardedVideo(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementName = params.getString("placementName");
        int loadCount = params.getInt("loadCount");

        UnitySelmeTraAdapter.getInstance().loadRewardedVideo(placementName, loadCount);
    }

    @UnityCallable
    public static void preloadRewardedVideo(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementName = params.getString("placementName");
        int loadCount = params.getInt("loadCount");

        UnitySelmeTraAdapter.getInstance().preloadRewardedVideo(placementName, loadCount);
    }

    @UnityCallable
    public static void fetchRewardedVideo(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementName = params.getString("placementName");
        int loadCount = params.getInt("loadCount");

        UnitySelmeTraAdapter.getInstance().fetchRewardedVideo(placementName, loadCount);
    }

    /**
     * The adapter method here is showRewardVideo; the flag is read the same way as in
     * showInterstitialAd.
     */
    @UnityCallable
    public static void showRewardedVideo(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        boolean showQuiet = params.getBoolean("showQuiet");
        UnitySelmeTraAdapter.getInstance().showRewardVideo(showQuiet);
    }

    @UnityCallable
    public static void clearRewardedVideo(String dataJson) {
        UnitySelmeTraAdapter.getInstance().clearRewardVideo();
    }

    @UnityCallable
    public static void activateExpressAdPlacement(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementNamesParam = params.getString("placementNames");
        // Logged under the tag "ExpressAdTest" rather than "UnitySelmeTra", so express ad
        // placement logs are filtered separately.
        UnitySelmeTraAdapter.getInstance().log("ExpressAdTest", "activating placement names(pre split): " + placementNamesParam);
        String [] placementNames = placementNamesParam.split("\n");
        UnitySelmeTraAdapter.getInstance().activateExpressAdPlacement(placementNames);
    }

    @UnityCallable
    public static void deactivateExpressAdPlacement(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placementNamesParam = params.getString("placementNames");
        UnitySelmeTraAdapter.getInstance().log("ExpressAdTest", "deactivating placement names(pre split): " + placementNamesParam);
        String [] placementNames = placementNamesParam.split("\n");
        UnitySelmeTraAdapter.getInstance().deactivateExpressAdPlacement(placementNames);
    }

    /**
     * The key read is "placementName", the same key the load calls use, though only one name is
     * expected here.
     */
    @UnityCallable
    public static void createExpressAdView(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placement = params.getString("placementName");

        UnitySelmeTraAdapter.getInstance().createExpressAdView(placement);
    }

    @UnityCallable
    public static void prepareExpressAd(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placement = params.getString("placementName");
        UnitySelmeTraAdapter.getInstance().prepareExpressAd(placement);
    }

    /**
     * Returns the adapter's readiness result straight to Unity.
     */
    @UnityCallable
    public static boolean isExpressAdReady(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placement = params.getString("placementName");
        return UnitySelmeTraAdapter.getInstance().isExpressAdReady(placement);
    }

    @UnityCallable
    public static void switchExpressAd(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placement = params.getString("placementName");
        UnitySelmeTraAdapter.getInstance().switchExpressAd(placement);
    }

    @UnityCallable
    public static void destroyExpressAdView(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String placement = params.getString("placementName");
        UnitySelmeTraAdapter.getInstance().destroyExpressAdView(placement);
    }

    /**
     * Both tag and message come from the payload, so Unity-side log lines go through the same
     * adapter log as the placement messages above.
     */
    @UnityCallable
    public static void LogFromUnity(String dataJson) {
        UnityParams params = UnityParams.parse(dataJson);
        String tag = params.getString("tag");
        String message = params.getString("message");

        UnitySelmeTraAdapter.getInstance().log(tag, message);
    }
}
