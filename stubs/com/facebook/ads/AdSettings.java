// Stand-in of Facebook Audience Network (com.facebook.ads), not the real SDK.
package com.facebook.ads;

import android.text.TextUtils;

/**
 * SDK-wide settings. There is no ad service behind the stand-in: every load of a non-empty
 * placement id fills, unless a test has called setNextLoadFails first.
 */
public class AdSettings {
    private static int nextLoadError;
    private static String nativeIconUrl;
    private static String nativeCoverUrl;

    /** Test devices change nothing: every stand-in ad is a test ad. */
    public static void addTestDevice(String deviceIdHash) {
    }

    /** For tests: the next load of any Audience Network ad fails with this code (e.g. 1001, no fill). */
    public static synchronized void setNextLoadFails(int errorCode) {
        nextLoadError = errorCode;
    }

    /** For tests: the icon and cover image URLs of the native ads loaded from now on (null: none). */
    public static synchronized void setNativeAdImages(String iconUrl, String coverUrl) {
        nativeIconUrl = iconUrl;
        nativeCoverUrl = coverUrl;
    }

    static synchronized String nativeIconUrl() {
        return nativeIconUrl;
    }

    static synchronized String nativeCoverUrl() {
        return nativeCoverUrl;
    }

    /** The error a load of this placement id ends with, or null when it fills. */
    static synchronized AdError errorForLoad(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return new AdError("Internal Error: invalid request, placement id is empty");
        }
        int error = nextLoadError;
        nextLoadError = 0;
        return error == 0 ? null : new AdError("Error " + error);
    }
}
