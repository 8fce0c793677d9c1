package com.apptimize;

/**
 * The trace state of one thread in ConfigStore.
 */
final class ThreadState {
    final ConfigStore store;
    final long threadId;
    final String threadName;
    int depth = 0;
    int ignoredDepth = 0;
    final StackEntry[] stack = new StackEntry[ConfigStore.maxDepth];

    ThreadState(ConfigStore store, long threadId, String threadName) {
        this.store = store;
        this.threadId = threadId;
        this.threadName = threadName;
    }
}
