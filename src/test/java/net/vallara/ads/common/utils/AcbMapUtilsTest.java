package net.vallara.ads.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
        root.put("list", Arrays.asList("a", "b"));
        return root;
    }

    @Test
    public void followsPathsThroughNestedMapsAndConvertsNumbers() {
        Map<String, Object> map = config();
        assertEquals(2.5f, AcbMapUtils.optFloat(map, 0f, "vendor", "cpm"), 0f);
        assertEquals(2, AcbMapUtils.optInteger(map, 0, "vendor", "cpm"));
        assertEquals(3f, AcbMapUtils.getFloat(map, new String[]{"vendor", "loadCount"}), 0f);
        assertEquals("AdmobInterstitial", AcbMapUtils.getString(map, "vendor", "name"));
        assertTrue(AcbMapUtils.getBoolean(map, "vendor", "enabled"));
        assertTrue(AcbMapUtils.exists(map, "vendor", "name"));
        List<String> list = AcbMapUtils.getList(map, "list");
        assertEquals(Arrays.asList("a", "b"), list);
        assertEquals(5, AcbMapUtils.getMap(map, "vendor").size());
        assertEquals(new Date(126, 0, 2), AcbMapUtils.getDate(map, "vendor", "since"));
    }

    @Test
    public void optionalReadsFallBackForMissingPathsOtherTypesAndNullMaps() {
        Map<String, Object> map = config();
        assertEquals(7, AcbMapUtils.optInteger(map, 7, "vendor", "missing"));
        assertEquals(7, AcbMapUtils.optInteger(map, 7, "vendor", "name"));
        assertEquals("x", AcbMapUtils.optString(map, "x", "vendor", "cpm"));
        assertEquals("x", AcbMapUtils.optString(map, "x", "vendor", "name", "deeper"));
        assertFalse(AcbMapUtils.optBoolean(null, false, "vendor", "enabled"));
        assertEquals(1f, AcbMapUtils.optFloat(null, 1f, "a"), 0f);
        Date fallback = new Date(0);
        assertEquals(fallback, AcbMapUtils.optDate(map, fallback, "vendor", "name"));
        assertFalse(AcbMapUtils.exists(null, "vendor"));
        assertNull(AcbMapUtils.getMap(map, "missing"));
        assertNull(AcbMapUtils.getList(map, "vendor"));
        assertNull(AcbMapUtils.getMap(null, "vendor"));
    }

    @Test
    public void strictReadsThrowForMissingOrMistypedValues() {
        Map<String, Object> map = config();
        assertThrows(RuntimeException.class, () -> AcbMapUtils.getString(map, "vendor", "missing"));
        assertThrows(RuntimeException.class, () -> AcbMapUtils.getBoolean(map, "vendor", "name"));
        assertThrows(RuntimeException.class, () -> AcbMapUtils.getInteger(null, "vendor", "loadCount"));
        assertThrows(RuntimeException.class, () -> AcbMapUtils.getDate(map, "vendor", "cpm", "x"));
    }
}
