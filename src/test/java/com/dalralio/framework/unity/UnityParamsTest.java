package com.dalralio.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityParamsTest {

    @Test
    public void readsTheKeysKsReads() {
        UnityParams params = UnityParams.parse("{\"placementName\":\"Interstitial\",\"loadCount\":2,"
                + "\"showQuiet\":true,\"placementNames\":\"a\\nb\"}");
        assertEquals("Interstitial", params.getString("placementName"));
        assertEquals(2, params.getInt("loadCount"));
        assertTrue(params.getBoolean("showQuiet"));
        assertEquals("a\nb", params.getString("placementNames"));
    }

    @Test
    public void missingKeysAndBadJsonReadAsEmpty() {
        UnityParams params = UnityParams.parse("not json");
        assertEquals("", params.getString("placementName"));
        assertEquals(0, params.getInt("loadCount"));
        assertFalse(params.getBoolean("enableLog"));
    }
}
