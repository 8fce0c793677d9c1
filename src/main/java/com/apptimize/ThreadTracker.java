package com.apptimize;

final class ThreadTracker {
    private ThreadTracker() {
    }

    static Long getThreadId(Thread thread) {
        return Long.valueOf(thread.getId());
    }
}
