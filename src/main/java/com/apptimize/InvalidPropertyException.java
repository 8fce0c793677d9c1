package com.apptimize;

public class InvalidPropertyException extends Exception {
    public InvalidPropertyException(final String s) {
        super(s);
    }
}
