package com.apptimize;

/**
 * Fires when the background delay of ActivityStateMachine runs out.
 */
class LifecycleTracker extends PollTask {
    private final ActivityStateMachine stateMachine;

    LifecycleTracker(ActivityStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void run() {
        stateMachine.onForeground();
    }
}
