package com.apptimize;

class ValidationException extends Exception {
    ValidationException(final String message) {
        super(message);
    }
}
