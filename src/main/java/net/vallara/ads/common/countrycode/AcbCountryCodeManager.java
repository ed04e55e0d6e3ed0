package net.vallara.ads.common.countrycode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * The device's country code, upper case: the SIM's country, else the network's, else the locale's;
 * null when none is known. When it changes (locale change) the local broadcast
 * COUNTRYCODE_CHANGED tells the ad managers to rebuild their configs.
 */
public class AcbCountryCodeManager {
    /**
     * Receivers must be registered with LocalBroadcastManager under this action to hear of a
     * change. Nothing outside this process receives it.
     */
    public static final String ACTION_COUNTRYCODE_CHANGED = "net.vallara.goldeneye.countrycode.COUNTRYCODE_CHANGED";
    private static AcbCountryCodeManager instance;
    private String countryCode;

    private AcbCountryCodeManager(Context context) {
        countryCode = readCountryCode(context);
        // Only a locale change triggers a re-read. A SIM swap alone is picked up at the next
        // locale change.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh(context);
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public static synchronized AcbCountryCodeManager getInstance() {
        if (instance == null) {
            instance = new AcbCountryCodeManager(AcbApplicationHelper.getContext());
        }
        return instance;
    }

    public String getCountryCode() {
        return countryCode;
    }

    void refresh(Context context) {
        String code = readCountryCode(context);
        // TextUtils.equals treats two nulls as equal, so staying unknown broadcasts nothing.
        if (!TextUtils.equals(code, countryCode)) {
            countryCode = code;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_COUNTRYCODE_CHANGED));
        }
    }

    private static String readCountryCode(Context context) {
        String code = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // An absent SIM gives an empty string, which falls through to the network and then to
            // the locale.
            code = telephony.getSimCountryIso();
            if (TextUtils.isEmpty(code)) {
                code = telephony.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the result independent of the device language, so "us" always becomes
        // "US".
        return TextUtils.isEmpty(code) ? null : code.toUpperCase(Locale.US);
    }
}
