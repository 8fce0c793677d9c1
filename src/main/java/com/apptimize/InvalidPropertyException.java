/*
 * Public checked exception built from a message alone, with no cause.
 */
package com.apptimize;

public class InvalidPropertyException extends Exception {
    public InvalidPropertyException(final String message) {
        super(message);
    }
}
