/*
 * Calls save on the store it was built with each time it runs, and holds no other state.
 */
package com.apptimize;

/**
 * Saves a persistent store when its delayed trigger fires.
 */
final class SaveTask extends PollTask {
    private final PersistentStore store;

    SaveTask(PersistentStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.save();
    }
}
