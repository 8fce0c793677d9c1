/*
 * Hands a computed StateUpdate to the owning ExperimentStore's applyState, together with the flag
 * saying whether the test list is new, and only after that call returns runs the update's callback
 * task, so the callback sees the state already applied.
 */
package com.apptimize;

/**
 * Applies a computed state to the store, then runs the update's own callback.
 */
final class ApplyStateTask extends PollTask {
    private final ExperimentStore owner;
    private final boolean isNewTestList;
    private final StateUpdate update;
    private final PollTask callback;

    ApplyStateTask(ExperimentStore owner, boolean isNewTestList, StateUpdate update, PollTask callback) {
        this.owner = owner;
        this.isNewTestList = isNewTestList;
        this.update = update;
        this.callback = callback;
    }

    @Override
    public void run() {
        owner.applyState(isNewTestList, update);
        callback.run();
    }
}
