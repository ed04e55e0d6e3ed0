package net.vallara.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import net.vallara.ads.common.utils.AcbLog;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;

/**
 * Makes the app a debug build (signed with a certificate issued by "Android Debug", as the SDK's
 * debug keystore signs) or a release build for AcbLog.isDebugging, which caches its answer for the
 * JVM: call release() after a test that made a debug build.
 */
public final class Builds {
    private Builds() {
    }

    public static void debug() throws Exception {
        // The certificate is read from debug-cert.pem next to this class on the test classpath.
        try (InputStream in = Builds.class.getResourceAsStream("debug-cert.pem")) {
            Application app = RuntimeEnvironment.getApplication();
            Signature signature = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signature};
        }
        forget();
    }

    public static void release() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no signatures at all, the app counts as a release build.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
        forget();
    }

    /**
     * Clears AcbLog's cached answer so the next isDebugging checks the signatures again. Both
     * fields must be static booleans.
     */
    private static void forget() throws Exception {
        for (String name : new String[]{"s_development", "s_developmentChecked"}) {
            Field field = AcbLog.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }
}
