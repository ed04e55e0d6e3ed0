package net.vallara.ads.common.notificationcenter;

import net.vallara.ads.common.utils.AcbBundle;

/**
 * the interface that observes a notification
 */
public interface INotificationObserver {

	/**
	 * receives a notification
	 *
	 * @param notificationName the notification name with which the action is associated with
	 * @param userInfo         the set of key-value pairs associated with a notification to facilitate processing.
	 */
	void onReceive(String notificationName, AcbBundle userInfo);
}
