/*
 * Reads this app's version code and name from PackageManager and tracks whether the current
 * process is the first launch after an upgrade. initLaunchInfo must run first. It loads the last
 * stored version code from per-process preferences and the current code into static fields, and
 * isFirstLaunchSinceUpgrade then compares those fields.
 */
package net.vallara.ads.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class AcbVersionControlUtils {

    public static final String KEY_PREF_LAST_APP_VERSION = "acb.ge.app.last_version_code";

    public static int getAppVersionCode() {
        return getAppVersionCode(AcbApplicationHelper.getContext());
    }

    public static int getAppVersionCode(Context context) {
        if(null == context) {
            // -1 covers both a missing context and an unknown package.
            return -1;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static String getAppVersionName() {
        return getAppVersionName(AcbApplicationHelper.getContext());
    }

    public static String getAppVersionName(Context context) {
        if(null == context) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);


            String version = "";

            version = packageInfo.versionName;

            if (version == null) {
                return null;
            }

            // An empty version name is treated like a missing one, so callers see only null or
            // non-empty text.
            if (version.length() <= 0) {
                return null;
            }

            return version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getOSVersionCode(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Both stay 0 until initLaunchInfo runs, so isFirstLaunchSinceUpgrade returns false before
     * that.
     */
    private static int lastVersionCode, appVersionCode;

    public static void initLaunchInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Utils.getProcessName(context) + "_ge_launch_info", Context.MODE_PRIVATE);
        // 0 when nothing is stored, so a fresh install with code 12 also counts as an upgrade on
        // its first launch.
        lastVersionCode = sharedPreferences.getInt(KEY_PREF_LAST_APP_VERSION, 0);

        appVersionCode = getAppVersionCode(context);
        // Written only when higher, so a downgrade keeps the higher stored code, and a -1 lookup
        // failure never writes.
        if(appVersionCode > lastVersionCode) {
            sharedPreferences.edit().putInt(KEY_PREF_LAST_APP_VERSION, appVersionCode).apply();
        }
    }

    public static boolean isFirstLaunchSinceUpgrade() {
        // Fixed for the process lifetime: it stays true on every call until a later process
        // re-runs initLaunchInfo and finds the stored code equal.
        return appVersionCode > lastVersionCode;
    }

}
