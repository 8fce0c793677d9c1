/*
 * Holds a package-wide static int counter, starting at zero; the class cannot be instantiated.
 */
package com.apptimize;

final class BranchState {
    static int counter;

    private BranchState() {
    }
}
