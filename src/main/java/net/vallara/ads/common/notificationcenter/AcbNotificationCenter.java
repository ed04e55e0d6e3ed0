package net.vallara.ads.common.notificationcenter;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.AcbBundle;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Sends and listens for application-wide notifications. You can add, post and remove notification observers with this class.
 */
public class AcbNotificationCenter {

	/**
	 * Default target for handler observers given a null handler.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Registers a wrapper that posts to the handler; it stands for the observer, so the observer
	 * is notified while registered and removed by the usual calls.
	 */
	public void addObserver(final String notificationName, final INotificationObserver observer, final Handler handler) {
		// A new wrapper is made per call, so adding the same observer with a handler twice
		// registers two wrappers.
		addObserver(notificationName, new HandlerObserver(observer) {
			@Override
			public void onReceive(final String name, final AcbBundle acbBundle) {

				Handler postHandler = handler;
				if (postHandler == null) {
					postHandler = mainHandler;
				}
				postHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked when the post runs, so an observer removed after the post but
						// before delivery is skipped.
						if (hasObserver(notificationName, observer)) {
							observer.onReceive(notificationName, acbBundle);
						}
					}
				});
			}
		});
	}

	private abstract static class HandlerObserver implements INotificationObserver {
		final INotificationObserver observer;

		HandlerObserver(INotificationObserver observer) {
			this.observer = observer;
		}

		/**
		 * Lets remove and contains find a wrapper by the observer it wraps, so callers never
		 * handle wrappers.
		 */
		static boolean standsFor(INotificationObserver registered, INotificationObserver observer) {
			return registered == observer
					|| (registered instanceof HandlerObserver && ((HandlerObserver) registered).observer == observer);
		}
	}

	private class ObserverList {
		private final List<INotificationObserver> observers;

		ObserverList() {
			observers = new ArrayList<>();
		}

		void notifyObservers(String notificationName, AcbBundle bundle) {
			INotificationObserver[] array;
			// Copies under the lock and calls outside it, so observers may add or remove observers
			// while being notified without breaking the iteration; one removed mid-delivery still
			// gets this notification.
			synchronized (this) {
				array = new INotificationObserver[observers.size()];
				observers.toArray(array);
			}
			for (INotificationObserver observer : array) {
				observer.onReceive(notificationName, bundle);
			}
		}

		void add(INotificationObserver observer) {
			synchronized (this) {
				// A null or already present observer is ignored, so each observer is notified once
				// per notification.
				if (observer != null && !observers.contains(observer)) {
					observers.add(observer);
				}
			}
		}

		boolean isEmpty() {
			return observers.isEmpty();
		}

		boolean remove(INotificationObserver observer) {
			synchronized (this) {
				// Removes only the first match.
				for (Iterator<INotificationObserver> it = observers.iterator(); it.hasNext(); ) {
					if (HandlerObserver.standsFor(it.next(), observer)) {
						it.remove();
						return true;
					}
				}
				return false;
			}
		}

		boolean contains(INotificationObserver observer) {
			synchronized (this) {
				for (INotificationObserver registered : observers) {
					if (HandlerObserver.standsFor(registered, observer)) {
						return true;
					}
				}
				return false;
			}
		}
	}

	private final HashMap<String, ObserverList> observerLists;

	/**
	 * Creates an instance of the object.
	 */
	public AcbNotificationCenter() {
		observerLists = new HashMap<>();
	}

	private void runOnMainThread(final Runnable runnable) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			runnable.run();
			return;
		}

		// The lock is held while posting, so the main thread cannot notify until wait has released
		// it; the notify cannot be lost.
		final Object lock = new Object();
		synchronized (lock) {
			try {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						runnable.run();
						synchronized (lock) {
							lock.notify();
						}
					}
				});

				// The calling thread is blocked here until the runnable has finished on the main
				// thread.
				lock.wait();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean hasObserver(String notificationName, INotificationObserver observer) {
		synchronized (observerLists) {
			ObserverList observerList = observerLists.get(notificationName);
			return observerList != null && observerList.contains(observer);
		}
	}

	/**
	 * Adds a notification for the receiver to the notification center.
	 *
	 * @param notificationName Name of the Notification.
	 * @param observer Observer of the Notification.
	 */
	public void addObserver(String notificationName, INotificationObserver observer) {
		if (observer == null) {
			return;
		}
		// The map lock also covers creating the list, so two first adds for one name share a
		// single list.
		synchronized (observerLists) {
			ObserverList observerList = observerLists.get(notificationName);
			if (observerList == null) {
				observerList = new ObserverList();
				observerLists.put(notificationName, observerList);
			}
			observerList.add(observer);
		}
	}

	/**
	 * remove observer of a notification
	 *
	 * @param notificationName Name of the Notification.
	 * @param observer Specify the observer.
	 */
	public void removeObserver(String notificationName, INotificationObserver observer) {
		synchronized (observerLists) {
			ObserverList observerList = observerLists.get(notificationName);
			if (observerList != null) {
				observerList.remove(observer);
				// Empty lists are dropped, which is what makes isEmpty true once the last observer
				// is gone.
				if (observerList.isEmpty()) {
					observerLists.remove(notificationName);
				}
			}
		}
	}

	/**
	 * Removes the receiver from all observerList.
	 *
	 * @param observer Specify the observer.
	 */
	public void removeObserver(INotificationObserver observer) {
		synchronized (observerLists) {
			Iterator<Map.Entry<String, ObserverList>> it = observerLists.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ObserverList> entry = it.next();
				entry.getValue().remove(observer);
				if (entry.getValue().isEmpty()) {
					it.remove();
				}
			}
		}
	}

	public boolean isEmpty() {
		synchronized (observerLists) {
			return observerLists.isEmpty();
		}
	}

	/**
	 * sends notification to all subscriber of the notification
	 *
	 * @param notificationName notification name
	 */
	public void sendNotification(String notificationName) {
		sendNotification(notificationName, null);
	}

	/**
	 * sends notification to all subscriber of the notification with attached information.
	 *
	 * @param notificationName notification name
	 * @param userInfo attached information.
	 */
	public void sendNotification(String notificationName, AcbBundle userInfo) {
		AcbLog.d(notificationName + " " + userInfo);
		ObserverList observerList = null;
		// Only the lookup is locked; delivery runs outside it so observers may call back into this
		// center.
		synchronized (observerLists) {
			if (observerLists.containsKey(notificationName)) {
				observerList = observerLists.get(notificationName);
			}
		}
		if (observerList != null) {
			observerList.notifyObservers(notificationName, userInfo);
		}
	}

	/**
	 * sends notification to all subscriber of the notification on the main thread
	 *
	 * @param notificationName notification name
	 */
	public void sendNotificationOnMainLooper(String notificationName) {
		sendNotificationOnMainLooper(notificationName, null);
	}

	/**
	 * sends notification to all subscriber of the notification on the main thread and with attached information
	 *
	 * @param notificationName notification name
	 * @param userInfo attached information
	 */
	public void sendNotificationOnMainLooper(final String notificationName, final AcbBundle userInfo) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				sendNotification(notificationName, userInfo);
			}
		});
	}

}
