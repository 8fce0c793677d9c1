/*
 * Task holding the options and the sync reason; when run, it executes a MetaDataWaitTask built
 * from itself synchronously through the Dispatcher.
 */
package com.apptimize;

final class MetaDataWaitHost extends ApptimizeTask {
    final ApptimizeOptions options;
    final SyncReason reason;

    MetaDataWaitHost(ApptimizeOptions options, SyncReason reason) {
        super();
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new MetaDataWaitTask(this));
    }
}
