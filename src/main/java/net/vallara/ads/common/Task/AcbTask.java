/*
 * Wraps one unit of work whose result comes from a shared AcbTaskExecutor: the task registers with
 * its executor when built, start() moves it from INIT to RUNNING, and the executor later reports
 * success or failure to every task it holds. Each end path (success, failure, cancel, timeout)
 * sets the status, then release unregisters the task and stops its timeout timer.
 */
package net.vallara.ads.common.Task;

import net.vallara.ads.common.utils.AcbError;

public abstract class AcbTask {

    /**
     * Package-private; set by AcbTaskDispatcher.addTask so release can hand the task back, and
     * stays null for a task started without a dispatcher.
     */
    AcbTaskDispatcher dispatcher;
    protected AcbTaskExecutor executor;
    protected AcbTaskOperationStatus status = AcbTaskOperationStatus.INIT;
    private AcbTaskOperationListener operationListener;
    private Object tag;
    private AcbTaskTimer timer;

    protected AcbTask(AcbTaskExecutor executor) {
        this.executor = executor;
        this.executor.addTask(this);
    }

    /**
     * Clears the listener first so no later callback reaches it; leaving the executor cancels it
     * if this was its last task, and leaving the dispatcher posts a refill of running slots.
     */
    private void release() {
        operationListener = null;
        executor.removeTask(this);
        if (dispatcher != null) {
            dispatcher.removeTask(this);
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Status is copied from the new executor, so a task joining an already RUNNING group never
     * calls start and simply waits for the shared result.
     */
    void setExecutor(AcbTaskExecutor executor) {
        this.executor.removeTask(this);
        this.executor = executor;
        this.status = this.executor.getStatus();
        this.executor.addTask(this);
    }

    public void cancel() {
        status = AcbTaskOperationStatus.CANCELED;
        release();
    }

    protected void executeFailed(AcbError error) {
        status = AcbTaskOperationStatus.FAILED;
        if (operationListener != null) {
            operationListener.onFail(error);
        }
        release();
    }

    protected void executeProgress(float percentage) {

    }

    protected void executeSuccess() {
        status = AcbTaskOperationStatus.SUCCESS;
        if (operationListener != null) {
            operationListener.onSuccess();
        }
        release();
    }

    protected AcbTaskExecutor getExecutor() {
        return executor;
    }

    public AcbTaskOperationStatus getStatus() {
        return status;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isConnectionFinished() {
        return executor.finished;
    }

    /**
     * The base returns false, so the dispatcher gives each task its own group unless a subclass
     * overrides this.
     */
    public boolean isEqualToTask(AcbTask otherTask) {
        return false;
    }

    public void setOperationListener(AcbTaskOperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Replaces any earlier timeout; when timeInMS elapses the task fails with code 408 unless
     * release has already cancelled this timer.
     */
    public void setTimeoutInterval(int timeInMS) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new AcbTaskTimer();
        timer.runAsync(new Runnable() {
            @Override
            public void run() {
                executeFailed(new AcbError(408, "executeTimeError"));
            }
        }, timeInMS);
    }

    public void start() {
        if (status == AcbTaskOperationStatus.INIT) {
            status = AcbTaskOperationStatus.RUNNING;
            executor.start();
        }
    }
}
