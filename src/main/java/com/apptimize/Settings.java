package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the proxies whose state is kept the same across processes, bound to the thread their calls run on.
 */
class Settings {
    static int mode;

    private final Handler handler;
    private final Map<String, LogSink> sinks = new ConcurrentHashMap<String, LogSink>();
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    Settings(ErrorReporter issueTracker) {
        this.handler = new Handler(Looper.getMainLooper());
    }

    boolean isCurrentThread() {
        return handler.getLooper().getThread() == Thread.currentThread();
    }

    void checkCurrent() {
        if (!isCurrentThread()) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    void post(Runnable task) {
        handler.post(task);
    }

    void registerProxy(String className, LogSink sink) {
        sinks.put(className, sink);
    }

    LogSink getSink(String className) {
        return sinks.get(className);
    }

    /**
     * Records the latest call a proxy wrote.
     */
    void publish(String className, Object value) {
        values.put(className, value);
    }

    Map<String, Object> getValues() {
        return Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }
}
