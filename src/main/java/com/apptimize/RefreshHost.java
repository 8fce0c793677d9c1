package com.apptimize;

/**
 * Apptimize.refresh: asks the experiment store for the latest tests, through TriggerRefreshTask.
 */
final class RefreshHost extends ApptimizeTask {
    RefreshHost() {
        super();
    }

    void refresh() {
        if (Apptimize.canRun(getClass().getSimpleName())) {
            Apptimize.core.getExperimentStore().refreshTests();
        }
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new TriggerRefreshTask(this));
    }
}
