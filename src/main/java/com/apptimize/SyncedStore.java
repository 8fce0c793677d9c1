/*
 * Store contract: start and stop, a checksum of the held state, and reset.
 */
package com.apptimize;

public interface SyncedStore {
    long getChecksum();

    void start();

    void stop();

    void reset();
}
