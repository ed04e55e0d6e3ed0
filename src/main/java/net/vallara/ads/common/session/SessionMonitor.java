package net.vallara.ads.common.session;

import android.app.Activity;
import android.content.Intent;

import net.vallara.ads.common.notificationcenter.AcbNotificationConstant;

/**
 * Counts started activities: the first start opens a session and the last stop closes it, each
 * announced by a broadcast that only holders of the GOLDENEYE_SECURITY permission receive.
 */
class SessionMonitor {
    private static int startedActivities;
    private static boolean sessionStarted;

    static void onActivityStart(Activity activity) {
        startedActivities++;
        if (!sessionStarted) {
            sessionStarted = true;
            send(activity, AcbNotificationConstant.ACB_DIVERSE_SESSION_START);
        }
    }

    static void onActivityStop(Activity activity, boolean finish) {
        // A stop without a matching start, as when the monitor begins after activities are already
        // running, never drives the count below zero.
        if (startedActivities > 0) {
            startedActivities--;
        }
        // Only the stop that brings the count to zero ends the session, and only once; a stray
        // stop after that finds sessionStarted false.
        if (startedActivities == 0 && sessionStarted) {
            sessionStarted = false;
            send(activity, AcbNotificationConstant.ACB_DIVERSE_SESSION_END);
        }
    }

    static boolean isSessionStarted() {
        return sessionStarted;
    }

    private static void send(Activity activity, String action) {
        Intent intent = new Intent(action).setPackage(activity.getPackageName());
        activity.sendBroadcast(intent, AcbNotificationConstant.getSecurityPermission(activity));
    }
}
