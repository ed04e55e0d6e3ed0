package net.vallara.goldeneye.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.SelmeTra;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.testing.Builds;
import net.vallara.testing.UnityHostTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

public class AdConfigPublicCallsTest extends UnityHostTest {
    /**
     * JUnit builds a new test instance for each test, so the count starts at 0 in every test.
     */
    private final AtomicInteger changes = new AtomicInteger();
    private final AcbConfigChangeListener counter = new AcbConfigChangeListener() {
        @Override
        public void onChanged() {
            changes.incrementAndGet();
        }
    };

    /**
     * Each test gets a new Application, so the helper is pointed at it before the config is built.
     */
    private static AcbAdConfig newConfig(JSONObject placementSettings) {
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        return new AcbAdConfig(RuntimeEnvironment.getApplication(), SelmeTra.CONFIG_NAME, 0, "", "", "", 0, 0, "", placementSettings);
    }

    /** Writes the stored config as a config server would, with one of admobnative's settings set. */
    private static void storeAdmobNative(String name, Object value) throws Exception {
        // Needs a config already stored under this key, since a null string cannot be parsed. Call
        // it only after newConfig has stored one.
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("goldeneye_ad_config", Context.MODE_PRIVATE);
        String key = SelmeTra.CONFIG_NAME + "/config";
        JSONObject config = new JSONObject(stored.getString(key, null));
        config.getJSONObject("adAdapter").getJSONObject("admobnative").put(name, value);
        // commit writes synchronously, so a reloadLocalConfig that follows reads the edited value.
        stored.edit().putString(key, config.toString()).commit();
    }

    /**
     * Any test may switch to a debug build, and AcbLog caches that answer for the JVM. The release
     * build is restored after each test.
     */
    @After
    public void releaseBuild() throws Exception {
        Builds.release();
    }

    @Test
    public void theFacadeAndTheSettersReadAndWriteTheOneStoredConfigAndEachChangeReachesTheListeners() throws Exception {
        AcbAdConfig config = newConfig(new JSONObject("{\"Native\": {\"deDuplicate\": false}}"));
        AdConfig.setConfig(config);
        settle();
        // Added only after the first load settles, so just the changes made below are counted.
        AdConfig.addAcbAdConfigChangeListener(counter);
        assertFalse(AdConfig.optBoolean(true, "nativeAds", "Native", "deDuplicate"));
        assertEquals(2, AdConfig.getList("nativeAds", "Native", "parallelList").size());
        assertEquals(3600, AdConfig.getInteger("adAdapter", "admobnative", "expireTime"));
        assertEquals("ca-app-pub-0000000000000000~0000000000", AdConfig.getString("adAdapter", "admobnative", "appid"));

        AcbUserInfo user = new AcbUserInfo();
        user.setInstallMode(AcbUserInfo.InstallMode.ORGANIC);
        AdConfig.setUserInfo(user);
        config.setRegion("US");
        config.setUserLevel("vip");
        config.setDownloadChannel("store");
        config.setTestPercentage(30);
        config.setExpiredMinutes(15);
        settle();
        // One change each for the user info, region, user level, download channel, test percentage
        // and expiry: six in all.
        assertEquals(6, changes.get());
        // A second config reads back the percentage and expiry. So these setters write the one
        // stored config, not only this object.
        AcbAdConfig other = newConfig(new JSONObject("{\"Native\": {\"deDuplicate\": false}}"));
        assertEquals(30, other.getTestPercentage());
        assertEquals(15, other.getExpiredMinutes());

        // reloadLocalConfig picks up the edited stored config. requestAdConfig(true) then replaces
        // it, and the edit is gone.
        storeAdmobNative("Tier2PageInUse", true);
        config.reloadLocalConfig();
        settle();
        assertTrue(AdConfig.optBoolean(false, "adAdapter", "admobnative", "Tier2PageInUse"));
        config.requestAdConfig(true);
        settle();
        assertFalse(AdConfig.optBoolean(true, "adAdapter", "admobnative", "Tier2PageInUse"));

        // Once removed, the counter hears no further change.
        AdConfig.removeAcbAdConfigChangeListener(counter);
        int heard = changes.get();
        config.setRegion("DE");
        settle();
        assertEquals(heard, changes.get());
    }

    @Test
    public void aNullValueInTheStoredConfigIsLeftOutAndTheRestIsRead() throws Exception {
        AcbAdConfig config = newConfig(null);
        // JSONObject.NULL is a JSON null. That key is left out on reading, while the other keys of
        // the same object still load.
        storeAdmobNative("appid", JSONObject.NULL);
        config.reloadLocalConfig();
        settle();
        assertFalse(config.exists("adAdapter", "admobnative", "appid"));
        assertEquals(3600, config.getInteger("adAdapter", "admobnative", "expireTime"));
    }

    @Test
    public void aReleasedConfigNoLongerReloadsNorTellsItsListeners() throws Exception {
        AcbAdConfig config = newConfig(null);
        config.addAcbAdConfigChangeListener(counter);
        settle();
        // Zeroed after settling, so changes from the first load are not counted.
        changes.set(0);
        config.release();
        storeAdmobNative("Tier2PageInUse", true);
        // A second config does the reload. The released one must neither be told of it nor see the
        // new value.
        newConfig(null).reloadLocalConfig();
        settle();
        assertEquals(0, changes.get());
        assertFalse(config.optBoolean(false, "adAdapter", "admobnative", "Tier2PageInUse"));
    }

    @Test
    public void missingValuesFallBackInReleaseBuildsAndAreErrorsInDebugBuilds() throws Exception {
        AcbAdConfig config = newConfig(null);
        // In a release build a missing value gives false, 0, 0f, "", a non-null date and an empty
        // list.
        assertFalse(config.getBoolean("adAdapter", "none"));
        assertEquals(0, config.getInteger("adAdapter", "none"));
        assertEquals(0f, config.getFloat("adAdapter", "none"), 0f);
        assertEquals("", config.getString("adAdapter", "none"));
        assertNotNull(config.getDate("adAdapter", "none"));
        assertTrue(config.getList("adAdapter", "none").isEmpty());

        // In a debug build, values that exist still read normally, while missing ones throw.
        Builds.debug();
        assertEquals(3600, config.getInteger("adAdapter", "admobnative", "expireTime"));
        try {
            config.getBoolean("adAdapter", "none");
            fail("a missing boolean in a debug build");
        } catch (IllegalArgumentException expected) {
        }
        try {
            config.getString("adAdapter", "none");
            fail("a missing string in a debug build");
        } catch (RuntimeException expected) {
            assertEquals("config value not exist", expected.getMessage());
        }
    }
}
