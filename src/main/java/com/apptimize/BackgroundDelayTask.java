/*
 * Poll task that, when run, moves the ActivityStateMachine into its background state by calling
 * enterBackground.
 */
package com.apptimize;

/**
 * Fires when the background delay of ActivityStateMachine runs out.
 */
class BackgroundDelayTask extends PollTask {
    private final ActivityStateMachine stateMachine;

    BackgroundDelayTask(ActivityStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void run() {
        stateMachine.enterBackground();
    }
}
