/*
 * Unchecked exception that carries only a message, so throwing methods need not declare it.
 */
package com.apptimize;

class ConditionException extends RuntimeException {
    ConditionException(final String message) {
        super(message);
    }
}
