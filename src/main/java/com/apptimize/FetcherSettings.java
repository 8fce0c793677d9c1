/*
 * Fixed at construction; ImageFetcher applies both only when it was given settings at all.
 */
package com.apptimize;

/**
 * Timeouts, in milliseconds, of the image fetcher's connections.
 */
class FetcherSettings {
    final int connectTimeout;
    final int readTimeout;

    FetcherSettings(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }
}
