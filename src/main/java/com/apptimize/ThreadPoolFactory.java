/*
 * Creates a ThreadPoolExecutor whose core and maximum size are both the processor count plus one.
 * Its LinkedBlockingQueue is unbounded, so extra tasks wait in the queue instead of being
 * rejected.
 */
package com.apptimize;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ThreadPoolFactory extends ValueSupplier<ThreadPoolExecutor> {

    @Override
    public ThreadPoolExecutor getValue() {
        final int numProcessors = Runtime.getRuntime().availableProcessors();
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(numProcessors + 1, numProcessors + 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Core equals max, so the 60-second keep-alive only matters once core-thread timeout is
        // enabled; that is requested through ExecutorCompat on API levels above Froyo.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            ExecutorCompat.allowCoreThreadTimeOut(executor, true);
        }
        return executor;
    }
}
