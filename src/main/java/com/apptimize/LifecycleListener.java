/*
 * Public callback pair for start and stop; an implementer must provide both.
 */
package com.apptimize;

public interface LifecycleListener {
    void start();

    void stop();
}
