package net.vallara.ads.common.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the process's Application, set once at SDK start (SelmeTra).
 */
public class AcbApplicationHelper {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Null until init has run; after that it is the application context, never an activity.
     */
    public static Context getContext() {
        return application == null ? null : application.getApplicationContext();
    }
}
