/*
 * A HandlerThread named by the context's TAG that keeps its recorder. Like getLooper, obtainLooper
 * returns null before start and otherwise blocks until the Looper exists.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

final class RecorderThread extends HandlerThread {
    final EventRecorder recorder;

    RecorderThread(EventRecorder recorder) {
        super(ApptimizeContext.TAG);
        this.recorder = recorder;
    }

    Looper obtainLooper() {
        return getLooper();
    }
}
