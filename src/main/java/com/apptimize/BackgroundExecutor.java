/*
 * Holds one static ThreadPoolExecutor, built by ThreadPoolFactory once when the class loads; the
 * private constructor prevents instances.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The SDK's shared pool for work off the main thread.
 */
final class BackgroundExecutor {
    static final ThreadPoolExecutor executor = new ThreadPoolFactory().getValue();

    private BackgroundExecutor() {
    }
}
