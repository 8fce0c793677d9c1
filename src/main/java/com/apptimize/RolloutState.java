/*
 * Each state carries a fraction, and only ACTIVE has 1.0.
 */
package com.apptimize;

/**
 * The states of the SDK's staged rollout, with the share of devices each one takes in.
 */
enum RolloutState {
    UNKNOWN(0.0),
    DEFAULT(0.0),
    ACTIVE(1.0),
    INACTIVE(0.0),
    PAUSED(0.0);

    private final double fraction;

    RolloutState(double fraction) {
        this.fraction = fraction;
    }

    /**
     * @return the value stored for this state; UNKNOWN is -1
     */
    int getValue() {
        // Taken from declaration order: UNKNOWN -1, DEFAULT 0, ACTIVE 1, INACTIVE 2, PAUSED 3, so
        // reordering the constants changes the stored values.
        return ordinal() - 1;
    }

    double getFraction() {
        return fraction;
    }
}
