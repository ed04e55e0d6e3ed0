package net.vallara.ads.base;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows a vendor at most frequencyCap requests within any frequencyTime seconds; a cap or time of
 * zero or less sets no limit.
 */
public class AdFrequencyChecker {
    private static final Map<String, Deque<Long>> requestTimes = new HashMap<>();

    public static synchronized boolean isRequestAllowed(Context context, AdapterConfig adapter) {
        int cap = adapter.getFrequencyCap();
        long window = adapter.getFrequencyTime() * 1000L;
        if (cap <= 0 || window <= 0) {
            return true;
        }
        Deque<Long> times = requestTimes.get(adapter.name());
        if (times == null) {
            times = new ArrayDeque<>();
            requestTimes.put(adapter.name(), times);
        }
        // elapsedRealtime keeps counting through deep sleep, so the window is real elapsed time.
        long now = SystemClock.elapsedRealtime();
        // Drops entries that have left the window. The deque is oldest first because times are
        // only appended.
        while (!times.isEmpty() && now - times.peekFirst() >= window) {
            times.pollFirst();
        }
        // A refused request is not recorded, so refusals never extend the block. With cap 3 and
        // time 60, a fourth request within 60 s of the first is refused.
        if (times.size() >= cap) {
            return false;
        }
        times.addLast(now);
        return true;
    }
}
