/*
 * Tracks a nesting depth per thread: each thread gets its own NestingState from the ThreadLocal,
 * so a change on one thread never affects the depth seen on another. Increments and decrements
 * must be paired to keep the depth balanced.
 */
package com.apptimize;

public class NestingCounter {
    private ThreadLocal<NestingState> counter = new ThreadLocalContext(this);

    public void increment() {
        NestingState state = counter.get();
        ++state.depth;
    }

    public void decrement() {
        NestingState state = counter.get();
        --state.depth;
    }

    public int depth() {
        return counter.get().depth;
    }
}
