/*
 * Checked exception that only wraps a cause and has no message of its own.
 */
package com.apptimize;

/** Data from the server that could not be read. */
class InvalidDataException extends Exception {
    InvalidDataException(Throwable cause) {
        super(cause);
    }
}
