/*
 * Holds one process-wide static boolean, flipped, in a class that can't be instantiated.
 */
package com.apptimize;

final class ControlSwitch {
    static boolean flipped;

    private ControlSwitch() {
    }
}
