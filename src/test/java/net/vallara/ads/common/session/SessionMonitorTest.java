package net.vallara.ads.common.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vallara.ads.common.notificationcenter.AcbGlobalNotificationCenter;
import net.vallara.ads.common.notificationcenter.AcbNotificationConstant;
import net.vallara.ads.common.notificationcenter.INotificationObserver;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbBundle;

@RunWith(RobolectricTestRunner.class)
public class SessionMonitorTest {

    @Test
    public void firstStartOpensAndLastStopClosesTheSession() {
        // The application helper is set up before any session call is made.
        AcbApplicationHelper.init(RuntimeEnvironment.getApplication());
        final List<String> received = new ArrayList<>();
        INotificationObserver observer = new INotificationObserver() {
            @Override
            public void onReceive(String notificationName, AcbBundle userInfo) {
                received.add(notificationName);
            }
        };
        // Both names go to one observer, so received keeps the order in which they arrive.
        AcbGlobalNotificationCenter.addObserver(AcbNotificationConstant.ACB_DIVERSE_SESSION_START, observer);
        AcbGlobalNotificationCenter.addObserver(AcbNotificationConstant.ACB_DIVERSE_SESSION_END, observer);
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();

        // Two starts and one stop leave one activity started, so the session stays open and START
        // is sent once, not once per activity.
        AcbSessionMgr.onActivityStart(first);
        AcbSessionMgr.onActivityStart(second);
        AcbSessionMgr.onActivityStop(first, true);
        // Runs the work posted to the main looper, so notifications queued there arrive before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AcbSessionMgr.isSessionStarted());
        assertEquals(Arrays.asList(AcbNotificationConstant.ACB_DIVERSE_SESSION_START), received);

        // Stopping the last started activity closes the session, and END follows the single START.
        AcbSessionMgr.onActivityStop(second, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AcbSessionMgr.isSessionStarted());
        assertEquals(Arrays.asList(AcbNotificationConstant.ACB_DIVERSE_SESSION_START,
                AcbNotificationConstant.ACB_DIVERSE_SESSION_END), received);
    }
}
