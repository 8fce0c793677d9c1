package com.apptimize;

public class ApptimizeException2 extends Exception {
    public ApptimizeException2(final String s) {
        super(s);
    }
}
