package net.vallara.ads.loader;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.common.notificationcenter.AcbGlobalNotificationCenter;
import net.vallara.ads.common.notificationcenter.AcbNotificationConstant;
import net.vallara.ads.common.notificationcenter.INotificationObserver;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbBundle;

/**
 * Tells its listeners when connectivity changes and when the app comes back to the foreground
 * (a session starts: its first activity starts again after all had stopped).
 */
public class SystemEventMonitor {
    private static SystemEventMonitor instance;
    /**
     * Copy-on-write, so a listener may add or remove listeners inside a callback without
     * disturbing the loop.
     */
    private final List<SystemEventListener> listeners = new CopyOnWriteArrayList<>();

    private SystemEventMonitor(Application application) {
        // Registered on the Application, so it lives as long as the process.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (SystemEventListener listener : listeners) {
                    listener.onNetworkChanged();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The app is back in the foreground when a new session starts.
        AcbGlobalNotificationCenter.addObserver(AcbNotificationConstant.ACB_DIVERSE_SESSION_START, new INotificationObserver() {
            @Override
            public void onReceive(String notificationName, AcbBundle userInfo) {
                // Only session starts after this observer is added are seen. A session already
                // running when the monitor is created is not reported.
                for (SystemEventListener listener : listeners) {
                    listener.onAppResumed();
                }
            }
        });
    }

    public static synchronized SystemEventMonitor getInstance() {
        if (instance == null) {
            // AcbApplicationHelper.init must have run before the first call. Later calls reuse the
            // instance and its registrations.
            instance = new SystemEventMonitor(AcbApplicationHelper.getApplication());
        }
        return instance;
    }

    public void addListener(SystemEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SystemEventListener listener) {
        listeners.remove(listener);
    }

    public interface SystemEventListener {
        void onNetworkChanged();

        void onAppResumed();
    }
}
