package net.vallara.ads.common.notificationcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbBundle;

/**
 * Sends and listens for application-wide notifications. You can add, post and remove notification observers with this class
 * <p>
 * It also relays two global session events, received as broadcasts:
 * 1. SESSION_START -> start of a session
 * 2. SESSION_END -> end of a session
 */
public class AcbGlobalNotificationCenter {

	/**
	 * Holds observers of every notification except the two session names, which go to
	 * sessionCenter.
	 */
	private static final AcbNotificationCenter localCenter = new AcbNotificationCenter();

	/**
	 * Holds only observers of the session names; its notifications come from the broadcast
	 * receiver, never from sendNotification.
	 */
	private static final AcbNotificationCenter sessionCenter = new AcbNotificationCenter();

	/**
	 * Non-null exactly while registered; created with the first session observer and dropped once
	 * sessionCenter has none.
	 */
	private static BroadcastReceiver sessionReceiver;

	private AcbGlobalNotificationCenter() {
	}

	/**
	 * Adds a notification for the receiver to the notification center.
	 *
	 * @param notificationName Name of the Notification.
	 * @param observer Observer of the Notification.
	 */
	public synchronized static void addObserver(String notificationName, INotificationObserver observer) {
		// Session names are routed away from localCenter, so posting them through sendNotification
		// reaches no session observer.
		if (AcbNotificationConstant.ACB_DIVERSE_SESSION_START.equals(notificationName) || AcbNotificationConstant.ACB_DIVERSE_SESSION_END.equals(notificationName)) {
			// Registers once however many session observers are added; the class-level lock keeps
			// two threads from registering twice.
			if (null == sessionReceiver) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(AcbNotificationConstant.ACB_DIVERSE_SESSION_START);
				filter.addAction(AcbNotificationConstant.ACB_DIVERSE_SESSION_END);
				sessionReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						sessionCenter.sendNotification(intent.getAction(), null);
					}
				};

				// The permission is required of the sender, so only broadcasters holding it can
				// raise session events here.
				AcbApplicationHelper.getContext().registerReceiver(sessionReceiver, filter,
						AcbNotificationConstant.getSecurityPermission(AcbApplicationHelper.getContext()),
						null);
			}

			sessionCenter.addObserver(notificationName, observer);
			return;
		}

		localCenter.addObserver(notificationName, observer);
	}

	/**
	 * remove observer of a notification
	 *
	 * @param notificationName Name of the Notification.
	 * @param observer Specify the observer.
	 */
	public synchronized static void removeObserver(String notificationName, INotificationObserver observer) {
		// The caller need not know which center holds the observer, so both are tried.
		localCenter.removeObserver(notificationName, observer);
		sessionCenter.removeObserver(notificationName, observer);

		// If unregistering throws IllegalArgumentException, the field stays set and the next
		// removal tries again.
		if (sessionReceiver != null && sessionCenter.isEmpty()) {
			try {
				AcbApplicationHelper.getContext().unregisterReceiver(sessionReceiver);
				sessionReceiver = null;
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * Removes the receiver from all notifications.
	 *
	 * @param observer Specify the observer.
	 */
	public synchronized static void removeObserver(INotificationObserver observer) {
		localCenter.removeObserver(observer);
		sessionCenter.removeObserver(observer);

		if (sessionReceiver != null && sessionCenter.isEmpty()) {
			try {
				AcbApplicationHelper.getContext().unregisterReceiver(sessionReceiver);
				sessionReceiver = null;
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * sends notification to all subscriber of the notification
	 *
	 * @param notificationName notification name
	 */
	public static void sendNotification(String notificationName) {
		// Delivers on the calling thread, before this returns.
		localCenter.sendNotification(notificationName);
	}

	/**
	 * sends notification to all subscriber of the notification with attached information.
	 *
	 * @param notificationName notification name
	 * @param userInfo attached information.
	 */
	public static void sendNotification(String notificationName, AcbBundle userInfo) {
		localCenter.sendNotification(notificationName, userInfo);
	}

	/**
	 * sends notification to all subscriber of the notification on the main thread
	 *
	 * @param notificationName notification name
	 */
	public static void sendNotificationOnMainThread(String notificationName) {
		// Blocks until every observer has run on the main thread.
		localCenter.sendNotificationOnMainLooper(notificationName);
	}

	/**
	 * sends notification to all subscriber of the notification with attached information on the main thread.
	 *
	 * @param notificationName notification name
	 * @param userInfo attached information.
	 */
	public static void sendNotificationOnMainThread(String notificationName, AcbBundle userInfo) {
		localCenter.sendNotificationOnMainLooper(notificationName, userInfo);
	}

}
