package com.apptimize;

/**
 * The trace state of one thread in MethodTracer.
 */
final class ThreadState {
    final MethodTracer store;
    final long threadId;
    final String threadName;
    int depth = 0;
    int ignoredDepth = 0;
    final StackEntry[] stack = new StackEntry[MethodTracer.maxDepth];

    ThreadState(MethodTracer store, long threadId, String threadName) {
        this.store = store;
        this.threadId = threadId;
        this.threadName = threadName;
    }
}
