package com.apptimize;

/**
 * Flushes ConfigStore's trace writer; scheduled once per batch of writes.
 */
final class FlushWriterTask implements Runnable {
    final ConfigStore store;

    FlushWriterTask(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        synchronized (store.writer) {
            try {
                store.writer.flush();
            } catch (Exception e) {
                Logger.errorAlways(ConfigStore.TAG, String.valueOf(store.writer), e);
            }
            store.flushScheduled = false;
        }
    }
}
