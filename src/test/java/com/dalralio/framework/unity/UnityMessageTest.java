package com.dalralio.framework.unity;

import static org.junit.Assert.assertEquals;

import net.vallara.testing.UnityHostTest;

import org.json.JSONObject;
import org.junit.Test;

public class UnityMessageTest extends UnityHostTest {

    @Test
    public void reachesTheUnityObjectAsJson() throws Exception {
        new UnityMessage("OnExpressAdReady").put("placementName", "Express").send();
        new UnityMessage("OnShowInterstitialAd").send();

        assertEquals(2, messages.size());
        String[] first = messages.get(0).split(" ", 2);
        assertEquals("OnExpressAdReady", first[0]);
        assertEquals("Express", new JSONObject(first[1]).getString("placementName"));
        assertEquals("OnShowInterstitialAd {}", messages.get(1));
    }
}
