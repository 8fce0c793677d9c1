/*
 * Three modes, LOCAL, REMOTE and MAIN_THREAD, with no fields or methods.
 */
package com.apptimize;

enum ThreadMode {
    LOCAL,
    REMOTE,
    MAIN_THREAD
}
