/*
 * Holds one process-wide static int, mode, in a class that can't be instantiated.
 */
package com.apptimize;

final class ControlFlags {
    static int mode;

    private ControlFlags() {
    }
}
