/*
 * Carries the cause of a reflection failure as a distinct, fatal subtype.
 */
package com.apptimize;

/**
 * A binding that can never work on the View at hand (its accessor is missing).
 */
class FatalError extends ReflectionException {
    FatalError(Throwable cause) {
        super(cause);
    }
}
