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

	private static final AcbNotificationCenter localCenter = new AcbNotificationCenter();

	private static final AcbNotificationCenter sessionCenter = new AcbNotificationCenter();

	private static BroadcastReceiver sessionReceiver;

	private AcbGlobalNotificationCenter() {
	}

	/**
	 * Adds a notification for the receiver to the notification center.
	 *
	 * @param s        Name of the Notification.
	 * @param observer Observer of the Notification.
	 */
	public synchronized static void addObserver(String s, INotificationObserver observer) {
		if (AcbNotificationConstant.ACB_DIVERSE_SESSION_START.equals(s) || AcbNotificationConstant.ACB_DIVERSE_SESSION_END.equals(s)) {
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

				AcbApplicationHelper.getContext().registerReceiver(sessionReceiver, filter,
						AcbNotificationConstant.getSecurityPermission(AcbApplicationHelper.getContext()),
						null);
			}

			sessionCenter.addObserver(s, observer);
			return;
		}

		localCenter.addObserver(s, observer);
	}

	/**
	 * remove observer of a notification
	 *
	 * @param s        Name of the Notification.
	 * @param observer Specify the observer.
	 */
	public synchronized static void removeObserver(String s, INotificationObserver observer) {
		localCenter.removeObserver(s, observer);
		sessionCenter.removeObserver(s, observer);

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
	 * @param string notification name
	 */
	public static void sendNotification(String string) {
		localCenter.sendNotification(string);
	}

	/**
	 * sends notification to all subscriber of the notification with attached information.
	 *
	 * @param string   notification name
	 * @param userInfo attached information.
	 */
	public static void sendNotification(String string, AcbBundle userInfo) {
		localCenter.sendNotification(string, userInfo);
	}

	/**
	 * sends notification to all subscriber of the notification on the main thread
	 *
	 * @param string notification name
	 */
	public static void sendNotificationOnMainThread(String string) {
		localCenter.sendNotificationOnMainLooper(string);
	}

	/**
	 * sends notification to all subscriber of the notification with attached information on the main thread.
	 *
	 * @param string   notification name
	 * @param userInfo attached information.
	 */
	public static void sendNotificationOnMainThread(String string, AcbBundle userInfo) {
		localCenter.sendNotificationOnMainLooper(string, userInfo);
	}

}
