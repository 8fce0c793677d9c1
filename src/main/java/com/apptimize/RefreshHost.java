/*
 * run passes a TriggerRefreshTask to the Dispatcher synchronously. refresh asks the experiment
 * store for new tests only when the SDK's canRun check, given this class's simple name, allows it.
 */
package com.apptimize;

/**
 * Apptimize.refresh, through TriggerRefreshTask, and the preview channel's refresh: asks the experiment store
 * for the latest tests.
 */
final class RefreshHost extends ApptimizeTask implements Refreshable {
    RefreshHost() {
        super();
    }

    @Override
    public void refresh() {
        if (Apptimize.canRun(getClass().getSimpleName())) {
            Apptimize.core.getExperimentStore().refreshTests();
        }
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new TriggerRefreshTask(this));
    }
}
