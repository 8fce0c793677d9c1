/*
 * Adds no behaviour to Runnable; it declares four static flags that all subclasses share.
 */
package com.apptimize;

/**
 * A unit of work that the Dispatcher queues and runs.
 */
abstract class PollTask implements Runnable {
    static boolean active;
    static boolean enabled;
    static boolean flag;
    static boolean toggled;
}
