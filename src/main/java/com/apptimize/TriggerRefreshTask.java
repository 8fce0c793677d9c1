/*
 * When run, calls refresh on the owning RefreshHost.
 */
package com.apptimize;

class TriggerRefreshTask extends ApptimizeTask {
    final RefreshHost owner;
    TriggerRefreshTask(RefreshHost owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.refresh();
    }
}
