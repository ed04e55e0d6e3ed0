package net.vallara.ads.base;

import net.vallara.ads.common.Task.AcbTaskDispatcher;

/**
 * The dispatcher of native-ad resource downloads; touched from the main looper only.
 */
public class TaskManager {
    private static AcbTaskDispatcher executor;

    public static AcbTaskDispatcher getExecutor() {
        // Created lazily without a lock, which relies on every caller being on the main looper.
        if (executor == null) {
            executor = new AcbTaskDispatcher();
        }
        return executor;
    }
}
