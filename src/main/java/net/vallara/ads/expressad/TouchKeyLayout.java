/*
 * Wraps an ad view and records what happened last before its window went away: a touch on the
 * view, the home key, the recent-apps key, a leave-by-app notice or the screen turning off. One
 * receiver, registered when the class is first initialized, turns system-dialog-close broadcasts
 * into notifications on a shared center. Each instance observes that center only while its window
 * is visible. When the window goes GONE without focus, the recorded key is logged with the vendor
 * and placement and then cleared.
 */
package net.vallara.ads.expressad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.notificationcenter.AcbNotificationCenter;
import net.vallara.ads.common.notificationcenter.INotificationObserver;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbBundle;
import net.vallara.ads.common.utils.AcbLog;

class TouchKeyLayout extends RelativeLayout {

	private static final String logTag = "d";

	/**
	 * Shared by all instances and the static receiver, so one broadcast reaches every visible
	 * layout.
	 */
	private static AcbNotificationCenter notificationCenter = new AcbNotificationCenter();

	private static SystemDialogReceiver closeDialogReceiver;

	static {
		// Runs once, when the class is initialized, using the application context, so the receiver
		// is not tied to any single view's lifetime.
		closeDialogReceiver = new SystemDialogReceiver();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		Context context = AcbApplicationHelper.getContext();
		context.registerReceiver(closeDialogReceiver, intentFilter);
	}

	/**
	 * Empty means no cause has been recorded since the last reset.
	 */
	private String touchKey = "";
	private boolean observing;
	private String placementId;
	private String vendorName;
	private INotificationObserver touchKeyObserver = new INotificationObserver() {
		@Override
		public void onReceive(String notificationName, AcbBundle acbBundle) {
			if (!TextUtils.isEmpty(notificationName)) {
				// Any non-empty notification name becomes the key, so the latest of home, recents
				// or leave-by-app wins.
				TouchKeyLayout.this.touchKey = notificationName;
				AcbLog.d(logTag, "Touch Key: " + TouchKeyLayout.this.touchKey);
			}
		}
	};

	public TouchKeyLayout(Context context, AcbVendorConfig config) {
		this(context, null, config);
	}

	public TouchKeyLayout(Context context, AttributeSet attrs, AcbVendorConfig config) {
		this(context, attrs, 0, config);
	}

	public TouchKeyLayout(Context context, AttributeSet attrs, int defStyleAttr, AcbVendorConfig config) {
		super(context, attrs, defStyleAttr);
		// A null config leaves placementId and vendorName null, and they then appear as "null" in
		// the log lines.
		if (config != null) {
			placementId = config.getStringPlacementId();
			vendorName = config.getVendor().name();
		}
	}

	public static void sendLeaveByApp() {
		notificationCenter.sendNotificationOnMainLooper("NOTIFICATION_ACTIVITY_LEAVE_BY_APP");
	}

	public static class SystemDialogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					// Only the "homekey" and "recentapps" reasons are forwarded; any other reason,
					// or none, is ignored.
					if ("homekey".equals(reason)) {
						notificationCenter.sendNotificationOnMainLooper("NOTIFICATION_TOUCH_KEY_HOME");
					} else if ("recentapps".equals(reason)) {
						notificationCenter.sendNotificationOnMainLooper("NOTIFICATION_TOUCH_KEY_RECENT");
					}
				}
			}
		}
	}

	private void registerObservers() {
		// The flag keeps the observer from being added twice when VISIBLE arrives again.
		if (!observing) {
			notificationCenter.addObserver("NOTIFICATION_TOUCH_KEY_HOME", touchKeyObserver);
			notificationCenter.addObserver("NOTIFICATION_TOUCH_KEY_RECENT", touchKeyObserver);
			notificationCenter.addObserver("NOTIFICATION_ACTIVITY_LEAVE_BY_APP", touchKeyObserver);
			observing = true;
		}
	}

	private void unregisterObservers() {
		if (observing) {
			notificationCenter.removeObserver(touchKeyObserver);
			observing = false;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded on the first finger down, before dispatch continues.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchKey = "NOTIFICATION_TOUCH_KEY_VIEW";
			AcbLog.d(logTag, "Touch Key: " + touchKey);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility == GONE) {
			// A failed screen query leaves screenOn false, so it counts as screen off, and screen
			// off overrides any earlier key.
			if (!hasWindowFocus() || "NOTIFICATION_ACTIVITY_LEAVE_BY_APP".equals(touchKey)) {
				AcbLog.d(logTag, "onWindowVisibilityGoneAndNoFocus");
				PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
				boolean screenOn = false;
				try {
					screenOn = pm.isScreenOn();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!screenOn) {
					touchKey = "NOTIFICATION_TOUCH_KEY_SCREEN_OFF";
				}


				switch (touchKey) {
					case "NOTIFICATION_TOUCH_KEY_VIEW":
						AcbLog.d(logTag, "Touch Key: " + touchKey + " _ " + vendorName + " _ " + placementId);
						break;
					case "NOTIFICATION_TOUCH_KEY_HOME":
						AcbLog.d(logTag, "Touch Key: " + touchKey + " _ " + vendorName + " _ " + placementId);
						break;
					case "NOTIFICATION_TOUCH_KEY_RECENT":
						AcbLog.d(logTag, "Touch Key: " + touchKey + " _ " + vendorName + " _ " + placementId);
						break;
					case "NOTIFICATION_TOUCH_KEY_SCREEN_OFF":
						AcbLog.d(logTag, "Touch Key: " + touchKey + " _ " + vendorName + " _ " + placementId);
						break;
					case "NOTIFICATION_ACTIVITY_LEAVE_BY_APP":
						AcbLog.d(logTag, "Touch Key: " + touchKey + " _ " + vendorName + " _ " + placementId);
						break;
					// Reached when no cause was recorded, because the key is then empty.
					default:
						AcbLog.d(logTag, "AcbExpressAd_AutoClick: " + vendorName + "_" + placementId);
						break;
				}
				// Cleared so that the next disappearance is judged only on what happens after it.
				touchKey = "";
			}
			// Observers are dropped on every GONE, whether or not a report was made, and added
			// back on the next VISIBLE.
			unregisterObservers();
		} else if (visibility == VISIBLE) {
			registerObservers();
		}
	}
}
