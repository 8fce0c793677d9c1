package com.apptimize;

/**
 * The trace state of one thread in MethodTracer.
 */
final class ThreadState {
    final MethodTracer tracer;
    final long threadId;
    final String threadName;
    int depth = 0;
    int ignoredDepth = 0;
    final StackEntry[] stack = new StackEntry[MethodTracer.maxDepth];

    ThreadState(MethodTracer tracer, long threadId, String threadName) {
        this.tracer = tracer;
        this.threadId = threadId;
        this.threadName = threadName;
    }
}
