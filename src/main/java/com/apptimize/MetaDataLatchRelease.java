/*
 * Each call counts the shared latch down once; calls made after it has reached zero have no
 * effect.
 */
package com.apptimize;

/**
 * Opens Apptimize.metaDataLatch once the experiments that setup's metadata brings have been processed, so
 * that calls waiting for them go on.
 */
final class MetaDataLatchRelease implements ProcessedListener {
    @Override
    public void onExperimentsProcessed() {
        Apptimize.metaDataLatch.countDown();
    }
}
