/*
 * A single callback with no arguments, so the listener learns nothing about what was processed.
 */
package com.apptimize;

/**
 * The SDK's own listener for the end of experiment processing.
 */
interface ProcessedListener {
    void onExperimentsProcessed();
}
