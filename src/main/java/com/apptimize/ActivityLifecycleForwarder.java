/*
 * Relays activity start and stop events to an ActivityStateMachine. The created, resumed, paused,
 * save-state and destroyed callbacks do nothing. The state machine therefore learns only when each
 * activity starts and stops, not when it is created or destroyed.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityLifecycleListener {
    final ActivityStateMachine stateMachine;


    private ActivityLifecycleForwarder(ActivityStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    // Lets ActivityStateMachine reach the private constructor.
    ActivityLifecycleForwarder(ActivityStateMachine stateMachine, StateMachineAccess access) {
        // The access argument only selects this constructor; it is not stored.
        this(stateMachine);
    }

    @Override
    public void onActivityCreated(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Pairs with trackActivityStopped below, so the state machine sees both ends of each
        // started period.
        stateMachine.trackActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        stateMachine.trackActivityStopped(activity);
    }

}
