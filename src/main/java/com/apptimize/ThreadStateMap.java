package com.apptimize;

import java.util.HashMap;

/**
 * MethodTracer's trace states by thread id.
 */
final class ThreadStateMap extends HashMap<Long, ThreadState> {
    final MethodTracer store;

    ThreadStateMap(MethodTracer store) {
        this.store = store;
    }
}
