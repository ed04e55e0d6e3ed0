package net.vallara.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that drive the SDK as Unity does: a Unity activity set on the player
 * stand-in, the messages sent to Unity recorded, and the SDK's process-wide singletons reset, since
 * Robolectric gives every test a new Application in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTest {
    /**
     * Each entry is "class#field" for a static field. reset decides by the field: "=new" gets a
     * newly built instance, a final field must hold a Map and is emptied, booleans go false, ints
     * go 0, anything else goes null.
     */
    private static final String[] SINGLETONS = {
            "net.vallara.SelmeTra#instance",
            "com.selmetra.UnitySelmeTraAdapter#instance",
            "net.vallara.ads.base.config.AdConfig#config",
            "net.vallara.ads.base.AcbAdAdapterManager#initialized",
            "net.vallara.ads.interstitialad.AcbInterstitialAdManager#instance",
            "net.vallara.ads.rewardad.AcbRewardAdManager#instance",
            "net.vallara.ads.nativead.AcbNativeAdManager#instance",
            "net.vallara.ads.expressad.AcbExpressAdManager#instance",
            "net.vallara.ads.expressad.remotetheme.NativeAdThemeManager#instance=new",
            "net.vallara.ads.expressad.ScreenSizeUrlResolver#cachedScreenSize",
            "net.vallara.ads.expressad.remotetheme.NativeAdThemeManager#initialized",
            "net.vallara.ads.common.countrycode.AcbCountryCodeManager#instance",
            "net.vallara.ads.common.preference.AcbPreferenceHelper#instance",
            "net.vallara.ads.loader.SystemEventMonitor#instance",
            "net.vallara.ads.common.notificationcenter.AcbGlobalNotificationCenter#sessionReceiver",
            "net.vallara.ads.common.session.SessionMonitor#startedActivities",
            "net.vallara.ads.common.session.SessionMonitor#sessionStarted",
            "net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AcbAdmobRewardManager#manager",
            "net.vallara.ads.base.AdFrequencyChecker#requestTimes",
            "com.google.android.gms.ads.MobileAds#rewardedVideoAd",
    };

    protected final List<String> messages = new ArrayList<>();
    protected Activity unityActivity;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private PrintStream originalOut;

    @Before
    public void startUnity() throws Exception {
        // Also reset before each test, so state left by an earlier test class is gone too.
        for (String singleton : SINGLETONS) {
            reset(singleton);
        }
        originalOut = System.out;
        // Messages to Unity are seen only as printed lines. Only println(String) is caught. Each
        // kept entry drops the "UnitySendMessage UnityDalralioSDKPlugin." prefix, so it reads
        // "name {json}".
        System.setOut(new PrintStream(originalOut, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage ")) {
                    messages.add(line.substring("UnitySendMessage UnityDalralioSDKPlugin.".length()));
                }
                super.println(line);
            }
        });
        // setup() takes the activity through create, start and resume, so the SDK finds a resumed
        // Unity activity.
        unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unityActivity;
    }

    /** Also resets the singletons again, so tests that do not start Unity find no SDK state left behind. */
    @After
    public void stopUnity() throws Exception {
        // Restored first, so a reset that throws below cannot leave the capture in place.
        System.setOut(originalOut);
        for (String singleton : SINGLETONS) {
            reset(singleton);
        }
    }

    private static void reset(String singleton) throws Exception {
        // Splits on "#" or "=". "a#b=new" gives three parts, and only whether a third part exists
        // matters, not its text.
        String[] parts = singleton.split("#|=");
        Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
        field.setAccessible(true);
        Object value = field.get(null);
        // A final field cannot be set, so it is emptied in place instead.
        if (parts.length > 2) {
            // made once when its class loads, never lazily: replaced by a new one
            Constructor<?> constructor = field.getType().getDeclaredConstructor();
            constructor.setAccessible(true);
            field.set(null, constructor.newInstance());
        } else if (Modifier.isFinal(field.getModifiers())) {
            ((Map<?, ?>) value).clear();
        } else if (field.getType() == boolean.class) {
            field.setBoolean(null, false);
        } else if (field.getType() == int.class) {
            field.setInt(null, 0);
        } else {
            field.set(null, null);
        }
    }

    /** Lets background work finish and the main looper run what is due. */
    protected void settle() {
        // Ten rounds: about 200 ms of real time.
        settle(10);
    }

    private void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                // Real time for the SDK's own threads, then the main looper runs whatever has
                // become due.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets background work and the main looper run until the condition holds, for up to ten
     * seconds of real time (loads run on the SDK's own threads).
     */
    protected void until(BooleanSupplier condition) {
        // 500 rounds of 20 ms make the ten seconds. This does not fail if the condition stays
        // false, so the caller's asserts must catch that.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle(1);
        }
        // A final settle lets callbacks posted by the finishing work run as well.
        settle();
    }

    /** Lets the given time pass on the main looper's clock. */
    protected void pass(Duration time) {
        // Only the main looper's clock jumps. Background threads still run in real time, hence the
        // settle.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** The messages sent to Unity under the given name, each as "name {json}". */
    protected List<String> sent(String name) {
        List<String> result = new ArrayList<>();
        for (String message : messages) {
            if (message.startsWith(name + " ")) {
                result.add(message);
            }
        }
        return result;
    }

    /** Creates the activity the SDK started last, as the system would; null when none was started. */
    @SuppressWarnings("unchecked")
    protected Activity startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Each call takes one started intent off the application's record, so the same intent is
        // not returned twice.
        if (intent == null) {
            return null;
        }
        // The intent must name its component class. An implicit one would make getComponent null.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        settle();
        return controller.get();
    }

    /** Finishes and destroys an activity started through startNextActivity, as a back press would. */
    protected void finish(Activity activity) {
        // Activities not started through startNextActivity are left alone.
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                activity.finish();
                controller.pause().stop().destroy();
            }
        }
        settle();
    }
}
