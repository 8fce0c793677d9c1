/*
 * Forwards allowCoreThreadTimeOut to the executor; with true, idle core threads may end after the
 * executor's keep-alive time, as non-core ones do.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

final class ExecutorCompat {
    private ExecutorCompat() {
    }

    static void allowCoreThreadTimeOut(ThreadPoolExecutor executor, boolean value) {
        executor.allowCoreThreadTimeOut(value);
    }
}
