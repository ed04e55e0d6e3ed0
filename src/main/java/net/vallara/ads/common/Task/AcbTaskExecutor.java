/*
 * Performs the real work once for all tasks attached to it: the first attached task's start calls
 * start, which runs onStart only from INIT, and a subclass later reports onSuccess or onFailed.
 * Results reach every attached task on a later loop turn through a timer. When the last task
 * detaches, the executor cancels itself.
 */
package net.vallara.ads.common.Task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.utils.AcbError;

public abstract class AcbTaskExecutor {

    private final List<AcbTask> tasks = new ArrayList<>();
    protected boolean finished = false;
    protected AcbTaskOperationStatus status = AcbTaskOperationStatus.INIT;
    protected AcbTaskTimer timer;

    void removeTask(AcbTask task) {
        tasks.remove(task);
        if (tasks.isEmpty()) {
            cancel();
        }
    }

    void addTask(AcbTask task) {
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    protected void cancel() {
        status = AcbTaskOperationStatus.CANCELED;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected AcbTaskOperationStatus getStatus() {
        return status;
    }

    /**
     * The timer is created only when none exists, so only the first of onSuccess or onFailed
     * delivers results; the copy is needed because each executeFailed removes its task from tasks.
     */
    protected void onFailed(final AcbError error) {
        status = AcbTaskOperationStatus.FAILED;
        if (timer == null) {
            timer = new AcbTaskTimer();
            timer.runAsync(new Runnable() {
                @Override
                public void run() {
                    for (AcbTask task : new ArrayList<>(tasks)) {
                        task.executeFailed(error);
                    }
                }
            });
        }
    }

    /**
     * Runs synchronously on the caller's thread, unlike success and failure.
     */
    protected void onProgress(float percentage) {
        for (AcbTask task : new ArrayList<>(tasks)) {
            task.executeProgress(percentage);
        }
    }

    protected abstract void onStart();

    protected void onSuccess() {
        finished = true;
        status = AcbTaskOperationStatus.SUCCESS;
        if (timer == null) {
            timer = new AcbTaskTimer();
            timer.runAsync(new Runnable() {
                @Override
                public void run() {
                    for (AcbTask task : new ArrayList<>(tasks)) {
                        task.executeSuccess();
                    }
                }
            });
        }
    }

    protected final void start() {
        if (status == AcbTaskOperationStatus.INIT) {
            status = AcbTaskOperationStatus.RUNNING;
            onStart();
        }
    }
}
