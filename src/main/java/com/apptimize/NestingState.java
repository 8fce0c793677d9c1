/*
 * A mutable nesting depth for one thread, starting at zero.
 */
package com.apptimize;

/**
 * Per-thread nesting depth kept by NestingCounter.
 */
final class NestingState {
    int depth = 0;

    NestingState(Object access) {
    }
}
