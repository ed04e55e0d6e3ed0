/*
 * Every forwarding method first calls supportAcbAnalytics and returns silently when the delegate
 * class cannot be loaded, then passes its arguments unchanged to the same-named delegate method.
 * Only the three logEvent variants also check SdkSwitch.isEventLoggingEnabled; the Facebook,
 * AppsFlyer, Google Analytics, Flurry and lifecycle calls go through without that switch. No state
 * is kept between calls.
 */
package net.vallara.ads.common.analytics;

import android.os.Bundle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.SdkSwitch;

/**
 * Facade that forwards each call to net.vallara.common.analytics.AcbAnalytics when that class
 * is on the classpath and otherwise does nothing.
 */
public class AcbAnalytics {


    /**
     * Any order between init, start and stop is left to the delegate; nothing here enforces it.
     */
    public static void init() {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.init();
    }

    public static void logAppEventToAppsFlyer(int ruleId, Map<String, Object> params) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logAppEventToAppsFlyer(ruleId, params);
    }

    @Deprecated
    public static void logAppFlyerEvent(String eventName, Map<String, Object> params) {
    }

    /**
     * Sends a new empty HashMap, so the delegate gets a map even for events without parameters.
     */
    public static void logEvent(String eventName) {
        if (!supportAcbAnalytics()) {
            return;
        }

        // The event is dropped silently when event logging is switched off, even though the
        // delegate is present.
        if (SdkSwitch.isEventLoggingEnabled()) {
            net.vallara.common.analytics.AcbAnalytics.logEvent(eventName, new HashMap<>());
        }
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        if (!supportAcbAnalytics()) {
            return;
        }

        if (SdkSwitch.isEventLoggingEnabled()) {
            net.vallara.common.analytics.AcbAnalytics.logEvent(eventName, params);
        }
    }

    /**
     * The varargs array is passed through as is; a call with no extra arguments passes an empty
     * array.
     */
    public static void logEvent(String eventName, String... params) {
        if (!supportAcbAnalytics()) {
            return;
        }

        if (SdkSwitch.isEventLoggingEnabled()) {
            net.vallara.common.analytics.AcbAnalytics.logEvent(eventName, params);
        }
    }

    /**
     * AppsFlyer events ignore SdkSwitch and are forwarded whenever the delegate is present.
     */
    public static void logEventToAppsFlyer(String eventName, Map<String, Object> params) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logEventToAppsFlyer(eventName, params);
    }

    /**
     * The Facebook methods, like the AppsFlyer ones, bypass the event-logging switch.
     */
    public static void logFBEvent(String eventName) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName);
    }

    public static void logFBEvent(String eventName, double fbEventValue) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName, fbEventValue);
    }

    public static void logFBEvent(String eventName, double fbEventValue, Bundle bundle) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName, fbEventValue, bundle);
    }

    public static void logFBEvent(String eventName, Bundle bundle) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logFBEvent(eventName, bundle);
    }

    public static void logFBIAPUSDPurchaseEvent(String eventName, BigDecimal amount) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logFBIAPUSDPurchaseEvent(eventName, amount);
    }

    public static void logFBLoginEvent(Bundle bundle) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logFBLoginEvent(bundle);
    }

    public static void logFBSpentCreditsEvent(Bundle bundle, double spentCredits) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logFBSpentCreditsEvent(bundle, spentCredits);
    }

    /**
     * All seven arguments, including the boxed Long, which may be null, reach the delegate as the
     * same references; the maps are not copied here.
     */
    public static void logGoogleAnalyticsEvent(String category, String action, String label, String value, Long customDimension, Map<Integer, String> dimensions,
                                               Map<Integer, Float> metrics) {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.logGoogleAnalyticsEvent(category, action, label, value, customDimension, dimensions, metrics);
    }

    public static void start() {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.start();
    }

    /**
     * startFlurry and stopFlurry follow the same pattern and are not tied to start and stop here.
     */
    public static void startFlurry() {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.startFlurry();
    }

    public static void stop() {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.stop();
    }

    public static void stopFlurry() {
        if (!supportAcbAnalytics()) {
            return;
        }

        net.vallara.common.analytics.AcbAnalytics.stopFlurry();
    }

    /**
     * Referencing the class literal forces it to load; a missing class makes the runtime throw an
     * error such as NoClassDefFoundError, which the Throwable catch turns into false. The check
     * runs again on every call, with no cached result.
     */
    public static boolean supportAcbAnalytics() {
        boolean ret = false;
        try {
            net.vallara.common.analytics.AcbAnalytics.class.getSimpleName();
            ret = true;
        } catch (Throwable t) {
            ret = false;
        }

        return ret;
    }
}
