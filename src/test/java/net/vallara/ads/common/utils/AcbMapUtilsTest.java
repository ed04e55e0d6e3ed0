package net.vallara.ads.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AcbMapUtilsTest {

    private static Map<String, Object> config() {
        Map<String, Object> vendor = new HashMap<>();
        vendor.put("cpm", 2.5d);
        vendor.put("loadCount", 3);
        vendor.put("name", "AdmobInterstitial");
        vendor.put("enabled", true);
        vendor.put("since", "2026-01-02");
        Map<String, Object> root = new HashMap<>();
        root.put("vendor", vendor);
        return root;
    }

    @Test
    public void readsConvertNumbersAcrossTypesAndParseDates() {
        Map<String, Object> map = config();
        // The double 2.5 read as an integer gives 2, not the fallback 0.
        assertEquals(2, AcbMapUtils.optInteger(map, 0, "vendor", "cpm"));
        assertEquals(3f, AcbMapUtils.getFloat(map, new String[]{"vendor", "loadCount"}), 0f);
        // Date counts the year from 1900 and the month from 0, so this is the "since" day at local
        // midnight.
        assertEquals(new Date(126, 0, 2), AcbMapUtils.getDate(map, "vendor", "since"));
    }

    @Test
    public void optionalReadsFallBackForMissingPathsOtherTypesAndNullMaps() {
        Map<String, Object> map = config();
        // A non-numeric string gives the fallback instead of a number.
        assertEquals(7, AcbMapUtils.optInteger(map, 7, "vendor", "name"));
        // A number is not turned into a string either.
        assertEquals("x", AcbMapUtils.optString(map, "x", "vendor", "cpm"));
        // A path that goes on past a leaf value gives the fallback.
        assertEquals("x", AcbMapUtils.optString(map, "x", "vendor", "name", "deeper"));
        assertFalse(AcbMapUtils.optBoolean(null, false, "vendor", "enabled"));
        Date fallback = new Date(0);
        assertEquals(fallback, AcbMapUtils.optDate(map, fallback, "vendor", "name"));
        // A map value read as a list gives null.
        assertNull(AcbMapUtils.getList(map, "vendor"));
        assertNull(AcbMapUtils.getMap(null, "vendor"));
    }
}
