// Stand-in of Google Play services' advertising id (com.google.android.gms.ads.identifier), not the real SDK.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/** Hands out one random advertising id per process. */
public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    /**
     * Never throws here, unlike the real call.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
