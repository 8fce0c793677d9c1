package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedTrigger {

    private final ScheduledExecutorService executor;
    final PollTask callback;

    final Object lock = new Object();
    private ScheduledFuture<?> scheduledTask;

    boolean fired;
    private boolean cancelled;

    DelayedTrigger(final ScheduledExecutorService executor, final PollTask callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public void scheduleNow() {
        scheduleWithin(0);
    }

    public void scheduleWithin(long timeout) {
        synchronized (lock) {
            if (cancelled) return;

            if (scheduledTask != null) {
                final long delayMillis = scheduledTask.getDelay(TimeUnit.MILLISECONDS);
                if (delayMillis > timeout) {
                    scheduledTask.cancel(false);
                } else if (!fired) {
                    // a pending task already runs no later than requested, so keep it
                    return;
                }
                // otherwise the earlier task has already run, so schedule a new one
            }

            schedule(timeout);
        }
    }

    public void rescheduleLater(long delay) {
        synchronized (lock) {
            if (cancelled) return;

            if (scheduledTask != null) {
                final long existingDelay = scheduledTask.getDelay(TimeUnit.MILLISECONDS);
                if (existingDelay < delay) {
                    scheduledTask.cancel(false);
                    if (!BuildFlags.controlFlag) {
                        schedule(delay);
                        return;
                    }
                }
                if (!fired) {
                    // the pending task already runs at or after the requested delay, so keep it
                    return;
                }
                // otherwise the earlier task has already run, so schedule a new one
            }

            schedule(delay);
        }
    }

    public void cancel() {
        synchronized(lock) {
            cancelled = true;

            if (scheduledTask != null) {
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
        }
    }

    private void schedule(long timeout) {
        fired = false;
        scheduledTask = executor.schedule(new TriggerTask(this), timeout, TimeUnit.MILLISECONDS);
    }
}
