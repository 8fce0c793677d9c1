/*
 * Holds one mutable static int, level, shared across the process.
 */
package com.apptimize;

final class RuntimeFlags {
    static int level;

    private RuntimeFlags() {
    }
}
