/*
 * Checked exception with two constructors: one takes a message and the other wraps the underlying
 * cause.
 */
package com.apptimize;

/**
 * A drawable could not be written as JSON.
 */
class CodecException extends Exception {
    CodecException(String message) {
        super(message);
    }

    CodecException(Throwable cause) {
        super(cause);
    }
}
