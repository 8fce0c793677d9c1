/*
 * Flushes while holding the writer's monitor, so code that locks the same object cannot interleave
 * with it.
 */
package com.apptimize;

/**
 * Flushes MethodTracer's trace writer; scheduled once per batch of writes.
 */
final class FlushWriterTask implements Runnable {
    final MethodTracer tracer;

    FlushWriterTask(MethodTracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public void run() {
        synchronized (tracer.writer) {
            try {
                tracer.writer.flush();
            } catch (Exception e) {
                Logger.errorAlways(MethodTracer.TAG, String.valueOf(tracer.writer), e);
            }
            // Cleared inside the lock and even after a failure, so the next write can schedule a
            // fresh flush.
            tracer.flushScheduled = false;
        }
    }
}
