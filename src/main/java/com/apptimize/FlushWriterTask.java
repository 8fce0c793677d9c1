package com.apptimize;

/**
 * Flushes MethodTracer's trace writer; scheduled once per batch of writes.
 */
final class FlushWriterTask implements Runnable {
    final MethodTracer store;

    FlushWriterTask(MethodTracer store) {
        this.store = store;
    }

    @Override
    public void run() {
        synchronized (store.writer) {
            try {
                store.writer.flush();
            } catch (Exception e) {
                Logger.errorAlways(MethodTracer.TAG, String.valueOf(store.writer), e);
            }
            store.flushScheduled = false;
        }
    }
}
