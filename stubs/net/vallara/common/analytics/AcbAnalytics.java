package net.vallara.common.analytics;

import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the analytics library (AppsFlyer, Facebook, Google Analytics and Flurry events)
 * that the SDK's facade net.vallara.ads.common.analytics.AcbAnalytics forwards to. That library is
 * not available here; this one writes each event to the log under the tag "AcbAnalytics".
 */
public class AcbAnalytics {
    private static final String TAG = "AcbAnalytics";

    private static void log(String call, Object... values) {
        Log.d(TAG, call + " " + Arrays.deepToString(values));
    }

    public static void init() {
        log("init");
    }

    public static void start() {
        log("start");
    }

    public static void stop() {
        log("stop");
    }

    public static void startFlurry() {
        log("startFlurry");
    }

    public static void stopFlurry() {
        log("stopFlurry");
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        log("logEvent", eventName, params);
    }

    public static void logEvent(String eventName, String... params) {
        log("logEvent", eventName, params);
    }

    public static void logAppEventToAppsFlyer(int ruleId, Map<String, Object> params) {
        log("logAppEventToAppsFlyer", ruleId, params);
    }

    public static void logEventToAppsFlyer(String eventName, Map<String, Object> params) {
        log("logEventToAppsFlyer", eventName, params);
    }

    public static void logFBEvent(String eventName) {
        log("logFBEvent", eventName);
    }

    public static void logFBEvent(String eventName, double value) {
        log("logFBEvent", eventName, value);
    }

    public static void logFBEvent(String eventName, double value, Bundle bundle) {
        log("logFBEvent", eventName, value, bundle);
    }

    public static void logFBEvent(String eventName, Bundle bundle) {
        log("logFBEvent", eventName, bundle);
    }

    public static void logFBIAPUSDPurchaseEvent(String eventName, BigDecimal amount) {
        log("logFBIAPUSDPurchaseEvent", eventName, amount);
    }

    public static void logFBLoginEvent(Bundle bundle) {
        log("logFBLoginEvent", bundle);
    }

    public static void logFBSpentCreditsEvent(Bundle bundle, double spentCredits) {
        log("logFBSpentCreditsEvent", bundle, spentCredits);
    }

    public static void logGoogleAnalyticsEvent(String category, String action, String label, String value, Long customDimension,
                                               Map<Integer, String> dimensions, Map<Integer, Float> metrics) {
        log("logGoogleAnalyticsEvent", category, action, label, value, customDimension, dimensions, metrics);
    }
}
