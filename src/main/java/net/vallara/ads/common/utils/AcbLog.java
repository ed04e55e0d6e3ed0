/*
 * Wraps android.util.Log behind one gate: each i, d, e, v and w call prints only when logging is
 * enabled. By default, logging is enabled when the app's first signing certificate has an issuer
 * containing "Android Debug". That result is cached once the check succeeds. setEnabled can
 * override the default, but only in such debug-signed builds.
 */
package net.vallara.ads.common.utils;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AcbLog {

    /**
     * NOT_SET defers to the signature check; ENABLED and DISABLED come only from setEnabled.
     */
    private static LogEnforceState s_enforceState = LogEnforceState.NOT_SET;

    private static boolean s_development;
    /**
     * Set only after a successful check, so after an error the next call tries again, and
     * s_development stays false in the meantime.
     */
    private static boolean s_developmentChecked;

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void i(String msg) {
        print(Log.INFO, "DefaultTag", msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void d(String msg) {
        print(Log.DEBUG, "DefaultTag", msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void e(String msg) {
        print(Log.ERROR, "DefaultTag", msg);
    }

    public static void v(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void v(String msg) {
        print(Log.VERBOSE, "DefaultTag", msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void w(String msg) {
        print(Log.WARN, "DefaultTag", msg);
    }

    private static void print(int priority, String tag, String msg) {
        if (!isEnabled()) { return; }

        Log.println(priority, tag, msg);
    }

    public static boolean isDebugging() {
        if (s_developmentChecked) {
            return s_development;
        }

        try {
            Signature androidSignature = AcbApplicationHelper.getContext().getPackageManager().getPackageInfo(
                    AcbApplicationHelper.getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0];

            ByteArrayInputStream bais = new ByteArrayInputStream(androidSignature.toByteArray());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(bais);
            String issuerDN = x509Cert.getIssuerDN().toString();
            // The Android debug keystore's certificate carries "Android Debug" in its issuer, so
            // any other signing key counts as not debugging.
            s_development = issuerDN.contains("Android Debug");

            s_developmentChecked = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return s_development;
    }

    public static boolean isEnabled() {
        if (s_enforceState == LogEnforceState.NOT_SET) {
            return isDebugging();
        } else {
            return s_enforceState == LogEnforceState.ENABLED;
        }
    }

    /**
     * 此方法在debug版有效
     */
    public static void setEnabled(boolean enabled) {
        if (!isDebugging()) { return; }
        // Once set, the override wins over the signature check for every later print call in this
        // process.
        s_enforceState = (enabled ? LogEnforceState.ENABLED : LogEnforceState.DISABLED);
    }

    private enum LogEnforceState {
        NOT_SET, ENABLED, DISABLED;
    }

}
