/*
 * A single static flag, running, with no instances allowed.
 */
package com.apptimize;

final class TaskStatus {
    static boolean running;

    private TaskStatus() {
    }
}
