package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.AdmobInterstitialAdapter.AdmobInterstitialAdapter;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdapterClassLoader;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    @Test
    public void eachPresentVendorTypeHasAnAdapterClassAndUnknownTypesNone() {
        // Every vendor type here must resolve to an adapter class.
        String[] types = {"AdmobInterstitial", "AdxInterstitial", "FacebookInterstitial", "AdmobNative", "FacebookNative",
                "AdmobRewardedVideo", "AdxRewardedVideo", "FacebookRewardedVideo"};
        for (String type : types) {
            assertNotNull(type, AcbAdapterClassLoader.classForVendorType(type));
        }
        // An unknown vendor, an unknown kind for a known vendor, and a bare kind all resolve to
        // null.
        assertNull(AcbAdapterClassLoader.classForVendorType("AcmeInterstitial"));
        assertNull(AcbAdapterClassLoader.classForVendorType("AdmobSplash"));
        assertNull(AcbAdapterClassLoader.classForVendorType("native"));
    }

    @Test
    public void aFailedAdmobLoadIsReportedWithTheMappedCodeAndTheRawOneAsMessage() {
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        AcbVendorConfig config = new AcbVendorConfig.Builder("AdmobInterstitial", "unit-1").build();
        AcbAdAdapter adapter = AcbAdAdapter.createAdapter(RuntimeEnvironment.getApplication(), config);
        assertTrue(adapter instanceof AdmobInterstitialAdapter);
        final List<AcbError> errors = new ArrayList<>();
        adapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
            @Override
            public void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error) {
                errors.add(error);
            }
        });
        // Makes the next AdMob load fail with no fill.
        MobileAds.setNextLoadFails(AdRequest.ERROR_CODE_NO_FILL);
        adapter.loadAd();
        // The failure may arrive off the main thread. This idles the looper and sleeps, for at
        // most 20 rounds of about 20 ms, until it is heard.
        for (int i = 0; i < 20 && errors.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(1, errors.size());
        // The reported code is the mapped one. The message carries the raw AdMob code as text.
        assertEquals(3, errors.get(0).getCode());
        assertEquals("3", errors.get(0).getMessage());
    }
}
