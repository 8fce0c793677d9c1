package com.apptimize;

class ThreadLocalContext extends ThreadLocal<ThreadContext> {
    final NestingCounter nestingCounter;

    ThreadLocalContext(NestingCounter nestingCounter) {
        this.nestingCounter = nestingCounter;
    }

    @Override public ThreadContext initialValue() {
        return new ThreadContext(null);
    }
}
