package com.apptimize;

import java.util.HashMap;

/**
 * MethodTracer's trace states by thread id.
 */
final class ThreadStateMap extends HashMap<Long, ThreadState> {
    final MethodTracer tracer;

    ThreadStateMap(MethodTracer tracer) {
        this.tracer = tracer;
    }
}
