package com.apptimize;

/**
 * The scheduled run of a DelayedTrigger: marks it fired, then runs its callback.
 */
final class TriggerTask implements Runnable {
    private static final String TAG = DelayedTrigger.class.getSimpleName();
    final DelayedTrigger trigger;

    TriggerTask(DelayedTrigger trigger) {
        this.trigger = trigger;
    }

    @Override
    public void run() {
        synchronized (trigger.lock) {
            trigger.fired = true;
        }
        ThreadRunner.run(TAG, trigger.callback);
    }
}
