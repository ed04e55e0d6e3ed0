/*
 * Static helpers for the ad loader: a check of the application's active network, and a membership
 * test over an ad list that matches by equals rather than identity.
 */
package net.vallara.ads.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.utils.AcbApplicationHelper;

public class NetworkUtils {
    public static boolean isNetworkConnected() {
        NetworkInfo info = getNetworkInfo();
        return info != null
                && info.isConnectedOrConnecting();
    }

    /**
     * A null list or a null ad gives false. Two distinct ad objects that compare equal count as
     * present, which is what fetchAds relies on when it de-duplicates.
     */
    public static boolean containsAd(List<AcbAd> adList, AcbAd ad) {
        if (adList == null || ad == null) return false;
        for (AcbAd adItem : adList) {
            if (adItem.equals(ad)) return true;
        }
        return false;
    }

    private static NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) AcbApplicationHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            return cm.getActiveNetworkInfo();
        }
        return null;
    }
}
