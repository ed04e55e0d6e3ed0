package net.vallara.ads.loader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * Tells its listeners when connectivity changes and when the app comes back to the foreground
 * (its first activity starts again after all had stopped).
 */
public class SystemEventMonitor {
    private static SystemEventMonitor instance;
    private final List<SystemEventListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;

    private SystemEventMonitor(Application application) {
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (SystemEventListener listener : listeners) {
                    listener.onNetworkChanged();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    for (SystemEventListener listener : listeners) {
                        listener.onAppResumed();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (startedActivities > 0) {
                    startedActivities--;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static synchronized SystemEventMonitor getInstance() {
        if (instance == null) {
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
