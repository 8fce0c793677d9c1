package com.apptimize;

final class ScheduleUpdateTask extends ApptimizeTask {
    final ApptimizeOptions options;
    final SyncReason reason;

    ScheduleUpdateTask(ApptimizeOptions options, SyncReason reason) {
        super();
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new MetaDataWaitTask(this));
    }
}
