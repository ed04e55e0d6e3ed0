// Stand-in of the Google Mobile Ads SDK (com.google.android.gms.ads), not the real SDK.
package com.google.android.gms.ads;

/** Controls a native ad's video. Stand-in native ads carry no video. */
public final class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
