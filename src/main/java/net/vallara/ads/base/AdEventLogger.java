package net.vallara.ads.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.common.analytics.AcbAnalytics;
import net.vallara.ads.loader.PoolConfig;

/**
 * Records ad events (loads, requests, shows, clicks) through AcbAnalytics: the event name with its
 * action, detail, subject (vendor, placement or vendor name) and count as parameters.
 */
public class AdEventLogger {

    public static String formatDuration(long millis) {
        // Millis to seconds with one decimal, for example 1530 gives "1.5s". The US locale keeps
        // the point from becoming a comma.
        return String.format(Locale.US, "%.1fs", millis / 1000f);
    }

    public static void logEvent(String event, String action, String detail, AcbVendorConfig config, int count) {
        // A null config still puts the vendor key, with the value "null".
        log(event, action, detail, "vendor", config == null ? null : config.name(), count);
    }

    public static void logEvent(String event, String action, String detail, PoolConfig config, int count) {
        logPoolEvent(event, action, detail, config, count);
    }

    public static void logEvent(String event, String action, String detail, int count) {
        log(event, action, detail, null, null, count);
    }

    public static void logConfigEvent(String event, String action, String detail, PoolConfig config, int count) {
        logPoolEvent(event, action, detail, config, count);
    }

    public static void logPoolEvent(String event, String action, String detail, PoolConfig config, int count) {
        log(event, action, detail, "placement", config == null ? null : config.getPlacementName(), count);
    }

    public static void logPlacementEvent(String event, String action, String placementName, int count) {
        log(event, action, null, "placement", placementName, count);
    }

    public static void logTimedPlacementEvent(String event, String action, String interval, String placementName, int count) {
        log(event, action, interval, "placement", placementName, count);
    }

    public static void logAdapterEvent(String event, String action, String vendorName, int count) {
        log(event, action, null, "vendor", vendorName, count);
    }

    private static void log(String event, String action, String detail, String subjectKey, String subject, int count) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        // Detail is left out when null; action is always put, even a null one.
        if (detail != null) {
            params.put("detail", detail);
        }
        if (subjectKey != null) {
            // A null subject becomes the string "null" rather than being left out.
            params.put(subjectKey, String.valueOf(subject));
        }
        params.put("count", String.valueOf(count));
        AcbAnalytics.logEvent(event, params);
    }
}
