/*
 * Gives each thread its own NestingState, created with a null argument on that thread's first get.
 */
package com.apptimize;

class ThreadLocalContext extends ThreadLocal<NestingState> {
    final NestingCounter nestingCounter;

    ThreadLocalContext(NestingCounter nestingCounter) {
        this.nestingCounter = nestingCounter;
    }

    @Override public NestingState initialValue() {
        return new NestingState(null);
    }
}
