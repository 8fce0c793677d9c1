/*
 * A static slot holds the active instance: start replaces it, and stopRunning stops and clears it
 * under the class lock, so a second call does nothing. onBackground saves settings, stops each
 * synced store and flushes the event log; the private stop also shuts the store down, stops the
 * settings' stores and pauses the coordinator.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The stores of one setup through the app's lifecycle: when the app goes to the background they write what they
 * hold; when the SDK stops, because a later setup takes over, they write it and stop, and the app's other
 * processes are paused.
 */
final class StoreLifecycle implements AppStateListener {
    private static StoreLifecycle running;

    private final ExperimentStore store;
    private final Settings settings;
    private final MessageCoordinator coordinator;
    private final SyncedStore[] syncedStores;

    StoreLifecycle(ExperimentStore store, Settings settings, MessageCoordinator coordinator,
                   SyncedStore... syncedStores) {
        this.store = store;
        this.settings = settings;
        this.coordinator = coordinator;
        this.syncedStores = syncedStores;
    }

    @Override
    public void onBackground() {
        store.saveSettings();
        for (SyncedStore syncedStore : syncedStores) {
            syncedStore.stop();
        }
        store.eventLog.flush();
    }

    @Override
    public void onForeground(Activity activity) {
        // the stores load at setup; nothing to do on the way back
    }

    /**
     * Makes these the stores of the running SDK.
     */
    static synchronized void start(StoreLifecycle lifecycle) {
        // An instance already in the slot is replaced without being stopped.
        running = lifecycle;
    }

    /**
     * Stops the running SDK's stores, if a setup started one.
     */
    static synchronized void stopRunning() {
        if (running != null) {
            running.stop();
            running = null;
        }
    }

    private void stop() {
        // Saving and flushing come before shutdown, while the store can still write.
        store.saveSettings();
        store.eventLog.flush();
        store.shutdown();
        settings.stopStores();
        coordinator.pause();
    }
}
