// Stand-in of the Facebook SDK core (com.facebook), not the real SDK.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** Nothing to set up: the stand-in talks to no service. */
    public static void sdkInitialize(Context applicationContext) {
    }
}
