/*
 * Holds one static flag for the whole process; it is false until some code sets it.
 */
package com.apptimize;

final class KeyFlags {
    static boolean active;

    private KeyFlags() {
    }
}
