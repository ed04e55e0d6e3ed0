/*
 * Resolves a vendor type string to its adapter class by naming convention. The type is trimmed and
 * lower-cased, and its trailing format word (native, interstitial, express, banner or
 * rewardedvideo) picks the adapter suffix. The resulting fully qualified name is cached in a
 * static map and loaded with Class.forName. classForVendorType returns null on any miss: an empty
 * type, an unrecognised suffix, or any exception or error during lookup or loading.
 */
package net.vallara.ads.base;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.common.utils.AcbLog;

public class AcbAdapterClassLoader {
    /**
     * Keyed by the trimmed, lower-cased type. Only successfully derived names are stored, so
     * unrecognised types are recomputed on every call.
     */
    private final static Map<String, String> vendorClassNames = new HashMap<String, String>();

    /**
     * Example: " AdmobNative " becomes "admobnative", then "AdmobNativeAdapter", then
     * "net.vallara.ads.adadapter.AdmobNativeAdapter.AdmobNativeAdapter". Only the first letter
     * is upper-cased, so the rest of the vendor name comes out lower case.
     */
    private static String toAdapterClassName(String vendorType) {
        vendorType = vendorType.trim().toLowerCase(Locale.US);
        String androidClassName = vendorClassNames.get(vendorType);
        if (! TextUtils.isEmpty(androidClassName)) {
            return androidClassName;
        }

        String adapterName = "";
        // No suffix ends with another, so the order of these checks does not change the result. A
        // type that is only the suffix, such as "native", gives substring(1, 0) and throws
        // StringIndexOutOfBoundsException, which classForVendorType catches and turns into null.
        if (vendorType.endsWith("native")) {
            adapterName = vendorType.substring(0, 1).toUpperCase(Locale.US) +
                    vendorType.substring(1, vendorType.length() - "native".length()) +
                    "NativeAdapter";
        }
        else if (vendorType.endsWith("interstitial")) {
            adapterName = vendorType.substring(0, 1).toUpperCase(Locale.US) +
                    vendorType.substring(1, vendorType.length() - "interstitial".length()) +
                    "InterstitialAdapter";
        }
        else if (vendorType.endsWith("express")) {
            adapterName = vendorType.substring(0, 1).toUpperCase(Locale.US) +
                    vendorType.substring(1, vendorType.length() - "express".length()) +
                    "ExpressAdapter";
        }
        else if (vendorType.endsWith("banner")) {
            adapterName = vendorType.substring(0, 1).toUpperCase(Locale.US) +
                    vendorType.substring(1, vendorType.length() - "banner".length()) +
                    "BannerAdapter";
        }
        else if (vendorType.endsWith("rewardedvideo")) {
            adapterName = vendorType.substring(0, 1).toUpperCase(Locale.US) +
                    vendorType.substring(1, vendorType.length() - "rewardedvideo".length()) +
                    "RewardedVideoAdapter";
        }

        // An unrecognised suffix yields an empty name, which the caller maps to null.
        if (TextUtils.isEmpty(adapterName)) {
            return "";
        }

        androidClassName = "net.vallara.ads.adadapter." + adapterName + "." + adapterName;
        vendorClassNames.put(vendorType, androidClassName);
        return androidClassName;
    }

    public static Class<?> classForVendorType(String vendorType) {
        if (AcbLog.isDebugging()) {
            AcbLog.d("AcbAdapterClassLoader classForVendorType begin  " + vendorType);
        }
        if (TextUtils.isEmpty(vendorType)) {
            return null;
        }

        try {
            String androidClassName = toAdapterClassName(vendorType);
            if (TextUtils.isEmpty(androidClassName)) {
                return null;
            }

            // Class.forName also initializes the class, so a failing static initializer surfaces
            // here as an Error.
            return Class.forName(androidClassName);
        }
        catch (Exception e) {
            return null;
        }
        catch (Error e) {
            return null;
        }
    }
}
