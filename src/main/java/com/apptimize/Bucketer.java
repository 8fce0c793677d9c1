/*
 * Immutable holder of one int bucket, read through the static getBucket accessor; the constructor
 * does not check the range.
 */
package com.apptimize;

/**
 * Holds the user's bucket in [0, 2^30), as computed by {@link PayloadConfig#computeBucket}.
 */
class Bucketer {
    private final int bucket;

    Bucketer(final int bucket) {
        this.bucket = bucket;
    }

    static int getBucket(final Bucketer bucketer) {
        return bucketer.bucket;
    }
}
