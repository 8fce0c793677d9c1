/*
 * Static helper that wraps one run() call between tracer enter and exit calls and catches its
 * exception.
 */
package com.apptimize;

/**
 * Runs a task in place, traced, logging instead of throwing its failure
 * so that the loop or handler that runs it goes on.
 */
final class ThreadRunner {
    private ThreadRunner() {
    }

    static void run(String tag, Runnable task) {
        try {
            if (MethodTracer.current != null) {
                MethodTracer.current.traceCall(task);
            }
            task.run();
        } catch (Exception e) {
            // Exception is caught, not Throwable, so an Error still escapes after the finally
            // block. The message is the task's own string form.
            Logger.errorAlways(tag, String.valueOf(task), e);
        } finally {
            // exit() sits in finally, so every traceCall gets its exit even when the task throws.
            if (MethodTracer.current != null) {
                MethodTracer.current.exit();
            }
        }
    }
}
