/*
 * Unchecked, so callers need not declare it; one constructor takes a message, the other wraps a
 * cause.
 */
package com.apptimize;

/**
 * A View property could not be read or written by reflection.
 */
class ReflectionException extends RuntimeException {
    ReflectionException(String message) {
        super(message);
    }

    ReflectionException(Throwable cause) {
        super(cause);
    }
}
