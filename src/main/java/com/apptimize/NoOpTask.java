/*
 * A PollTask whose run does nothing; it only keeps a reference to its ExperimentStore owner.
 */
package com.apptimize;

/**
 * The callback of an update that needs nothing more once applied.
 */
final class NoOpTask extends PollTask {
    private final ExperimentStore owner;

    NoOpTask(ExperimentStore owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // nothing to do after the state is applied
    }
}
