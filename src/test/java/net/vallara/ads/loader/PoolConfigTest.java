package net.vallara.ads.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.testing.UnityHostTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The waterfall's vendor lists: which vendors a device gets and in which order they load. */
public class PoolConfigTest extends UnityHostTest {

    @Before
    public void inGermany() {
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        // The SIM country is "de". The "DE" key in cpmInfo and the "d" region prefix below both
        // match it, so country matching ignores case.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso("de");
    }

    /**
     * filter is optional: a filter key and the single prefix it lists.
     */
    private static Map<String, Object> vendor(String id, String country, double cpm, String... filter) {
        Map<String, Object> vendor = new HashMap<>();
        vendor.put("adType", "AdmobInterstitial");
        vendor.put("ids", List.of(id));
        vendor.put("networkType", "0");
        vendor.put("cpmInfo", Map.of(country, Map.of("cpm", cpm)));
        if (filter.length > 0) {
            vendor.put(filter[0], List.of(filter[1]));
        }
        return vendor;
    }

    private static List<String> ids(List<AcbVendorConfig> vendors) {
        List<String> ids = new ArrayList<>();
        for (AcbVendorConfig vendor : vendors) {
            ids.add(vendor.getPlacementId()[0]);
        }
        return ids;
    }

    @Test
    public void vendorsLoadByTheirCountrysCpmElseOthersHighestFirstTiesInConfigOrder() {
        // b counts its DE CPM of 3.0 and c has 2.0. a and d tie at 1.0 and keep config order. e
        // has only a US entry and goes last. Five parallel vendors give 5 / 3 ≈ 1.67, which rounds
        // to 2.
        PoolConfig config = PoolConfig.create("Interstitial", Map.of(
                "parallelList", List.of(vendor("a", "Others", 1.0), vendor("b", "DE", 3.0),
                        vendor("c", "Others", 2.0), vendor("d", "Others", 1.0), vendor("e", "US", 9.0)),
                "serialList", List.of(vendor("s1", "Others", 0.5), vendor("s2", "Others", 0.7))));
        assertEquals(List.of("b", "c", "a", "d", "e"), ids(config.getPlacement().getParallelList()));
        // The serial list is sorted the same way, so 0.7 comes before 0.5.
        assertEquals(List.of("s2", "s1"), ids(config.getPlacement().getSerialList()));
        // No parallelCount: a third of the parallel vendors, rounded.
        assertEquals(2, config.getPlacement().getParallelCount());
    }

    @Test
    public void regionAndOsFiltersDropVendorsByPrefix() {
        PoolConfig config = PoolConfig.create("Interstitial", Map.of("parallelCount", 3, "parallelList", List.of(
                vendor("kept", "Others", 1.0),
                vendor("germanOnly", "Others", 1.0, "regionFilter", "d"),
                vendor("usOnly", "Others", 1.0, "regionFilter", "US"),
                vendor("notInGermany", "Others", 1.0, "regionException", "DE"),
                vendor("oldAndroidOnly", "Others", 1.0, "osVersionFilter", "4."))));
        // usOnly and notInGermany are dropped, and so is oldAndroidOnly, since the OS version here
        // doesn't start with "4.".
        assertEquals(List.of("kept", "germanOnly"), ids(config.getPlacement().getParallelList()));
        // A given parallelCount is kept as it is, even when it is above the number of vendors that
        // pass the filters.
        assertEquals(3, config.getPlacement().getParallelCount());
    }
}
