package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Samples, for the trace log, where the main thread (first) and the dispatcher's thread (second) are now:
 * each thread's state and its innermost frame.
 */
final class ThreadStateSampler implements Callable<ValuePair> {
    final PollingThread thread;

    ThreadStateSampler(PollingThread thread) {
        this.thread = thread;
    }

    @Override
    public ValuePair call() {
        return new ValuePair(ThreadStacksCallable.stackOf(ThreadStacksCallable.mainThread(thread), 1),
                ThreadStacksCallable.stackOf(ThreadStacksCallable.dispatcherThread(), 1));
    }
}
