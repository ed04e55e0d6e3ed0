package net.vallara.ads.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class Utils {

    /**
     * The name of the current process; the package name in the app's main process.
     */
    public static String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the service or a process list, or when no entry carries this pid, the package
        // name is returned; that names the main process.
        if (manager != null && manager.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
