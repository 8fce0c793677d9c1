/*
 * Only a private constructor, so no code outside this class can create an instance.
 */
package com.apptimize;

/**
 * Marker argument of ActivityLifecycleForwarder's constructor for ActivityStateMachine.
 */
final class StateMachineAccess {
    private StateMachineAccess() {
    }
}
