/*
 * Creates and starts the thread on the first getInstance call, under the class lock, so racing
 * callers all get the same started instance.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * The one background Looper thread that the messengers between processes share.
 */
final class HandlerThreadHolder extends HandlerThread {
    private static HandlerThreadHolder instance;

    private HandlerThreadHolder() {
        super(HandlerThreadHolder.class.getSimpleName());
    }

    static synchronized HandlerThreadHolder getInstance() {
        if (instance == null) {
            instance = new HandlerThreadHolder();
            instance.start();
        }
        return instance;
    }
}
