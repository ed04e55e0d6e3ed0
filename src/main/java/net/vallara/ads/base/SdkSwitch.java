package net.vallara.ads.base;

/**
 * Global switch of the SDK's analytics event logging; on.
 */
public class SdkSwitch {

    public static boolean isEventLoggingEnabled() {
        // Always true; nothing here turns logging off.
        return true;
    }
}
