/*
 * Tracks whether an express ad view is actually on screen and calls the listener each time that
 * answer changes. Checks are triggered by pre-draw passes, by screen and dialog broadcasts, and by
 * the hosting activity's resume and pause. All of them funnel into updateVisibility, which runs
 * checkVisible and then holds back further pre-draw checks for 500 ms. register starts tracking;
 * unregister stops it and forgets the last result.
 */
package net.vallara.ads.expressad;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;

import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbLog;

public class ViewVisibilityTracker {

	private AcbTaskTimer debounceTimer;
	private AcbExpressAdView adView;
	/**
	 * Set when a pre-draw check arrives while the timer runs; one check is then replayed when the
	 * timer ends.
	 */
	private boolean pendingCheck;
	/**
	 * -1 means no result yet, 1 means visible and 0 means not visible, so the first check always
	 * counts as a change.
	 */
	private int lastVisible = -1;
	private Activity activity;
	private VisibilityListener listener;

	interface VisibilityListener {
		void handleVisibleChanged();
	}

	private static Activity findActivity(View view) {
		// Unwraps the context chain first. If no Activity is found there, the search repeats from
		// the parent view and returns null at the top of the hierarchy.
		Context context = view.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (view.getParent() != null && view.getParent() instanceof View) {
			return findActivity((View) view.getParent());
		}
		return null;
	}

	ViewVisibilityTracker(AcbExpressAdView view, VisibilityListener listener) {
		adView = view;
		activity = findActivity(adView);
		this.listener = listener;
	}

	private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			// The check is posted, so it runs after this pass rather than inside it; returning
			// true lets the draw go ahead.
			scheduleVisibilityCheck();
			return true;
		}
	};

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every received action triggers an immediate check, with no debounce.
			updateVisibility();
		}
	};

	/**
	 * Runs the checks in order and returns false at the first failure, logging the reason and
	 * elapsed time: activity, root view, own visibility, screen on, attached, ancestors visible,
	 * global visible rect, and finally the activity's resumed flag. A failed screen query counts
	 * as screen off.
	 */
	private static boolean checkVisible(View v, Activity activity) {
		long startTime = System.currentTimeMillis();
		boolean isVisible = false;
		boolean isScreenOn = false;
		Field field;
		Field[] fields = View.class.getDeclaredFields();

		do {
			if (activity == null) {
				AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false" + ", reason = " + "mActivity" + ", time = " + (System.currentTimeMillis() - startTime));
				return false;
			}

			if (v.getRootView() == null) {
				AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false" + ", reason = " + "getRootView" + ", time = " + (System.currentTimeMillis() - startTime));
				return false;
			}

			if (v.getVisibility() != View.VISIBLE) {
				AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false" + ", reason = " + "getVisibility" + ", time = " + (System.currentTimeMillis() - startTime));
				return false;
			}

			try {
				PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
				isScreenOn = powerManager.isScreenOn();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!isScreenOn) {
				AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false" + ", reason = " + "isScreenOn" + ", time = " + (System.currentTimeMillis() - startTime));
				return false;
			}

			// The view's attach info is only set while it is attached to a window
			boolean isAttachedToWindow = false;
			for (int i = 0; i < fields.length; i++) {
				field = fields[i];
				if (field.getName().endsWith("mAttachInfo")) {
					field.setAccessible(true);

					try {
						if (field.get(v) != null) {
							isAttachedToWindow = true;
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}

			if (!isAttachedToWindow) {
				AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false" + ", reason = " + "isAttachedToWindow" + ", time = " + (System.currentTimeMillis() - startTime));
				return false;
			}

			// Every ancestor up to the root has to be visible as well
			boolean isParentVisible = false;
			View view = v;
			// A null or non-View parent ends the walk as a pass. For the chain ad, frame, content,
			// a GONE frame stops the walk and the result is false.
			do {
				if (view.getParent() == null || !(view.getParent() instanceof View)) {
					isParentVisible = true;
					break;
				}

				View parentView = (View) view.getParent();
				if (parentView.getVisibility() != View.VISIBLE) {
					AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false" + ", reason = " + parentView + "not visible, time = " + (System.currentTimeMillis() - startTime));
					break;
				} else {
					view = parentView;
				}
			} while (true);

			if (!isParentVisible) {
				return false;
			}

			Rect globalVisibleRect = new Rect();
			if (!v.getGlobalVisibleRect(globalVisibleRect)) {
				AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false" + ", reason = " + "getGlobalVisibleRect" + ", time = " + (System.currentTimeMillis() - startTime));
				return false;
			}

			// The resumed flag is the final answer, so a paused activity reports not visible even
			// when the view is drawn. If no such field is found, the result is false.
			fields = Activity.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				field = fields[i];
				if (field.getName().endsWith("mResumed")) {
					field.setAccessible(true);
					try {
						isVisible = (Boolean) field.get(activity);
						AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = " + isVisible + ", reason = " + "mResumed"
								+ ", time = " + (System.currentTimeMillis() - startTime));
						return isVisible;
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		} while (false);
		AcbLog.d("ExpressVisibleCheck", "checkVisible() Visible = false time = " + (System.currentTimeMillis() - startTime));
		return false;
	}

	private void scheduleVisibilityCheck() {
		new Handler().post(new Runnable() {
						  @Override
						  public void run() {
							  // Runs at once when no timer is active; otherwise it only marks one
							  // pending check.
							  if (debounceTimer == null) {
								  updateVisibility();
							  } else {
								  pendingCheck = true;
							  }
						  }
					  }
		);
	}

	private void updateVisibility() {
		boolean newVisible = checkVisible(adView, activity);
		// For example, a stored 1 and a new false report a change, while a stored 0 and a new
		// false do not.
		if (lastVisible == -1 || newVisible != (lastVisible == 1)) {
			AcbLog.d("ExpressVisibleChange", "Visible Change! Visible = " + newVisible);
			lastVisible = newVisible ? 1 : 0;
			listener.handleVisibleChanged();
		}
		if (debounceTimer != null) {
			debounceTimer.cancel();
		}

		// Checks requested within the next 500 ms are merged into one
		debounceTimer = new AcbTaskTimer();
		debounceTimer.runAsync(new Runnable() {
			@Override
			public void run() {
				// Cleared first so that the replayed check starts a fresh window.
				debounceTimer = null;
				if (pendingCheck) {
					updateVisibility();
					pendingCheck = false;
				}
			}
		}, 500);
	}

	void onAttached() {
		refreshActivity();
	}

	void removePreDrawListener() {
		adView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
	}

	void refreshActivity() {
		activity = findActivity(adView);
	}

	boolean isVisible() {
		return lastVisible == 1;
	}

	void register() {
		// Removing everything first means repeated register calls add nothing twice; the
		// IllegalArgumentException thrown when no receiver is registered is caught.
		adView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		((Application) adView.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		try {
			adView.getContext().unregisterReceiver(screenReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		adView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		adView.getContext().registerReceiver(screenReceiver, intentFilter);
		((Application) adView.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	void unregister() {
		// Resetting to -1 makes the first check after the next register report a change.
		lastVisible = -1;
		if (debounceTimer != null) {
			debounceTimer.cancel();
			debounceTimer = null;
		}
		adView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		((Application) adView.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		try {
			adView.getContext().unregisterReceiver(screenReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		}

		@Override
		public void onActivityStarted(Activity activity) {

		}

		@Override
		public void onActivityResumed(Activity activity) {
			// Only the tracked activity triggers a check, matched by identity.
			if (activity == ViewVisibilityTracker.this.activity) {
				updateVisibility();
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (activity == ViewVisibilityTracker.this.activity) {
				updateVisibility();
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}
	};
}
