/*
 * Runnable that starts the recorder's handler thread and then loads the recorder's saved state, in
 * that order.
 */
package com.apptimize;

final class LoadStateTask implements Runnable {
    final EventRecorder recorder;

    LoadStateTask(EventRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        EventRecorder.accessStartHandlerThread(recorder);
        EventRecorder.accessLoadState(recorder);
    }
}
