/*
 * Builds two stack dumps as text, main thread first and dispatcher thread second, into a
 * ValuePair. Each dump is the thread's name and state followed by one frame per line. The main
 * thread comes from the service's main looper, and the dispatcher thread from a scan of live
 * threads by name. A missing thread yields an empty string rather than null.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Takes the stacks of the main thread (first) and of the dispatcher's thread (second) when the watchdog
 * finds one of them stalled.
 */
final class ThreadStacksCallable implements Callable<ValuePair> {
    final PollingThread thread;

    ThreadStacksCallable(PollingThread thread) {
        this.thread = thread;
    }

    @Override
    public ValuePair call() {
        // Integer.MAX_VALUE as the depth keeps every frame.
        return new ValuePair(stackOf(mainThread(thread), Integer.MAX_VALUE),
                stackOf(dispatcherThread(), Integer.MAX_VALUE));
    }

    static Thread mainThread(PollingThread thread) {
        return thread.service.getMainLooper().getThread();
    }

    // the thread that Dispatcher starts and names after itself
    static Thread dispatcherThread() {
        // The first live thread whose name matches wins; when none matches, the result is null.
        final String name = Dispatcher.class.getSimpleName();
        for (Thread candidate : Thread.getAllStackTraces().keySet()) {
            if (name.equals(candidate.getName())) {
                return candidate;
            }
        }
        return null;
    }

    static String stackOf(Thread target, int depth) {
        if (target == null) {
            return "";
        }
        final StackTraceElement[] stack = target.getStackTrace();
        final StringBuilder builder = new StringBuilder(target.getName()).append(' ').append(target.getState());
        // Depth caps the frames, top first: depth 3 on a 10-frame stack gives the header plus the
        // top 3 frames.
        for (int index = 0; index < stack.length && index < depth; index++) {
            builder.append('\n').append(stack[index]);
        }
        return builder.toString();
    }
}
