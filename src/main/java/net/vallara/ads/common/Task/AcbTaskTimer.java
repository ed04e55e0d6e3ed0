/*
 * Runs a Runnable once or repeatedly on an android.os.Handler created on the calling thread, so
 * that thread must have a Looper and the work runs there. A wrapper checks the cancelled flag
 * before each run and reposts itself when repeating; cancel removes the pending post and clears
 * the wrapper.
 */
package net.vallara.ads.common.Task;

import android.os.Handler;

public class AcbTaskTimer {

    private boolean cancelled;
    private long delay;
    private Handler handler;
    private long period;
    private boolean repeat;
    private Runnable task;

    private void startTimer(int delay, int period, boolean repeat, Handler handler, final Runnable runnable) {
        this.period = period;
        this.delay = delay;
        this.repeat = repeat;
        this.handler = handler;
        cancelled = false;

        this.task = new Runnable() {
            @Override
            public void run() {
                // Guards a run that was already dequeued when cancel came; a repeating timer
                // reposts only after the runnable returns, so each period counts from the end of a
                // run.
                if (!cancelled && task != null) {
                    runnable.run();
                    if (AcbTaskTimer.this.repeat) {
                        AcbTaskTimer.this.handler.postDelayed(task, AcbTaskTimer.this.period);
                    }
                }
            }
        };
        this.handler.postDelayed(task, delay);
    }

    public void cancel() {
        cancelled = true;
        if (this.handler != null) {
            this.handler.removeCallbacks(task);
        }
        this.task = null;
    }

    public long getDelay() {
        return delay;
    }

    public long getPeriod() {
        return period;
    }

    public boolean isRepeat() {
        return repeat;
    }

    /**
     * A delay of 0 still posts, so the runnable runs on a later loop turn, never inside this call.
     */
    public void runAsync(Runnable runnable) {
        startTimer(0, 0, false, new Handler(), runnable);
    }

    public void runAsync(Runnable runnable, int delayInMS) {
        startTimer(delayInMS, 0, false, new Handler(), runnable);
    }

    public void schedule(int periodInMS, Runnable runnable, int delayInMS) {
        startTimer(delayInMS, periodInMS, true, new Handler(), runnable);
    }
}
