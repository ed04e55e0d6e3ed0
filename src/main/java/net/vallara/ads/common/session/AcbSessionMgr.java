package net.vallara.ads.common.session;

import android.app.Activity;

/**
 * Session manager, used to calculate session. onActivityStart() and onActivityStop() should be called to calculate sessions.
 */

public class AcbSessionMgr {
	/**
	 * Notifies that one Activity started, which may start a session.
	 *
	 * @param activity to invoke this function in the host
	 */
	public synchronized static void onActivityStart(Activity activity) {
		// Synchronized so start and stop notifications from several threads reach SessionMonitor
		// one at a time.
		SessionMonitor.onActivityStart(activity);
	}

	/**
	 * Notifies that one Activity stopped, which may end a session.
	 *
	 * @param activity to invoke this function in the host
	 * @param finish   to specify whether this Activity is finishing
	 */
	public synchronized static void onActivityStop(Activity activity, boolean finish) {
		SessionMonitor.onActivityStop(activity, finish);
	}

	/**
	 * get status of Session
	 *
	 * @return true for session start, false for session end
	 */
	public static boolean isSessionStarted() {
		// Not synchronized, so it may run while a start or stop call is in progress.
		return SessionMonitor.isSessionStarted();
	}
}
