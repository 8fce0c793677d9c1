package com.apptimize;

/**
 * One open frame of a traced thread's stack in ConfigStore.
 */
final class StackEntry {
    final ConfigStore store;
    TraceEntryType type;
    String data;
    long startTime;

    StackEntry(ConfigStore store, Object access) {
        this.store = store;
    }
}
