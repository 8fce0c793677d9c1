/*
 * Holds one process-wide static flag, false until some code sets it.
 */
package com.apptimize;

final class Flags {
    static boolean debugFlag;

    private Flags() {
    }
}
