package net.vallara.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalralio.framework.unity.KS;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Plays Unity's part under Robolectric (the Android host): owns the Unity activity, calls KS's
 * methods by name with each script line's JSON, as Unity does, and between lines lets queued
 * main-thread work and time pass. Script lines:
 * <pre>
 *   methodName {json}   call KS.methodName (methods without a parameter take no JSON)
 *   wait MS             let MS milliseconds of time pass
 *   start               create the activities the SDK has started, as the system would
 *   finish              finish the newest of those activities, as the user's back key would
 *   click [ID]          tap the view with that id name (or the first clickable view) on the
 *                       newest started activity, or on the Unity activity when none is open
 *   theme NAME FOLDER   serve FOLDER zipped on 127.0.0.1 as placement NAME's express theme
 *   # ...               a comment
 * </pre>
 * Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Newest first: push and peek work at the head, so click and finish act on the activity
     * started last.
     */
    private final Deque<ActivityController<? extends Activity>> started = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        // Without a script there is nothing to play, so the run fails at once.
        if (script.isEmpty()) {
            throw new IllegalArgumentException("give the script's path with -Dscript=PATH");
        }
        // Signed before any script line runs, so every SDK call sees the release certificate.
        signApp();
        // Sends Log output to stdout, between the echoed script lines.
        ShadowLog.stream = System.out;
        // Created and set up before the first line, so UnityReflection.GetUnityActivity finds it
        // when the SDK starts.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first whitespace only, so the JSON after a method name may contain
            // spaces.
            String[] parts = line.split("\\s+", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "wait":
                    settle(Long.parseLong(argument));
                    // A wait has already settled, so it skips the settle(0) below.
                    continue;
                case "start":
                    startActivities();
                    break;
                case "finish":
                    finishActivity();
                    break;
                case "click":
                    click(argument);
                    break;
                case "theme":
                    ThemeServer.serve(argument);
                    break;
                default:
                    call(parts[0], argument);
            }
            // Every other line ends with five 20 ms rounds of sleeping and idling the main looper.
            settle(0);
        }
    }

    /** The game is installed signed with a release certificate, as it is on a device. */
    private static void signApp() throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get("example/release-cert.pem"))) {
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).signatures =
                    new Signature[]{new Signature(certificate.getEncoded())};
        }
    }

    private void call(String name, String json) throws Exception {
        for (Method method : KS.class.getMethods()) {
            if (method.getName().equals(name)) {
                // The first public method with that name is called, with no target, so it must be
                // static. A one-parameter method gets the JSON, or "" when the line has none.
                Object result = method.getParameterCount() == 0 ? method.invoke(null) : method.invoke(null, json);
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned " + result);
                }
                return;
            }
        }
        // An unknown name is reported and the script goes on.
        System.out.println("  KS has no method " + name);
    }

    /**
     * Lets background work finish (a wait also gives the SDK's worker threads up to 2 s of real
     * time) and the main looper run what is due within the given time.
     */
    private void settle(long millis) throws InterruptedException {
        // Rounds are 5 + min(millis, 2000) / 20: wait 500 gives 30 rounds, about 600 ms of real
        // time; wait 10000 gives 105, about 2.1 s.
        for (int i = 0; i < 5 + Math.min(millis, 2000) / 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (millis > 0) {
            // The looper clock still advances by the full time, so delayed messages due within a
            // long wait run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivities() throws ClassNotFoundException {
        Intent intent;
        // Drains every intent the SDK started, oldest first, so the last one pushed ends up at the
        // head.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component throw here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            started.push(Robolectric.buildActivity(type, intent).setup());
            System.out.println("  started " + type.getSimpleName());
        }
    }

    private void click(String idName) {
        Activity activity = started.isEmpty() ? UnityPlayer.currentActivity : started.peek().get();
        View root = activity.getWindow().getDecorView();
        View view = idName.isEmpty() ? firstClickable(root)
                : root.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        // performClick returns false when the view has no listener, which also prints "nothing to
        // click".
        System.out.println(view != null && view.performClick() ? "  clicked " + view.getClass().getSimpleName() : "  nothing to click");
    }

    /**
     * Searches depth first, parent before children, so a clickable container wins over its
     * clickable children.
     */
    private static View firstClickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void finishActivity() {
        // Does nothing when no started activity is left.
        ActivityController<? extends Activity> controller = started.poll();
        if (controller != null) {
            // finish() comes before the lifecycle calls, so isFinishing() is already true when
            // onActivityStopped reports it.
            controller.get().finish();
            controller.pause().stop().destroy();
            System.out.println("  finished " + controller.get().getClass().getSimpleName());
        }
    }
}
