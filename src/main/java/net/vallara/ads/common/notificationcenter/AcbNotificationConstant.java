package net.vallara.ads.common.notificationcenter;

import android.content.Context;

public class AcbNotificationConstant {
    /**
     * AcbDiverseSessionStartNotification the notification sent when the session start
     */
    public static final String ACB_DIVERSE_SESSION_START = "net.acb.diverse.session.SESSION_START";

    /**
     * AcbDiverseSessionEndNotification the notification sent when the session end
     */
    public static final String ACB_DIVERSE_SESSION_END = "net.acb.diverse.session.SESSION_END";

    public static String getSecurityPermission(Context context) {
        // Per application: for package "a.b" this is "a.b.permission.GOLDENEYE_SECURITY".
        return context.getPackageName() + ".permission.GOLDENEYE_SECURITY";
    }
}
