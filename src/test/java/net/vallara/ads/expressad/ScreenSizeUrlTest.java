package net.vallara.ads.expressad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalralio.framework.unity.KS;

import net.vallara.ads.common.utils.AcbJsonParser;
import net.vallara.testing.UnityHostTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The theme URL a placement's customUiRemoteUrl gives on this screen (the size is kept for the process). */
public class ScreenSizeUrlTest extends UnityHostTest {
    /**
     * The brace is left unclosed so that a test can append a default entry before closing it.
     */
    private static final String SIZES = "{\"small\":\"http://127.0.0.1/s.zip\",\"normal\":\"http://127.0.0.1/n.zip\",\"large\":\"http://127.0.0.1/l.zip\"";

    @Before
    public void startSdk() {
        KS.initializeGoldenEye("{}");
    }

    private static String url(String customUiRemoteUrl) {
        String json = "{\"customUiRemoteUrl\":" + customUiRemoteUrl + "}";
        return PlacementConfig.create("Express", AcbJsonParser.parseMap(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))))
                .getCustomUi().getUrl(RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(qualifiers = "w340dp")
    public void aScreenUpTo340dpWideTakesTheSmallUrlForTheRestOfTheProcess() {
        assertEquals("http://127.0.0.1/s.zip", url(SIZES + "}"));
        // The width changes to one that would pick another size, but the size chosen by the first
        // call still holds.
        RuntimeEnvironment.setQualifiers("w400dp");
        assertEquals("http://127.0.0.1/s.zip", url(SIZES + "}"));
    }

    @Test
    @Config(qualifiers = "w380dp")
    public void aScreenUpTo380dpWideTakesTheNormalUrl() {
        // The upper bounds are inclusive: 340dp is small, 380dp is normal, 381dp is large.
        assertEquals("http://127.0.0.1/n.zip", url(SIZES + "}"));
    }

    @Test
    @Config(qualifiers = "w381dp")
    public void aWiderScreenTakesTheLargeUrlAndADefaultUrlWinsOverEverySize() {
        assertEquals("http://127.0.0.1/l.zip", url(SIZES + "}"));
        assertEquals("http://127.0.0.1/d.zip", url(SIZES + ",\"default\":\"http://127.0.0.1/d.zip\"}"));
        // With only a small URL on a large screen, nothing falls back to another size, so the
        // result is null.
        assertNull(url("{\"small\":\"http://127.0.0.1/s.zip\"}"));
    }
}
